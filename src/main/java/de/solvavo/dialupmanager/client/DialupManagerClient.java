/*
 * Client side of the dial-up manager: each request opens a plain or SSL socket to the server,
 * writes 'DMP/1.0 <command>' with writeUTF, reads one UTF reply and closes the socket, so
 * clConnect must come before clSend and clRead, and clClose after them. Replies begin with a
 * numeric code (100, 101 and 200 are checked below) and end with the online time in milliseconds,
 * which calculateTime formats. cmdSend performs a single exchange for the command line.
 * startClient runs a 500 ms loop that reacts to the GUI's button flags, asks for STATUS about once
 * a minute and optionally drives a Windows tray icon. Server name, port and the SSL switch are
 * static fields set by the constructor and cmdSend.
 */
package de.solvavo.dialupmanager.client;

import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * Diese Class enth&auml;lt den Client-Teil des DialupManagers.
 *
 */
public class DialupManagerClient {

    /**
     * Socket of the current request; replaced by every clConnect and closed by clClose.
     */
    private Socket NetConnect = null;
    private static int localPort = 26978;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    private static String ServerName = null;
    private static long onlineZeit = 0;
    /**
     * Chooses plain or SSL sockets; being static, cmdSend's argument changes it for every
     * instance.
     */
    private static boolean useSSL = true;
    /**
     * Cipher suite of the most recent SSL connection; stays null until one succeeds.
     */
    private String lastCipher = null;

    private ResourceBundle resGUI = null;

    private WindowsTrayIcon icon = null;
    private Image imOnline = null;
    private Image imOffline = null;
    private Image imNoline = null;

    private boolean enTray = false;
    /**
     * bOnline follows connections made with this client's buttons, status_bOnline the result of
     * the last STATUS poll; getStatus compares both to decide which tray balloon to show.
     */
    private boolean bOnline = false;
    private boolean status_bOnline = false;

    public boolean hideUI = false;

    /**
     *
     * Konstruktor initialisiert die Variablen
     *
     */
    public DialupManagerClient(Properties p) {
	// language has the form ll_CC or ll. For example, "de_DE" gives language "de" and country
	// "DE"; "de" alone gives no country.
	String language = p.getProperty("language").substring(0,2);
	String country = p.getProperty("language").length() < 5 ? "" : p.getProperty("language").substring(3,5);
	ServerName = p.getProperty("server");
	// A non-numeric port throws NumberFormatException here.
	localPort = Integer.parseInt(p.getProperty("port"));
	useSSL = p.getProperty("enable_ssl").equals("on");
	resGUI = ResourceBundle.getBundle("GUIBundle",
          new Locale(language,country));

      enTray = p.getProperty("showTray").equals("on");
      hideUI = p.getProperty("hideUI").equals("on");
    }

    /**
     *
     * Wandelt Millisekunden in Format "HH:MM:SS"
     *
     * @param Zeit Zeit in Millisekunden.
     * @return Zeit im Format "HH:MM:SS"
     */
    private String calculateTime(String Zeit) {
	// Example: '3723500' gives 3723 s and 62 min, leaving 3 s; 62 min gives 1 h, leaving 2 min, so
	// the result is '1:02:03'. Hours are not padded and may exceed 23; a non-numeric string throws
	// NumberFormatException.
	long lZeit = Long.parseLong(Zeit);
	long lSec = 0;
	String sSec = "";
	long lMin = 0;
	String sMin = "";
	long lStd = 0;

	lSec = lZeit / 1000;
	lMin = lSec / 60;
	lSec = lSec - lMin * 60;
	lStd = lMin / 60;
	lMin = lMin - lStd * 60;
	if( lSec < 10 ) {
	    sSec = "0" + String.valueOf(lSec);
	} else {
	    sSec = String.valueOf(lSec);
	}
	if( lMin < 10 ) {
	    sMin = "0" + String.valueOf(lMin);
	} else {
	    sMin = String.valueOf(lMin);
	}
	return ( "" + lStd + ":" + sMin + ":" + sSec );
    }

    /**
     *
     * Verbindet mit dem DialupManager-Server
     *
     * @param serverName IP oder Hostname
     * @param port Nutzerport
     * @return 0 bei Erfolg, 1 bei Fehler
     */
    private int clConnect(String serverName, int port) {
	//initialisiere die Verbindung
	boolean retry = false;
	do {
	    try {
		// Reading the session's cipher suite right after creating the SSL socket records it for
		// the status line and tooltip.
		if(useSSL) {
		    SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		    SSLSocket creationSocket = (SSLSocket)factory.createSocket(serverName, port);
		    NetConnect = creationSocket;
		    lastCipher = creationSocket.getSession().getCipherSuite();

		} else {
		    NetConnect = new Socket(serverName, port);
		}
		out = new DataOutputStream(NetConnect.getOutputStream());
		in = new DataInputStream(NetConnect.getInputStream());
		retry = false;

	    } catch(IOException e) {
		// On failure a warning window is shown and 1 is returned; cmdSend reports the error, the
		// GUI paths hide the main window and wait.
		dmWarningMsg dmWM = new dmWarningMsg(resGUI);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = dmWM.getSize();
		dmWM.setLocation((screenSize.width / 2)-(frameSize.width / 2),
		  (screenSize.height / 2)-(frameSize.height / 2));
		dmWM.setSize(346,126);
		dmWM.show();
		return 1;
	    }
	} while (retry);
	return 0;
    }

    /**
     *
     * Schlie&szlig;t die Streams
     */
    private void clClose() {
	try {
	    NetConnect.close();
	} catch(IOException e) {
	    System.err.println("DialupManagerClient - clClose - cannot close NetConnect.");
	}
    }

    /**
     *
     * Liest vom Server 
     *
     * @return Antwort des Servers
     */
    private String clRead() {
	String tmp = null;
	try {
	    do {
		tmp = in.readUTF();
	    } while(tmp == null);
	} catch(IOException e) {
	    System.err.println("DialupManagerClient - clRead - cannot read from Stream 'in'.");
	    // The fallback keeps the shape code, text, trailing number, so callers' parsing of the
	    // time after the last space still works and code 500 matches none of their branches.
	    tmp = "500 Internal Server Error " + onlineZeit;
	}
	return tmp;
    }

    /**
     *
     * Sendet an den Server
     *
     * @param message das Command
     */
    private void clSend(String message) {
       try {
	  out.writeUTF(message);
       } catch(IOException e) {
	  System.err.println("DialupManagerClient - clSead - cannot write to Stream 'out'.");
       }
    }

    /**
     *
     * Fragt online-Status ab.
     *
     * @return true, wenn online
     */
    private boolean getStatus(DialupManagerGUI dmGUI) {
       String erg = null;
       String tmp = null;

       // Ohne Server bleibt nur das Warnfenster, dessen Knopf das Programm beendet.
       if(clConnect(ServerName, localPort) == 1) {
          dmGUI.hide();
          while(true){ try { Thread.sleep(500); } catch(InterruptedException e) { } }
       }

       clSend("DMP/1.0 STATUS");
       erg = clRead();
       // The reply ends with the online time in milliseconds after its last space. Other
       // codes are treated as offline; only "100" counts as online.
       tmp = calculateTime(erg.substring(erg.lastIndexOf(' ')+1));
       //setzte Status
       if(erg.startsWith("100")) {
          dmGUI.setStatusMsg1(resGUI.getString("online"));
          // The online balloon appears only on a poll that turns offline into online, and not when
          // the connection was started with this client's own button.
          if(icon != null && !bOnline && !status_bOnline) {
             try {
                icon.setImage(imOnline,16,16);
                if( WindowsTrayIcon.supportsBallonInfo( ) ) {
                   icon.showBalloon(resGUI.getString("onlinetime_") + " " + tmp, 
                      resGUI.getString("online"), 
                      2, 0); 
                }
             } catch(Exception e) { /* ignoriere Exception */ }
          }
          status_bOnline = true;

       } else {
          dmGUI.setStatusMsg1(resGUI.getString("offline"));
          if(icon != null) {
             try {
                icon.setImage(imOffline,16,16);
                if( WindowsTrayIcon.supportsBallonInfo( )) {
                   // The offline balloon appears only when the previous poll said online and the
                   // connection was not opened with this client's buttons.
                   if(status_bOnline && !bOnline) {
                      icon.showBalloon(resGUI.getString("onlinetime_") + " " + tmp, 
                         resGUI.getString("offline"), 
                         2, 0); 
                   }
                }
             } catch(Exception e) { /* ignoriere Exception */ }
          }
          status_bOnline = false;
       }

       // The cipher is appended only once an SSL connection has actually recorded one.
       if(useSSL && lastCipher != null) {
          dmGUI.setStatusMsg2(" " + resGUI.getString("onlinetime_") + " " +
           tmp + " (" + lastCipher + ")");
          if(icon != null) {
             icon.setToolTipText( resGUI.getString("title") + " - " + tmp + " (" + lastCipher + ")" );
          }
       } else {
          dmGUI.setStatusMsg2(" " + resGUI.getString("onlinetime_") + " " + tmp);
          if(icon != null) {
             icon.setToolTipText( resGUI.getString("title") + " - " + tmp );
          }
       }

       //close NetConnect
       clClose();
       return status_bOnline;
    }

    /**
     *
     * Sendet ein Command an den Server und gibt die Antwort zur&uuml;ck.
     *
     * @param Server der Servername
     * @param port der Serverport
     * @param ssl falls ssl erzwungen werden soll
     * @param Message das Command an den Server
     * @return kompletter Servererrorcode (String)
     */
    public String cmdSend(String Server, int port, boolean ssl, String Message) {
	String erg = null;
	String onlineTime = null;

	// Sets the static SSL switch for this and every later request.
	useSSL = ssl;
	if(clConnect(Server, port) == 1) {
	    erg = "ERROR: Cannot connect to " + Server + ":"+port+".";
	    return erg;
	}

	clSend("DMP/1.0 " + Message);
	erg = clRead();

	// The time is parsed before the code is checked, so every reply must end with a number after
	// its last space; replies with codes other than 200, 100 or 101 are returned unchanged.
	onlineTime = " " + resGUI.getString("onlinetime_") + " " +
	     calculateTime(erg.substring(erg.lastIndexOf(' ')+1));

	if(erg.startsWith("200")) {
	    erg = onlineTime;

	} else if(erg.startsWith("100")) {
	    erg = " " + resGUI.getString("status_") + " ONLINE," + onlineTime;

	} else if(erg.startsWith("101")) {
	    erg = " " + resGUI.getString("status_") + " OFFLINE," + onlineTime;
	}

	if(useSSL) {
	    erg = erg + "\n SSL Cipher: " + lastCipher;
	}

	//close NetConnect
	clClose();
	return erg;
    }

    /**
     *
     * Startet den DialupManager-Client im Verbindungsmodus.
     *
     */
    public void startClient() {
	String erg = null;
	String tmp = null;
	// Starting at 120 makes the first pass poll STATUS at once; afterwards the counter rises by
	// one per 500 ms pass, so a poll happens every 121 passes, about a minute.
	int i = 120; //Zaehler, alle 60sek Status angefragen
	boolean ClLoop = true;
	// True only after a successful CONNECT from this client; it gates the CUTCON request on exit.
	boolean bCutConSwitch = false;
	//nach einer Button-Aktion wird der Cipher angezeigt
	boolean buttonPressed = false;

	//GUI fuer den Client
	DialupManagerGUI dmGUI = new DialupManagerGUI(resGUI);

	dmGUI.setStatusMsg1(resGUI.getString("offline"));
	dmGUI.setStatusMsg2("");

	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension frameSize = dmGUI.getSize();
	dmGUI.setLocation(screenSize.width - frameSize.width,0);
	dmGUI.setSize(300,85);
	dmGUI.show();

   if(hideUI && enTray) {
      dmGUI.setVisible(false);
   }

	// The tray icon is set up only on Windows with showTray on; a second running instance makes
	// this one exit, and any other failure here is only logged.
	if(System.getProperty("os.name").startsWith("Windows",0) && enTray) {
               try { 
                       if(WindowsTrayIcon.isRunning("DialupManager")) {
				System.err.println("DialupManagerClient - startClient - DM allready running.");
				dmGUI.dispose();
				System.exit(0);
			}
			WindowsTrayIcon.initTrayIcon("DialupManager");
			ClassLoader cl = this.getClass().getClassLoader();
			imOnline = Toolkit.getDefaultToolkit().
			   getImage(cl.getResource("online.gif"));
			imOffline = Toolkit.getDefaultToolkit().
			   getImage(cl.getResource("offline.gif"));
			imNoline = Toolkit.getDefaultToolkit().
			   getImage(cl.getResource("noline.gif"));
			icon = new WindowsTrayIcon(Toolkit.getDefaultToolkit().
			   getImage(cl.getResource("Duke16.gif")), 16, 16);
			icon.setToolTipText( resGUI.getString("title") + " " + 
			   resGUI.getString("ver"));
			icon.addActionListener( new TrayListener(dmGUI));
			icon.setVisible(true);
		} catch (Exception e) {
			System.err.println("DialupManagerClient - startClient - TrayIcon init failed.");
		}
	} else {
		icon = null;
	}
	

	while(ClLoop) {

	    if(dmGUI.TrennenPressed) {
		buttonPressed = true;
		if(clConnect(ServerName, localPort) == 1) {
		    dmGUI.hide();
		    while(true){ try { Thread.sleep(500); } catch(InterruptedException e) { } }
		}

		clSend("DMP/1.0 DISCONNECT");
		erg = clRead();


		//Online-Zeit aktualisieren
		if(erg.startsWith("200")) { //OK
		    dmGUI.setStatusMsg1(resGUI.getString("offline"));
		    if(icon != null) {
			try {
			    icon.setImage(imOffline,16,16);
			} catch(Exception e) { /* ignoriere Exception */ }
		    }
		    bOnline = false;
		    status_bOnline = false;
		    bCutConSwitch = false;
		    dmGUI.setTrennenPressed();
		    // Moves the next STATUS poll forward: the counter reaches 120 four passes later, so
		    // the poll runs about two seconds after the disconnect.
		    i=116; //Status-Request umgehen
		}
		tmp = calculateTime(erg.substring(erg.lastIndexOf(' ')+1));
		dmGUI.setStatusMsg2(" " + resGUI.getString("onlinetime_") + " " + tmp);
		if(icon != null) {
		     icon.setToolTipText( resGUI.getString("title") + " - " + tmp );
		}

		//close NetConnect
		clClose();

	    }

	    if(dmGUI.VerbindenPressed) {
		buttonPressed = true;
		if(clConnect(ServerName, localPort) == 1) {
		    dmGUI.hide();
		    while(true){ try { Thread.sleep(500); } catch(InterruptedException e) { } }
		}

		clSend("DMP/1.0 CONNECT");
		erg = clRead();

		//Online-Zeit aktualisieren
		if(erg.startsWith("200")) { //OK
		    dmGUI.setStatusMsg1(resGUI.getString("online"));
		    if(icon != null) {
			try {
			    icon.setImage(imOnline,16,16); 
			} catch(Exception e) { /* ignoriere Exception */ }
		    }
		    bOnline = true;
		    bCutConSwitch = true;
		    dmGUI.setVerbindenPressed();
		}
		tmp = calculateTime(erg.substring(erg.lastIndexOf(' ')+1));
		dmGUI.setStatusMsg2(" " + resGUI.getString("onlinetime_") + " " + tmp);
		if(icon != null) {
		     icon.setToolTipText( resGUI.getString("title") + " - " + tmp );
		}

		//close NetConnect
		clClose();
	    }

	    // CUTCON is sent on exit only when this client made the current connection.
	    if((dmGUI.EndePressed) && bCutConSwitch) {
		buttonPressed = true;
		if(clConnect(ServerName, localPort) == 1) {
		    dmGUI.hide();
		    while(true){ try { Thread.sleep(500); } catch(InterruptedException e) { } }
		}

		clSend("DMP/1.0 CUTCON");
		erg = clRead();

		//Online-Zeit aktualisieren
		if(erg.startsWith("200")) { //OK
		    dmGUI.setStatusMsg1(resGUI.getString("offline"));
		    if(icon != null) {
			try {
			    icon.setImage(imOffline,16,16); 
			} catch(Exception e) { /* ignoriere Exception */ }
		    }
		    bOnline = false;
		    bCutConSwitch = false;
		    dmGUI.setEndePressed();
		}
		tmp = calculateTime(erg.substring(erg.lastIndexOf(' ')+1));
		dmGUI.setStatusMsg2(" " + resGUI.getString("onlinetime_") + " " + tmp);
		if(icon != null) {
		     icon.setToolTipText( resGUI.getString("title") + " - " + tmp );
		}

		//close NetConnect
		clClose();
	    }

	    //close Client
	    if(dmGUI.EndePressed) {
		// The loop ends after this pass; the tray and the window are released below.
		ClLoop = !ClLoop;
		dmGUI.setStatusMsg1("...");
		dmGUI.setStatusMsg2(" " + resGUI.getString("exit"));
		dmGUI.setEndePressed();
	    }

	    // After any button request the status line is rewritten with the cipher, using the reply
	    // of that last request.
	    if(useSSL && lastCipher != null && buttonPressed) {
		tmp = calculateTime(erg.substring(erg.lastIndexOf(' ')+1));
		dmGUI.setStatusMsg2(" " + resGUI.getString("onlinetime_") + " " +
		 tmp + " (" + lastCipher + ")");
		if(icon != null) {
		     icon.setToolTipText( resGUI.getString("title") + " - " + 
		       tmp + " (" + lastCipher + ")" );
		}
		buttonPressed = false;
	    }


	    //Sleep 500mS
	    try {
		Thread.sleep(500);
	    } catch(InterruptedException e) {
		System.err.println("DialupManagerClient - startClient - Error while sleep.");
	    }
	    
		//wenn online, doch reihum das Icon aendern (zeigt an, dass
		// die Verbindung zu antworten scheint)
		if(icon != null) {
			// While online, the icon alternates between two images on even and odd counter values,
			// one change per 500 ms pass.
			if( bOnline || status_bOnline ) {
				if(i%2 == 0) {
					try {
						icon.setImage(imOnline,16,16);
					} catch(Exception e) { /* ignoriere Exception */ }
				} else {
					try {
						icon.setImage(imNoline,16,16);
					} catch(Exception e) { /* ignoriere Exception */ }
				}
			}
		 }

	    if(i>=120) { //Abfragebereich alle 60sek
		getStatus(dmGUI);
		i=0;
	    } else {
		i++;
	    }

	    //Komponenten Refreshen
	    dmGUI.update(dmGUI.getGraphics());
	}
	if(icon != null) WindowsTrayIcon.cleanUp();
	dmGUI.dispose();
    }
    
    /**
     * Tray clicks: 'Right' toggles the window and brings it to the front when shown; 'Left' calls
     * one of the GUI's two button handlers, chosen by bOnline.
     */
    private class TrayListener implements ActionListener {

      DialupManagerGUI dmGUI;

      public TrayListener(DialupManagerGUI dm) {
         dmGUI = dm;
      }

    public void actionPerformed(ActionEvent evt) {
     
     if (evt.getActionCommand().equals("Right")) {

        // Sichtbarkeit umkehren
            dmGUI.setVisible( !dmGUI.isVisible() );
            if(dmGUI.isVisible()) dmGUI.toFront();


      } else if (evt.getActionCommand().equals("Left")) {
      
         // Verbindung auf- bzw. abbauen
         if (bOnline) dmGUI.jButton2_ActionEvents();
         else dmGUI.jButton1_ActionEvents();

      }

   }
}

}
