/*
 * Reads the program's settings and starts either the DialupManager server or the client. Built-in
 * defaults come first, a properties file overrides them, and command-line options override both;
 * the merged Properties object is handed to the server or client. If no config could be read and
 * no -cmd was given, the merged settings are written to the chosen config path. With SSL on, store
 * paths and passwords are copied into the javax.net.ssl system properties before any socket is
 * made, and the JVM exits once the chosen mode returns.
 */
package de.solvavo.dialupmanager;

import de.solvavo.dialupmanager.client.DialupManagerClient;
import de.solvavo.dialupmanager.server.DialupManagerServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 *
 * Parametereintrag, erzeugt die notwendigen Objekte.
 *
 */
public class Startup {

   /**
    * Default config path in the user's home directory; -c replaces it, which also changes where a
    * generated config is written.
    */
   private String dmPropertiesFile = System.getProperty("user.home") + 
                                       System.getProperty("file.separator") +
                                       "DialupManager.properties";
   /**
    * Shared settings; setupProperties must fill it before getFileProperties loads into it, because
    * load adds to the existing entries and file values replace defaults.
    */
   private Properties p;

   /**
    *
    * Konstruktor beginnt mit der Konfiguration und startet 
    * abh&auml;ngig vom Modus Server oder Client.
    *
    */
   public Startup(String[] args) {
      p = setupProperties( );
      // True when no config could be read; it decides both the usage message on an empty command
      // line and whether settings are written out.
      boolean no_config = getFileProperties( dmPropertiesFile );

      if (args.length >= 1) {
         // Options that take a value advance i past it, so pairs such as '-p 12345' are read
         // together, while flags like -ssl consume only themselves.
         for (int i=0; i<=(args.length-1); i++){

            if(args[i].equals("-m")) {
               i++;
               // Only the exact word 'client' selects client mode; any other value after -m, for
               // example 'Server', selects server mode.
               if(args[i].equals("client")) {
                  p.setProperty("mode", "client");
               } else {
                  p.setProperty("mode", "server");
               }

            } else if(args[i].equals("-ip")) {
               i++;
               p.setProperty("server", args[i]);

            } else if(args[i].equals("-p")) {
               i++;
               p.setProperty("port", args[i]);

            } else if(args[i].equals("-ssl")) {
               p.setProperty("enable_ssl", "on");

            } else if(args[i].equals("-c")) {
               i++;
               // The new file is merged into the settings already collected, so it overrides
               // options given before -c, while options after it still win.
               dmPropertiesFile = args[i];
               no_config = getFileProperties( dmPropertiesFile );


            } else if(args[i].equals("-cmd")) {
               i++;
               p.setProperty("send", args[i]);
               // A one-shot command never causes the config file to be written, even when none was
               // found.
               no_config = false;

            } else if(args[i].equals("-ssl_ks")) {
               i++;
               p.setProperty("keyStore", args[i]);

            } else if(args[i].equals("-ssl_ts")) {
               i++;
               p.setProperty("trustStore", args[i]);

            } else if(args[i].equals("-ssl_sp")) {
               i++;
               p.setProperty("keyStorePassword", args[i]);
               p.setProperty("trustStorePassword", args[i]);

            } else if(args[i].equals("-lang")) {
               i++;
               p.setProperty("language", args[i]);

            } else if(args[i].equals("-sLogLevel")) {
               i++;
               p.setProperty("serverLogLevel", args[i]);

            } else if(args[i].equals("-sLog")) {
               i++;
               p.setProperty("serverLog", args[i]);

            } else if(args[i].equals("-startAcc")) {
               i++;
               p.setProperty("startAccounting", args[i]);

            } else if(args[i].equals("-sTimeout")) {
               i++;
               p.setProperty("serverTimeOut", args[i]);

            } else if(args[i].equals("-hideUI")) {  
               p.setProperty("hideUI", "on");

            } else if(args[i].equals("-showTray")) {  
               p.setProperty("showTray", "on");

            } else {
               // Any unknown word stops the program, since printUsage itself exits with status 1.
               printUsage( );
               System.exit(1);
            }
         }

      } else if (no_config) {
         printUsage( );
         System.exit(1);
      }

      if(no_config) {
         try {
            // Stores defaults plus any command-line values, so the next start finds a config at
            // this path.
            FileOutputStream os = new FileOutputStream(dmPropertiesFile);
            p.store(os, "Properties wrote by DialupManager.");
            os.close();
         } catch(IOException e) {
            System.err.println("Konnte Propertie-File nicht schreiben.\n");
            e.printStackTrace();
            System.exit(1);
         }
      }

      // These JVM-wide properties are set before the client or server creates sockets, so the
      // default SSL socket factories pick up the key and trust stores.
      if(p.getProperty("enable_ssl").equals("on")) {
         System.setProperty("javax.net.ssl.keyStore",p.getProperty("keyStore"));
         System.setProperty("javax.net.ssl.keyStorePassword",p.getProperty("keyStorePassword"));
         System.setProperty("javax.net.ssl.trustStore",p.getProperty("trustStore"));
         System.setProperty("javax.net.ssl.trustStorePassword",p.getProperty("trustStorePassword"));
      }

      // Any mode value other than 'client', including one read from a file, starts the server.
      if(!p.getProperty("mode").equals("client")) {
         DialupManagerServer myServer = new DialupManagerServer( p );
         myServer.startServer();


      } else {
         DialupManagerClient myClient = new DialupManagerClient( p );
         // Without -cmd the client runs its interactive loop; with it, one command is sent and the
         // formatted reply is printed.
         if(p.getProperty("send") == null) {
            myClient.startClient();

         } else {
            // The port must parse as an int, otherwise Integer.parseInt throws
            // NumberFormatException here.
            System.out.println(myClient.cmdSend(p.getProperty("server"),
               Integer.parseInt(p.getProperty("port")),
               p.getProperty("enable_ssl").equals("on"),
               p.getProperty("send")));

         }
      }
      // Ends the JVM after the chosen mode returns, even if GUI threads are still alive.
      System.exit(0);
   }

   private void printUsage( ) {
      System.out.println("DialupManager Server/Client Version 1.1");
      System.out.println("Usage: java ... <options>\n"); 
      System.out.println("   Options:");
      System.out.println("     -m server|client         Server-/Clientmode (Default)");
      System.out.println("     -c < file>                Config-File to use"); 
      System.out.println("     -ip <server>             Remote Server ip-address"); 
      System.out.println("     -p <port>                Serverport"); 
      System.out.println("     -ssl                     Enable SSL support");
      System.out.println("     -ssl_ks < file>           keyStore-File (Server SSL support)");
      System.out.println("     -ssl_ts < file>           trustStore-File (Client SSL support)");
      System.out.println("     -ssl_sp <password>       Store password for SSL support");
      System.out.println("     -lang <language>         language, ex. de_DE, en_US,...");
      System.out.println("     -sLogLevel <level>       Server log level, ex. SEVERE, WARNING, INFO,...");
      System.out.println("     -sLog < file>             Server logfile");
      System.out.println("     -startAcc <number>       Day of Month, when Accounting starts");
      System.out.println("     -showTray\t\t\t      Show TrayIcon (Windows only)");
      System.out.println("     -sTimeout <min>\t      Timeout des Online-Requests");
      System.out.println("     -hideUI\t\t\t      UI starts hidden (only usefull with '-showTray')");
      System.out.println("     -cmd <command>           Send <command> to <server>\n");
      System.out.println("   Commands:");
      System.out.println("     CONNECT                  Connect with Internet");
      System.out.println("     DISCONNECT               Disconnect from Internet");
      System.out.println("     STATUS                   Get status");
      System.out.println("     CUTCON                   Cut connection, reset cnx_Counter");
      System.exit(1);
   }

   /**
    * Keys that later code reads without a null check, such as mode, port, enable_ssl, language,
    * showTray and hideUI, are all set here.
    */
   private Properties setupProperties( ) {
      Properties p = new Properties();
      //Default-Werte
      p.setProperty("mode", "client");
      // Same port the client uses as its static default.
      p.setProperty("port", "26978");
      p.setProperty("enable_ssl", "off");
      // Locale.toString() gives a form like "de_DE" or "de". The client reads the language from
      // characters 0-1 and the country, where there is one, from characters 3-4.
      p.setProperty("language", Locale.getDefault().toString());
      p.setProperty("server", "localhost");
      p.setProperty("trustStore","client.trusts");
      p.setProperty("trustStorePassword","DialupManager");
      p.setProperty("showTray", "off");
      p.setProperty("hideUI", "off");
      p.setProperty("keyStore","server.keys");
      p.setProperty("keyStorePassword","DialupManager");
      p.setProperty("dataPath", System.getProperty("user.dir"));
      p.setProperty("CommandOnline", "wvdial");
      p.setProperty("serverLogLevel", "INFO");
      p.setProperty("serverLog", System.getProperty("user.dir") +
         System.getProperty("file.separator") +
         "DialupManager.log");
      // Per the usage text, the day of month on which accounting starts; the timeout below is in
      // minutes.
      p.setProperty("startAccounting", "11");
      p.setProperty("serverTimeOut", "10");
      return p;
   }

   private boolean getFileProperties(String propFile) {
      boolean noConfig = false;
      try {
         InputStream is;
         // Lookup order is DialupManager.properties in the working directory, then propFile, then
         // the same name on the classpath, so a working-directory file wins even over a path given
         // with -c.
         File test = new File("DialupManager.properties");
         if(test.exists()) {
            is = new FileInputStream(test);
         } else {
            test = new File(propFile);
            if(test.exists()) {
               is = new FileInputStream(test);
            } else {
               ClassLoader cl = this.getClass().getClassLoader();
               is = cl.getResourceAsStream("DialupManager.properties");
               if (is == null)
                  throw new IOException("ClassLoader problems.");
            }
         }
         p.load(is);
         is.close();

      } catch(IOException e) {
         // Any IOException, including the classpath miss thrown above, counts as no config.
         noConfig = true;
      }
      return noConfig;
   }

   /**
    *
    * Startet das Programm.
    *
    */
   public static void main(String[] args) {
      new Startup(args);
   }
   
}
