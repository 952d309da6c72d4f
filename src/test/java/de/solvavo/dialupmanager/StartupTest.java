/*
 * Tests the program end to end by starting Startup as separate processes through ProgramRunner:
 * each test runs one server in its own temporary folder on a free port, then runs command clients
 * and compares what they print. The dialer that writeConfig sets up appends its pid to dialer.pid,
 * so waitForDialer can tell whether the dial process the server started last still runs or has
 * ended. The @Before method picks the folder and port, and the @After method destroys the server
 * held in the field.
 */
package de.solvavo.dialupmanager;

import static de.solvavo.dialupmanager.ProgramRunner.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The program as its users start it: Startup in a process of its own, as server and as command client. */
public class StartupTest {

  /**
   * Each test gets a fresh folder, so the config, data file, logs and dialer.pid of one test never
   * reach another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Caps each test, because several waits here poll outside processes for up to 90 s each.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(150);

  private File dir;
  private int port;
  private Process server;

  /**
   * freePort closes its socket before returning, so the port is only likely to be free when the
   * server binds it.
   */
  @Before
  public void chooseFolderAndPort() throws Exception {
    dir = tmp.getRoot();
    port = freePort();
  }

  @After
  public void stopServer() {
    // Only the server last stored in the field is destroyed here; a test that replaces it must
    // destroy the earlier one itself.
    if (server != null) {
      server.destroy();
    }
  }

  @Test
  public void serverDialsCountsAndKeepsOnlineTime() throws Exception {
    writeConfig(dir);
    Calendar now = Calendar.getInstance();
    // Calendar.MONTH counts from 0, so the +1 gives the calendar month; month index 2 gives a name
    // ending in _3.data.
    File data = new File(dir, "OnlineZeit_" + now.get(Calendar.YEAR) + "_" + (now.get(Calendar.MONTH) + 1) + ".data");
    // As a failed write leaves it.
    write(data, "");
    // The server must start despite the empty data file and later replace it with a number.
    server = startServer(dir, port);

    // Online time prints as H:MM:SS, so a fresh server shows 0:00:00.
    assertEquals("Status: OFFLINE, Online time: 0:00:00", command(dir, port, "STATUS"));
    assertTrue(command(dir, port, "CONNECT").startsWith("Online time: "));
    waitForDialer(dir, true);
    // Two seconds online push the time to at least 0:00:02, which the match on 292 checks, so the
    // second CONNECT must not have reset the count.
    Thread.sleep(2000);
    // A second CONNECT while online keeps the time so far.
    command(dir, port, "CONNECT");
    assertTrue(command(dir, port, "STATUS").matches("Status: ONLINE, Online time: 0:00:0[2-9]"));
    // An unknown command gets a 400 answer followed by a number.
    assertTrue(command(dir, port, "HELLO").matches("400 Wrong Syntax \\d+"));
    command(dir, port, "DISCONNECT");
    waitForDialer(dir, false);

    // After DISCONNECT the data file must hold a positive number that parses as a long.
    assertTrue(Long.parseLong(new String(Files.readAllBytes(data.toPath()))) > 0);
    assertTrue(new String(Files.readAllBytes(new File(dir, "server.log").toPath())).contains("eingetragen"));

    command(dir, port, "CONNECT");
    waitForDialer(dir, true);
    // CUTCON answers with the online time, like DISCONNECT, and ends the dialer.
    assertTrue(command(dir, port, "CUTCON").startsWith("Online time: "));
    waitForDialer(dir, false);
    assertTrue(command(dir, port, "STATUS").startsWith("Status: OFFLINE, "));
  }

  @Test
  public void twoClientsConnectingAtOnceShareOneDialer() throws Exception {
    writeConfig(dir);
    server = startServer(dir, port);

    // Both sockets send CONNECT before either answer is read, so the two requests are open at the
    // same time; writeUTF and readUTF frame each message with a two-byte length.
    Socket first = new Socket("localhost", port);
    Socket second = new Socket("localhost", port);
    new DataOutputStream(first.getOutputStream()).writeUTF("DMP/1.0 CONNECT");
    new DataOutputStream(second.getOutputStream()).writeUTF("DMP/1.0 CONNECT");
    assertTrue(new DataInputStream(first.getInputStream()).readUTF().startsWith("200 OK "));
    assertTrue(new DataInputStream(second.getInputStream()).readUTF().startsWith("200 OK "));
    waitForDialer(dir, true);
    // A single pid line proves that only one dialer was started for both clients.
    assertEquals(1, Files.readAllLines(new File(dir, "dialer.pid").toPath()).size());
    command(dir, port, "CUTCON");
    waitForDialer(dir, false);
  }

  @Test
  public void connectFailsWhenTheDialerCannotStart() throws Exception {
    // Properties keeps the last value of a repeated key, so this line overrides the dialer path
    // that writeConfig wrote and points it at a file that does not exist.
    writeConfig(dir, "CommandOnline=" + new File(dir, "missing"));
    server = startServer(dir, port);

    assertEquals("500 Internal Server Error 0", command(dir, port, "CONNECT"));
    assertEquals("Status: OFFLINE, Online time: 0:00:00", command(dir, port, "STATUS"));
  }

  @Test
  public void watchdogDropsAClientThatStopsPolling() throws Exception {
    writeConfig(dir);
    // With -sTimeout 0 a client counts as gone at once, and the CONNECT client does not keep
    // polling, so the watchdog ends the dialer.
    server = startServer(dir, port, "-sTimeout", "0");

    command(dir, port, "CONNECT");
    waitForDialer(dir, true);
    // The watchdog looks once a minute.
    waitForDialer(dir, false);
    assertTrue(command(dir, port, "STATUS").startsWith("Status: OFFLINE, "));
  }

  @Test
  public void sslServerAndClientNegotiateACipher() throws Exception {
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    // Creates a key pair in server.keys, exports its certificate and imports it into
    // client.trusts; every run uses the password DialupManager and must exit with 0.
    String[][] keytoolRuns = {
        { "-genkeypair", "-alias", "dm", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", "server.keys" },
        { "-exportcert", "-alias", "dm", "-keystore", "server.keys", "-file", "dm.cer" },
        { "-importcert", "-noprompt", "-alias", "dm", "-file", "dm.cer", "-keystore", "client.trusts" } };
    for (String[] args : keytoolRuns) {
      ProcessBuilder pb = new ProcessBuilder(keytool, "-storepass", "DialupManager").directory(dir);
      pb.command().addAll(Arrays.asList(args));
      assertEquals(0, pb.start().waitFor());
    }
    writeConfig(dir);
    server = startServer(dir, port, "-ssl");
    // (?s) lets . match the line break before the second line, which names a cipher starting with
    // TLS_.
    assertTrue(command(dir, port, "STATUS", "-ssl").matches("(?s)Status: OFFLINE, .*\n SSL Cipher: TLS_\\w+"));
    server.destroy();

    // Without a usable key store the server listens without SSL.
    new File(dir, "server.keys").delete();
    // A new port is taken because the destroyed server's port may still be bound.
    port = freePort();
    server = startServer(dir, port, "-ssl");
    assertTrue(command(dir, port, "STATUS").startsWith("Status: OFFLINE, "));
  }

  @Test
  public void configIsWrittenOnFirstStartAndReadLater() throws Exception {
    // No writeConfig here, so the server writes home/DialupManager.properties, home being
    // user.home for the process.
    server = startServer(dir, port);
    File written = new File(dir, "home/DialupManager.properties");
    assertTrue(new String(Files.readAllBytes(written.toPath())).contains("port=" + port));
    // No -p: the port comes from the file in the home directory.
    assertTrue(run(dir, "-m", "client", "-cmd", "STATUS").startsWith("Status: OFFLINE, "));

    File other = tmp.newFolder("other");
    write(new File(other, "my.properties"), "port=" + port + "\n");
    // -c names a config file, resolved here in the folder other, where the process works.
    assertTrue(run(other, "-c", "my.properties", "-m", "client", "-cmd", "STATUS").startsWith("Status: OFFLINE, "));

    // An unknown option prints the usage text.
    assertTrue(run(other, "-x").contains("Usage: java ... <options>"));
  }

  @Test
  public void commandClientPrintsTheAnswer() throws Exception {
    writeConfig(dir);
    server = startServer(dir, port);

    assertTrue(command(dir, port, "CONNECT").matches("Online time: \\d+:\\d\\d:\\d\\d"));
    assertTrue(command(dir, port, "STATUS").matches("Status: ONLINE, Online time: \\d+:\\d\\d:\\d\\d"));
    assertTrue(command(dir, port, "DISCONNECT").matches("Online time: \\d+:\\d\\d:\\d\\d"));
    server.destroy();
    server.waitFor();
    // Once the server has ended, the client prints an ERROR line naming host and port.
    assertEquals("ERROR: Cannot connect to localhost:" + port + ".", command(dir, port, "STATUS"));

    // A server that closes the connection without an answer.
    final ServerSocket closing = new ServerSocket(0);
    // Accepts a single connection and closes it without sending anything.
    new Thread() {
      public void run() {
        try {
          closing.accept().close();
        } catch (IOException e) {
        }
      }
    }.start();
    // A connection closed without an answer gives the same 500 line as a dialer that cannot start.
    assertEquals("500 Internal Server Error 0", command(dir, closing.getLocalPort(), "STATUS"));
    closing.close();
  }

  @Test
  public void answersComeInTheChosenLanguage() throws Exception {
    writeConfig(dir);
    server = startServer(dir, port);

    // The same STATUS answer with the label translated per -lang.
    assertEquals("Status: OFFLINE, Onlinezeit: 0:00:00", command(dir, port, "STATUS", "-lang", "de_DE"));
    assertEquals("Status: OFFLINE, Online time: 0:00:00", command(dir, port, "STATUS", "-lang", "en_US"));
    // A language without a country, as the default locale of a C.UTF-8 machine gives.
    assertEquals("Status: OFFLINE, Onlinezeit: 0:00:00", command(dir, port, "STATUS", "-lang", "de"));
  }
}
