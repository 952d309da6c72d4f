/*
 * Watches the shared client table once a minute and drops each address whose last timestamp is
 * older than the timeout in minutes. When a removal empties the table, it sends DISCONNECT to the
 * local server through the client class; the server then finds no registered client and stops the
 * dialer if its timer runs. pause() and restart() only toggle whether the check runs.
 */
package de.solvavo.dialupmanager.server;

import de.solvavo.dialupmanager.client.DialupManagerClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class DialupManagerTimeOut
	extends Thread {

	private Hashtable 	htMonitor;
	private Properties 	p = null;
	/**
	 * Timeout in minutes once set by the constructor; the check multiplies it by 60000.
	 */
	private int 		iTimeout = (5 * 1000);
	private boolean 	keepTesting = true;
	private int 		lastHtSize = -1;
	private Logger 		log = null;

	public DialupManagerTimeOut(
		Hashtable ht,
		int iTo,
		Properties server_p,
		Logger l ) {

		log = l;
		p = server_p;
		htMonitor = ht;
		iTimeout = iTo;
	}

	public void run() {
		String sKey = "";
		while (true) {
			if (keepTesting && htMonitor.size() > 0) { // check für mögliches timeout, wenn zu überwachte verbindungen vorhanden sind
				Enumeration eKey = htMonitor.keys();
				while (eKey.hasMoreElements()) {
					sKey = (String)eKey.nextElement();
					// With iTimeout 5, a timestamp taken at 10:00 expires on the first pass after
					// 10:05.
					if ((((Long)htMonitor.get(sKey)).longValue() + iTimeout * 60000) < System.currentTimeMillis()) {		// Überprüfe für Timeout
						htMonitor.remove(sKey);
						if (htMonitor.size() <= 0) {
							DialupManagerClient dmc = new DialupManagerClient(p);
							String clientOutput = dmc.cmdSend("localhost", Integer.parseInt(p.getProperty("port")), p.getProperty("enable_ssl").equals("on"), "DISCONNECT");
							log.logp(
								Level.SEVERE,
								"DialupManagerTimeOut",
								"run()",
							new StringBuffer("Letzter Client ")
								.append(sKey)
								.append(" offline, musste Verbindung beenden: \"")
								.append(clientOutput).append("\"").toString());
						}
					}
				}
			}
			try { Thread.sleep(60000); } catch (InterruptedException e) { }
		}
	}

	public void pause() {
		keepTesting = false;
	}

	public void restart() {
		keepTesting = true;
	}

}
