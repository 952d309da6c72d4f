/*
 * Runs DialupManagerClient on a thread of the test JVM against a server process from
 * ProgramRunner, then finds Swing components by name and drives them: buttons are pressed on the
 * event thread, the two status labels are read, and the tray icon is clicked by calling its mouse
 * listeners. The @Before method writes the config, starts the server and fills the Properties p
 * that the client reads; a test may change p before it calls startClient. Whether the dialer runs
 * is checked with waitForDialer through dialer.pid.
 */
package de.solvavo.dialupmanager.client;

import static de.solvavo.dialupmanager.ProgramRunner.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window client as Startup runs it, in this JVM so that its window and tray icon can be used. */
public class WindowClientTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;
  private Process server;
  /**
   * Client settings; showTray and hideUI start off so the window shows and no tray icon is made
   * unless a test turns it on.
   */
  private Properties p = new Properties();
  private Thread client;
  private Frame window;

  @Before
  public void startServerAndClientSettings() throws Exception {
    dir = tmp.getRoot();
    int port = freePort();
    writeConfig(dir);
    server = startServer(dir, port);
    p.setProperty("language", "en_US");
    p.setProperty("server", "localhost");
    p.setProperty("port", "" + port);
    p.setProperty("enable_ssl", "off");
    p.setProperty("showTray", "off");
    p.setProperty("hideUI", "off");
  }

  @After
  public void stopServer() {
    server.destroy();
  }

  private void startClient() throws Exception {
    runClient();
    // Polls for a displayable frame named DialupManagerGUI, keeping the last match, and also waits
    // for both status labels to show the fresh state.
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        for (Frame frame : Frame.getFrames()) {
          if (frame.getName().equals("DialupManagerGUI") && frame.isDisplayable()) {
            window = frame;
          }
        }
        // The window shows before its status bar is in place.
        return window != null && find(window, "StatusMsg2") != null && statusBar().endsWith("Online time: 0:00:00");
      }
    }, 20);
  }

  /**
   * Returns at once; tests join the client thread to see the client end.
   */
  private void runClient() {
    client = new Thread() {
      public void run() {
        new DialupManagerClient(p).startClient();
      }
    };
    client.start();
  }

  /**
   * Depth-first search by name, returning the first match or null; a matching container is
   * returned without searching inside it.
   */
  private Component find(Container container, String name) {
    for (Component child : container.getComponents()) {
      Component found = name.equals(child.getName()) ? child
          : child instanceof Container ? find((Container) child, name) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private void press(String button) throws Exception {
    final JButton jButton = (JButton) find(window, button);
    // invokeAndWait runs doClick on the event dispatch thread and returns only after the button's
    // listeners have run.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        jButton.doClick();
      }
    });
  }

  private String statusBar() {
    // The second label's text starts with a space, so "Offline" and " Online time: 0:00:00" give
    // "Offline | Online time: 0:00:00".
    return ((JLabel) find(window, "StatusMsg1")).getText() + " |" + ((JLabel) find(window, "StatusMsg2")).getText();
  }

  private void waitForStatus(final String start) throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return statusBar().startsWith(start);
      }
    }, 10);
  }

  @Test
  public void windowClientConnectsDisconnectsAndCutsAsAdministrator() throws Exception {
    // The client reads user.name; with root the third button reads Cut all, as checked on 555.
    System.setProperty("user.name", "root");
    startClient();
    assertEquals("Offline | Online time: 0:00:00", statusBar());

    press("JButton1");
    waitForStatus("Online | Online time: ");
    waitForDialer(dir, true);
    press("JButton2");
    waitForStatus("Offline |");
    waitForDialer(dir, false);

    press("JButton1");
    waitForStatus("Online |");
    assertEquals("Cut all", ((JButton) find(window, "JButton3")).getText());
    press("JButton3");
    waitForStatus("Offline |");
    waitForDialer(dir, false);
    // A Cut all while offline leaves the client running; the second press on 561 ends it.
    assertTrue(client.isAlive());

    press("JButton3");
    client.join(10000);
    assertFalse(client.isAlive());
  }

  @Test
  public void clientWaitsIdleBehindTheWarningWhenTheServerIsGone() throws Exception {
    // The server is gone before the client starts, so the client shows dmWarningMsg.
    server.destroy();
    server.waitFor();
    runClient();
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        for (Frame frame : Frame.getFrames()) {
          if (frame instanceof dmWarningMsg && frame.isShowing()) {
            return true;
          }
        }
        return false;
      }
    }, 20);
    // The client thread may use under 0.5 s of CPU (500000000 ns) in 2 s, so it must wait rather
    // than loop.
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    long cpu = threads.getThreadCpuTime(client.getId());
    Thread.sleep(2000);
    assertTrue(threads.getThreadCpuTime(client.getId()) - cpu < 500000000L);
    // dispose avoids the warning's close button and its EXIT_ON_CLOSE, both of which would end
    // this JVM.
    for (Frame frame : Frame.getFrames()) {
      frame.dispose();
    }
  }

  @Test
  public void trayIconShowsStatusAndConnectsOnLeftClick() throws Exception {
    Toolkit.getDefaultToolkit();
    assertTrue("a system tray must run on the display", SystemTray.isSupported());
    // The window keeps the look of this system rather than the one Swing names for Windows.
    System.setProperty("swing.systemlaf", UIManager.getSystemLookAndFeelClassName());
    String osName = System.getProperty("os.name");
    // The client sees os.name as Windows 10 while it starts; finally restores the old value even
    // if startClient fails.
    System.setProperty("os.name", "Windows 10");
    p.setProperty("showTray", "on");
    try {
      startClient();
    } finally {
      System.setProperty("os.name", osName);
    }
    final TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        // The tooltip shows the name and the online time.
        return icon.getToolTip().equals("DialupManager - 0:00:00");
      }
    }, 10);

    // A left click connects, a right click hides the window, and a second left click disconnects.
    click(icon, MouseEvent.BUTTON1);
    waitForDialer(dir, true);
    waitForStatus("Online |");
    click(icon, MouseEvent.BUTTON3);
    assertFalse(window.isVisible());
    click(icon, MouseEvent.BUTTON1);
    waitForDialer(dir, false);

    press("JButton3");
    client.join(10000);
    // Ending the client removes its tray icon.
    assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
  }

  private void click(TrayIcon icon, int button) {
    // MouseEvent needs a Component as its source when built, so a Label is used and then swapped
    // for the icon; the listeners are called directly, with no real click.
    MouseEvent click = new MouseEvent(new Label(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, button);
    click.setSource(icon);
    for (MouseListener listener : icon.getMouseListeners()) {
      listener.mouseClicked(click);
    }
  }
}
