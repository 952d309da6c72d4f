package de.solvavo.dialupmanager;

import static de.solvavo.dialupmanager.ProgramRunner.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandClientTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Process server;

  @After
  public void stopServer() {
    if (server != null) {
      server.destroy();
    }
  }

  @Test
  public void commandClientPrintsTheAnswer() throws Exception {
    File dir = tmp.getRoot();
    int port = freePort();
    writeConfig(dir);
    server = startServer(dir, port);

    assertTrue(command(dir, port, "CONNECT").matches("Online time: \\d+:\\d\\d:\\d\\d"));
    assertTrue(command(dir, port, "STATUS").matches("Status: ONLINE, Online time: \\d+:\\d\\d:\\d\\d"));
    assertTrue(command(dir, port, "DISCONNECT").matches("Online time: \\d+:\\d\\d:\\d\\d"));
    server.destroy();
    server.waitFor();
    assertEquals("ERROR: Cannot connect to localhost:" + port + ".", command(dir, port, "STATUS"));
  }

  @Test
  public void answersComeInTheChosenLanguage() throws Exception {
    File dir = tmp.getRoot();
    int port = freePort();
    writeConfig(dir);
    server = startServer(dir, port);

    assertEquals("Status: OFFLINE, Onlinezeit: 0:00:00", command(dir, port, "STATUS", "-lang", "de_DE"));
    assertEquals("Status: OFFLINE, Online time: 0:00:00", command(dir, port, "STATUS", "-lang", "en_US"));
    // A language without a country, as the default locale of a C.UTF-8 machine gives.
    assertEquals("Status: OFFLINE, Onlinezeit: 0:00:00", command(dir, port, "STATUS", "-lang", "de"));
  }
}
