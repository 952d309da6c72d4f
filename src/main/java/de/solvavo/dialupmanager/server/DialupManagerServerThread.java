/*
 * Runs one client request per thread against a shared dial-up link: it reads a single UTF command
 * from the socket, acts on it and answers with a status code followed by the accumulated online
 * milliseconds. The dialer process, the running start time and the online total are static, and
 * the table of client addresses is passed in by the creator, so every command is handled under a
 * lock on the class object. Online time is kept in a per-accounting-month file under dataPath. The
 * constructor picks that file and reloads the total before run() handles the command.
 */
package de.solvavo.dialupmanager.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class DialupManagerServerThread
	extends Thread {

	/**
	 * One accepted connection; run() closes it after a single command.
	 */
	private Socket		NetConnect = null;
	/**
	 * Shared map from client host address to the time of its last CONNECT or STATUS; its size is
	 * the count of clients needing the link.
	 */
	private Hashtable	cnxRequests = null;
	/**
	 * Accumulated online milliseconds for the current accounting month, reloaded from the file by
	 * every constructor call.
	 */
	private static long	onlineZeit = 0;
	/**
	 * Time the current online stretch began, or 0 when the dialer is not counted as running; the
	 * handlers use 0 as the offline flag.
	 */
	private static long	startZeit = 0;
	private static long	stopZeit = 0;
	private File	fOnlineZeit = null;
	/**
	 * Zero-based accounting month as used by Calendar.MONTH, so file names add one.
	 */
	private int	iAbrMonat = 0;
	private static Process task;
	private Properties	p = null;
	private Logger	log = null;

	public DialupManagerServerThread(
		Properties master_p,
		Socket sock,
		Hashtable htCon) {

		Calendar	monat = Calendar.getInstance();

		// Logging initialisieren
		log = Logger.getLogger("de.solvavo.dialupmanager");
		p = master_p;
		NetConnect = sock;
		cnxRequests = htCon;

		// Dateinamen bestimmen und lesen, bzw. initialisieren
		if (monat.get(Calendar.DATE) >= Integer.parseInt(
			p.getProperty("startAccounting"))) {
			iAbrMonat = monat.get(Calendar.MONTH);
		} else {
			monat.add(Calendar.MONTH, -1);
			iAbrMonat = monat.get(Calendar.MONTH);
		}
		fOnlineZeit = new File(
			new StringBuffer(
				String.valueOf(p.getProperty("dataPath")))
				.append(System.getProperty("file.separator"))
				.append("OnlineZeit_")
				.append(monat.get(Calendar.YEAR))
				.append("_")
				.append((iAbrMonat + 1))
				.append(".data")
				.toString());
		// Reload under the class lock so a concurrent writer cannot be read half-way.
		synchronized (getClass()) {
			onlineZeit = getOnlineZeit();
		}

		// Loglevel setzen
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
	}

	private void calculateTime(
		long start,
		long stop) {

		onlineZeit +=
			(stop - start);
	}

	/**
	 * Returns 1 when the online command cannot be launched and 0 otherwise.
	 */
	private int exec_wvdial() {
		Runtime rt = Runtime.getRuntime();

		try
		{
			task = rt.exec(
				p.getProperty("CommandOnline"));
			if (task == null)
			{
				throw new IOException("Nix gestartet!");
			}
		}
		catch (IOException e)
		{
			log.logp(
				Level.SEVERE,
				"DialupManagerServerThread",
				"exec_wvdial()",
				new StringBuffer("Konnte ")
					.append(p.getProperty("CommandOnline"))
					.append(" nicht starten.").toString());
			return 1;
		}

		try
		{
			// exitValue() throws while the process still runs, which is the normal case; if it has
			// already ended, only a warning is logged and 0 is still returned.
			task.exitValue();
			log.logp(
				Level.WARNING,
				"DialupManagerServerThread",
				"exec_wvdial()",
				new StringBuffer("")
					.append(p.getProperty("CommandOnline"))
					.append(" crashed or Windows-Thread.").toString());
		}
		catch (IllegalThreadStateException e3) {}
		return 0;
	}

	/**
	 * Returns the exit code if the dialer already ended; otherwise kills it and returns 0. Callers
	 * treat any value above -1 as success.
	 */
	private int stop_wvdial() {
		try
		{
			return task.exitValue();
		}
		catch (IllegalThreadStateException e)
		{
			task.destroy();
			return 0;
		}
	}

	/**
	 * If the file is missing it is first created holding the in-memory total, so the read below
	 * always finds a value.
	 */
	private long getOnlineZeit() {
		byte[]	buf = new byte[40];

		if (!fOnlineZeit.exists()) {
			setOnlineZeit(onlineZeit);
		}

		// Lese Online-Zeit von der Datei zurück
		try {
			synchronized (getClass()) {
				FileInputStream fisFile = new FileInputStream(fOnlineZeit);
				// Eine leere Datei, etwa nach einem fehlgeschlagenen Schreiben, gilt als 0
				if (fisFile.read(buf) < 1) {
					// 0x30 is ASCII '0', so an empty or unreadable file parses as 0.
					buf[0] = 0x30;
				}
				fisFile.close();
			}
		} catch (IOException ioe) {
			log.logp(
				Level.SEVERE,
				"DialupManagerServerThread",
				"getOnlineZeit()",
				"Konnte Zeit aus fisFile nicht lesen.");
			buf[0] = 0x30;
		}

		// Entferne restliche Bytes und wandle die Variable in Long um
		String tmp = new String(buf);
		int i = 0;
		// Keeps the leading digits only: a file holding "123456" fills six bytes and the zero byte
		// after them stops the scan, giving 123456.
		while (Character.isDigit(tmp.charAt(i))) {
			i ++;
		}
		tmp = tmp.substring(0, i);
		log.logp(
			Level.FINER,
			"DialupManagerServerThread",
			"getOnlineZeit()",
			new StringBuffer("OnlineZeit gelesen: ").append(tmp).toString());
		return Long.parseLong(tmp);
	}

	private void setOnlineZeit(
		long oZeit ) {

		try
		{
			synchronized (getClass())
			{
				// FileOutputStream truncates, so each write replaces the previous total with plain
				// decimal text.
				if (!fOnlineZeit.exists()) {
					fOnlineZeit.createNewFile();
				}
				FileOutputStream fosFile = new FileOutputStream(fOnlineZeit);
				fosFile.write(String.valueOf(oZeit).getBytes());
				fosFile.close();
			}
			log.logp(
				Level.FINE,
				"DialupManagerServerThread",
				"setOnlineZeit()",
				new StringBuffer("OnlineZeit geschrieben: ").append(oZeit).toString());
		}
		catch (IOException ioe)
		{
			log.logp(
				Level.SEVERE,
				"DialupManagerServerThread",
				"setOnlineZeit()",
				"Konnte Zeit nicht in fosFile schreiben.");
		}
	}

	public void run() {
		String receive = null;
		int returnCode = 0;
		DataInputStream in = null;
		DataOutputStream out = null;
		try
		{
			in = new DataInputStream(NetConnect.getInputStream());
			out = new DataOutputStream(NetConnect.getOutputStream());

			while (receive == null)
			{
				receive = in.readUTF();
			}
			log.logp(
				Level.FINE,
				"DialupManagerServerThread",
				"startServer()",
				new StringBuffer("Kommando \"")
					.append(receive)
					.append("\" empfangen.").toString());

			// Zeiten, Zaehler und Prozess sind statisch: ein Kommando nach dem anderen
			synchronized (getClass())
			{
				// A command without the DMP/1.0 prefix gets no reply; the socket is simply closed.
				if (receive.startsWith("DMP/1.0"))
				{	// found correct protocol version

					// DISCONNECT must be tested before CONNECT, because "DISCONNECT" also ends
					// with "CONNECT".
					if (receive.endsWith("DISCONNECT"))
					{	// cnx trennen erwünscht
						removeConnectionRequest();

						// The dialer stops only when this was the last registered client and the
						// timer is running; otherwise just this client is unregistered.
						if (cnxCounter() == 0 && startZeit != 0)
						{	// cnx trennen, da kein anderer Client Netz benötigt
							returnCode = stop_wvdial();
							stopZeit = System.currentTimeMillis();
							calculateTime(startZeit, stopZeit);
							stopZeit = 0;
							startZeit = 0;
							setOnlineZeit(onlineZeit);
						}

						if (returnCode > -1)
						{
							out.writeUTF(
								new StringBuffer("200 OK ")
									.append(onlineZeit).toString());
						}
						else
						{
							out.writeUTF(
								new StringBuffer("500 Internal Server Error ")
									.append(onlineZeit)
									.toString());
							// On a failed stop the client is put back so the link still counts as
							// in use.
							addConnectionRequest();
						}
					}
					else if (receive.endsWith("CONNECT"))
					{	// cnx erwünscht
						// Only the first requester starts the dialer; later ones keep returnCode 0
						// and just register.
						if (cnxCounter() == 0)
						{	// Erste Anforderung nach einer Verbindung
							returnCode = exec_wvdial();
						}
						if (returnCode == 0)
						{
							// Credits the time so far and restarts the stretch, so the total never
							// counts a span twice.
							if (startZeit != 0)
							{	// bereits online: bisherige Zeit gutschreiben
								calculateTime(startZeit, System.currentTimeMillis());
								setOnlineZeit(onlineZeit);
							}
							startZeit = System.currentTimeMillis();	// Startemillisekunden festlegen
							addConnectionRequest();					// Und Counter hochsetzen, da Server online

							out.writeUTF(
								new StringBuffer("200 OK ")
									.append(onlineZeit)
									.toString());
						}
						else
						{
							out.writeUTF(
								new StringBuffer("500 Internal Server Error ")
									.append(onlineZeit)
									.toString());
						}
					}
					else if (receive.endsWith("STATUS"))
					{	// Status abfrage
						// Folds elapsed time into the total and restarts the stretch, so each
						// STATUS reply shows an up-to-date figure.
						if (startZeit != 0)
						{	// timer aktualisieren, da bereits laufender Online-Timer
							stopZeit = System.currentTimeMillis();
							calculateTime(startZeit, stopZeit);
							startZeit = stopZeit;	// neue Start-Zeit legen
							stopZeit = 0;
						}

						if (cnxCounter() > 0)
						{
							out.writeUTF(
								new StringBuffer("100 Oline ")
									.append(onlineZeit)
									.toString());
							setOnlineZeit(onlineZeit);
						}
						else
						{
							out.writeUTF(
								new StringBuffer("101 Offline ")
									.append(onlineZeit)
									.toString());
						}
						// Renews this client's timestamp, which the timeout monitor reads;
						// unregistered clients are not added.
						refreshConnectionRequest();
						checkFileDate();
					}
					else if (receive.endsWith("CUTCON"))
					{	// Trennmechanismus
						if (cnxCounter() > 0)
						{	// nur durchführen, wenn Verbindung steht
							// Drops every client's registration, not just the sender's, before
							// stopping the dialer.
							flushConnectionRequest();
							returnCode = stop_wvdial();
							stopZeit = System.currentTimeMillis();
							calculateTime(startZeit, stopZeit);
							stopZeit = 0;
							startZeit = 0;
							setOnlineZeit(onlineZeit);
							if (returnCode > -1)
							{
								out.writeUTF(
									new StringBuffer("200 OK ")
										.append(onlineZeit).toString());
							}
							else
							{
								out.writeUTF(
									new StringBuffer("500 Internal Server Error ")
										.append(onlineZeit).toString());
							}
						}
						else
						{	// sonst immer ein OK zurückgeben
							out.writeUTF(
								new StringBuffer("200 OK ")
									.append(onlineZeit).toString());
						}
					}
					else
					{	// wrong syntax
						out.writeUTF(
							new StringBuffer("400 Wrong Syntax ")
								.append(onlineZeit).toString());
					}
				}
			}

			in.close();
			out.close();
			NetConnect.close();
		} catch (IOException e) {
			log.logp(
				Level.SEVERE,
				"DialupManagerServerThread",
				"getOnlineZeit()",
				"Fehler bei der Kommunikation!");
			e.printStackTrace();
			try {
				NetConnect.close();
			} catch (IOException e2) { }
		}
	}

	/**
	 * Switches to a new month file once the calendar month differs from the accounting month and
	 * the day has reached startAccounting; the total then restarts at 0 and is written at once.
	 */
	private void checkFileDate() {
		Calendar	aktDatum = Calendar.getInstance();

		if ((aktDatum.get(Calendar.MONTH) != iAbrMonat)
				&& aktDatum.get(Calendar.DATE) >= Integer.parseInt(
					p.getProperty("startAccounting"))) {
			iAbrMonat = aktDatum.get(Calendar.MONTH);
			fOnlineZeit = new File(
				new StringBuffer(
					String.valueOf(p.getProperty("dataPath")))
					.append(System.getProperty("file.separator"))
					.append("OnlineZeit_")
					.append(aktDatum.get(Calendar.YEAR))
					.append("_")
					.append(iAbrMonat + 1)
					.append(".data")
					.toString());
			onlineZeit = 0;
			setOnlineZeit(onlineZeit);
		}
	}

	private void addConnectionRequest() {
		String remoteAdresse = NetConnect.getInetAddress().getHostAddress();

		// A repeated CONNECT from the same address keeps its first timestamp and does not raise
		// the count.
		if (!cnxRequests.containsKey(remoteAdresse)) {
			log.logp(
				Level.INFO,
				"DialupManagerServerThread",
				"addConnectionRequest()",
				new StringBuffer("Verbindung von ")
					.append(remoteAdresse)
					.append(" eingetragen.").toString());
			cnxRequests.put(remoteAdresse, new Long(System.currentTimeMillis()));
		}
	}

	private void removeConnectionRequest() {
		String remoteAdresse = NetConnect.getInetAddress().getHostAddress();

		if (cnxRequests.containsKey(remoteAdresse)) {
			log.logp(
				Level.INFO,
				"DialupManagerServerThread",
				"removeConnectionRequest()",
				new StringBuffer("Verbindung von ")
					.append(remoteAdresse)
					.append(" löschen.").toString());
			cnxRequests.remove(remoteAdresse);
		}
	}

	private void flushConnectionRequest() {
		log.logp(
			Level.INFO,
			"DialupManagerServerThread",
			"flushConnectionRequest()",
			new StringBuffer("Verbindungshashtable löschen von ")
				.append(NetConnect.getInetAddress()
				.getHostAddress())
				.append(" empfangen.").toString());
		cnxRequests.clear();
	}

	private int cnxCounter() {
		return cnxRequests.size();
	}

	/**
	 * Remove-then-put replaces the stored timestamp with the current time.
	 */
	private void refreshConnectionRequest() {
		String remoteAdress = NetConnect.getInetAddress().getHostAddress();

		if (cnxRequests.containsKey(remoteAdress)) {
			cnxRequests.remove(remoteAdress);
			cnxRequests.put(remoteAdress, new Long(System.currentTimeMillis()));
			log.logp(
				Level.FINE,
				"DialupManagerServerThread",
				"refreshConnectionRequest()",
				new StringBuffer("Timestamp refresh für ")
					.append(remoteAdress)
					.append(".").toString());
		}
	}
}
