/*
 * Stand-in for the Windows-only native tray icon library com.jeans.trayicon, which no package
 * registry serves. It holds only the members DialupManagerClient calls and hands the work on to
 * java.awt.SystemTray / java.awt.TrayIcon. A mouse click on the icon fires an ActionEvent whose
 * command is "Left" or "Right" after the mouse button.
 */
package com.jeans.trayicon;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class WindowsTrayIcon {

   /** Lock that marks this application as running, held from initTrayIcon until cleanUp. */
   private static FileLock appLock = null;
   private static WindowsTrayIcon shown = null;

   private final TrayIcon trayIcon;

   public WindowsTrayIcon(Image image, int width, int height) {
      trayIcon = new TrayIcon(image);
      // The tray gives the size; the client always asks for 16x16.
      trayIcon.setImageAutoSize(true);
   }

   private static FileChannel lockChannel(String appName) throws IOException {
      File lockFile = new File(System.getProperty("java.io.tmpdir"), appName + ".lock");
      return new RandomAccessFile(lockFile, "rw").getChannel();
   }

   /** True when another process holds the lock of appName. */
   public static boolean isRunning(String appName) throws IOException {
      FileChannel channel = lockChannel(appName);
      FileLock lock = channel.tryLock();
      if (lock != null) {
         lock.release();
      }
      channel.close();
      return lock == null;
   }

   public static void initTrayIcon(String appName) throws IOException {
      appLock = lockChannel(appName).tryLock();
   }

   public static boolean supportsBallonInfo() {
      return SystemTray.isSupported();
   }

   public static void cleanUp() {
      if (shown != null) {
         SystemTray.getSystemTray().remove(shown.trayIcon);
         shown = null;
      }
      try {
         if (appLock != null) {
            appLock.channel().close();
            appLock = null;
         }
      } catch (IOException e) {
         System.err.println("WindowsTrayIcon - cleanUp - cannot release lock.");
      }
   }

   public void setImage(Image image, int width, int height) {
      trayIcon.setImage(image);
   }

   public void setToolTipText(String tip) {
      trayIcon.setToolTip(tip);
   }

   public void addActionListener(final ActionListener listener) {
      trayIcon.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            String command = (e.getButton() == MouseEvent.BUTTON1) ? "Left" : "Right";
            listener.actionPerformed(new ActionEvent(WindowsTrayIcon.this, ActionEvent.ACTION_PERFORMED, command));
         }
      });
   }

   public void setVisible(boolean visible) throws AWTException {
      if (visible) {
         SystemTray.getSystemTray().add(trayIcon);
         shown = this;
      } else {
         SystemTray.getSystemTray().remove(trayIcon);
         shown = null;
      }
   }

   /** The last two arguments (timeout, icon kind) have no counterpart in java.awt.TrayIcon. */
   public void showBalloon(String text, String title, int timeout, int kind) {
      trayIcon.displayMessage(title, text, TrayIcon.MessageType.INFO);
   }
}
