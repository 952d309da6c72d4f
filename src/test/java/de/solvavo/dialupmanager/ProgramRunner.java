package de.solvavo.dialupmanager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the program as its users do: a java process of Startup, working in a folder of the test's own, with that
 * folder's home/ as user.home and stubs/ first on PATH.
 */
public class ProgramRunner {

  public static Process start(File dir, String... args) throws IOException {
    File home = new File(dir, "home");
    home.mkdirs();
    List<String> command = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
        "-cp", System.getProperty("java.class.path"), Startup.class.getName()));
    command.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(command).directory(dir)
        .redirectError(ProcessBuilder.Redirect.appendTo(new File(dir, "stderr.log")));
    pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    return pb.start();
  }

  /** Runs the program to its end and returns what it printed. */
  public static String run(File dir, String... args) throws Exception {
    Process process = start(dir, args);
    InputStream in = process.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    process.waitFor();
    return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
  }

  /** Runs the command client against localhost:port. */
  public static String command(File dir, int port, String command, String... more) throws Exception {
    List<String> args = new ArrayList<String>(Arrays.asList("-m", "client", "-p", "" + port, "-cmd", command));
    args.addAll(Arrays.asList(more));
    return run(dir, args.toArray(new String[0]));
  }

  /**
   * Writes DialupManager.properties into dir: data, log and dialer there. The dialer is a script that adds its pid
   * to dialer.pid and then becomes the wvdial stand-in found on PATH.
   */
  public static void writeConfig(File dir, String... lines) throws IOException {
    File dialer = new File(dir, "dialer");
    write(dialer, "#!/bin/sh\necho $$ >> '" + new File(dir, "dialer.pid") + "'\nexec wvdial\n");
    dialer.setExecutable(true);
    write(new File(dir, "DialupManager.properties"), "dataPath=" + dir + "\nserverLog=" + new File(dir, "server.log")
        + "\nCommandOnline=" + dialer + "\nstartAccounting=1\n" + String.join("\n", lines) + "\n");
  }

  public static void write(File file, String text) throws IOException {
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.close();
  }

  /** Starts a server in dir on port and waits until it listens. */
  public static Process startServer(File dir, final int port, String... more) throws Exception {
    List<String> args = new ArrayList<String>(Arrays.asList("-m", "server", "-p", "" + port));
    args.addAll(Arrays.asList(more));
    Process server = start(dir, args.toArray(new String[0]));
    // The connect that reaches the server closes at once, as a client that goes early; the server must outlive it.
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        try {
          new Socket("localhost", port).close();
          return true;
        } catch (IOException e) {
          return false;
        }
      }
    }, 20);
    return server;
  }

  /** Waits until the dialer that the server in dir started last runs, or has ended. */
  public static void waitForDialer(final File dir, final boolean running) throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        try {
          List<String> pids = Files.readAllLines(new File(dir, "dialer.pid").toPath());
          String pid = pids.get(pids.size() - 1);
          // An ended process may stay a while as a zombie, with an empty cmdline.
          return running == (Files.readAllBytes(Paths.get("/proc", pid, "cmdline")).length > 0);
        } catch (IOException e) {
          return !running;
        }
      }
    }, 90);
  }

  public static int freePort() throws IOException {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  /** Waits up to seconds for condition, else fails. */
  public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
    for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call();) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met within " + seconds + " s");
      }
      Thread.sleep(100);
    }
  }
}
