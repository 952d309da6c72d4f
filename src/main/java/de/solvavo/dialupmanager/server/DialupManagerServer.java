package de.solvavo.dialupmanager.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Der Server der die Verbindungsparameter entgegennimmt und an eine neue Verbindungs Instanz uebergibt.
 * 
 */
public class DialupManagerServer {
  /** Die TCP/IP Verbindung des Servers zu einem Client. */
  private Socket NetConnect = null;
  /** Der Server Soket der TCP/IP Verbindungen aufbaut. */
  private ServerSocket SrvNetConnect = null;
  /** Die Propeties des Servers. */
  private Properties p;
  /** Instanz des Loggers für die Logausgaben. */
  private Logger log = Logger.getLogger("de.solvavo.dialupmanager");

  /**
   * Der Konstruktor der Klasse versucht eine TCP/IP Verbindung aufzubauen.
   * 
   * @param master_p
   *          Es werden alle Parameter aus der properties Datei uebergeben.
   */
  public DialupManagerServer(Properties master_p) {
    boolean retry = false;
    boolean useSSL = true;
    int localPort = 26978;
    p = master_p;
    // FileHandler für Logging erzeugen
    try {
      log.addHandler(new FileHandler(p.getProperty("serverLog"), true));
    } catch (IOException e) {
      System.err.println("Logger FileHandler konnte nicht erzeugt werden.");
    }

    // Log Level festlegen
    if (p.getProperty("serverLogLevel").equals("FINEST")) {
      log.setLevel(Level.FINEST);
    } else if (p.getProperty("serverLogLevel").equals("FINER")) {
      log.setLevel(Level.FINER);
    } else if (p.getProperty("serverLogLevel").equals("FINE")) {
      log.setLevel(Level.FINE);
    } else if (p.getProperty("serverLogLevel").equals("CONFIG")) {
      log.setLevel(Level.CONFIG);
    } else if (p.getProperty("serverLogLevel").equals("WARNING")) {
      log.setLevel(Level.WARNING);
    } else if (p.getProperty("serverLogLevel").equals("SEVERE")) {
      log.setLevel(Level.SEVERE);
    } else {
      log.setLevel(Level.INFO);
    }

    useSSL = p.getProperty("enable_ssl").equals("on");

    localPort = Integer.parseInt(p.getProperty("port"));

    do {
      try {
        if (useSSL) {
          SSLServerSocketFactory secureSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
          SrvNetConnect = secureSocketFactory.createServerSocket(localPort);
        } else {
          SrvNetConnect = new ServerSocket(localPort);
        }
        // Wenn der try-Block bis hierhin durchlaufen wurde,
        // braucht der Aufruf nicht wiederholt werden.
        retry = false;
      } catch (IOException e) {
        System.err.println("Fehler beim Initialisieren!");
        // Den Negierungsoperator nutzen, um den boolean Wert wechseln.
        retry = !retry;
        if (useSSL) {
          log.logp(Level.WARNING, "DialupManagerServerThread", "DialupManagerServerThread(Properties)",
                  "SSL-Keystore nicht gefunden oder falsches Passwort. Key und Keystore Passwort müssen identisch sein!");
          // Falls die SSL Verbindung nicht aufgebaut werden konnte, dann
          // versuche es ohne SSL
          useSSL = !useSSL;
        } else if (!useSSL && !retry) {
          log.logp(Level.SEVERE, "DialupManagerServerThread", "DialupManagerServerThread(Properties)", "Konnte keinen ServerSocket an Port "
                  + localPort + " erzeugen, shuting down!");
          System.exit(1);
        }
      }
    } while (retry);
  }

  /**
   * Steuert den Ablauf der Verbindungssteuerung.
   */
  public void startServer() {
    boolean SrvLoop = true;
    // Table um Verbindungen zu verwalten
    Hashtable cnxRequests = new Hashtable();
    // Timer erstellen um Verbindungen bei Ablauf
    // automatisch zu loeschen, falslich von externer App nicht geloescht
    DialupManagerTimeOut timer = new DialupManagerTimeOut(cnxRequests, Integer.parseInt(p.getProperty("serverTimeOut")), p, log);
    timer.start();

    while (SrvLoop) {
      try {
        NetConnect = SrvNetConnect.accept();
        (new DialupManagerServerThread(p, NetConnect, cnxRequests)).start();
      } catch (IOException e) {
        log
                .logp(Level.SEVERE, "DialupManagerServerThread", "getOnlineZeit()", "Fehler bei der Kommunikation!");
        e.printStackTrace();
        System.exit(1);
      }
    }
    // Ressourcen sauber freigeben
    timer.destroy();
  }
}
