/*
 * Builds a fixed-size Swing window with three buttons and a two-label status bar, taking all
 * button texts and the title from the ResourceBundle passed in. Each getter creates its component
 * on first call and returns the same instance afterwards. initialize assembles the component tree
 * through getJFrameContentPane and then calls initConnections, which attaches one shared listener
 * to the buttons. A click sets one of the public flags VerbindenPressed, TrennenPressed or
 * EndePressed and changes which buttons are enabled. The flags stay set until the matching
 * setXPressed method clears them, and every Throwable caught is printed to stdout by
 * handleException.
 */
package de.solvavo.dialupmanager.client;

import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Die klasse enthaelt alle Komponenten, die in einem Frame des Dialup Manager auftreten.
 */

class DialupManagerGUI extends JFrame {
  private JPanel ivjDialupManagerGUIPane = null;

  private JPanel ivjJFrameContentPane = null;

  private JPanel ivjStatusBarPane = null;

  private JLabel ivjStatusMsg1 = null;

  private JLabel ivjStatusMsg2 = null;

  private JButton ivjJButton1 = null;

  private JButton ivjJButton2 = null;

  private JButton ivjJButton3 = null;

  /**
   * Only jButton1_ActionEvents sets this to true, and only setVerbindenPressed sets it back to
   * false.
   */
  public boolean VerbindenPressed = false;

  public boolean TrennenPressed = false;

  public boolean EndePressed = false;

  /**
   * Every button text and the title are read from this bundle. A missing key makes getString
   * throw, and the surrounding catch prints that error instead of passing it on.
   */
  private ResourceBundle rb = null;

  /**
   * A single listener serves all three buttons. It compares the event source by identity with the
   * buttons built by the getters, so each click runs at most one connEtoC method.
   */
  class IvjEventHandler implements java.awt.event.ActionListener {
    public void actionPerformed(java.awt.event.ActionEvent e) {
      if (e.getSource() == DialupManagerGUI.this.getJButton1())
        connEtoC1();
      if (e.getSource() == DialupManagerGUI.this.getJButton2())
        connEtoC2();
      if (e.getSource() == DialupManagerGUI.this.getJButton3())
        connEtoC3();
    };
  };

  /**
   * This field is initialized before either constructor body runs, so it already exists when
   * initialize calls initConnections.
   */
  IvjEventHandler ivjEventHandler = new IvjEventHandler();

  /**
   * DialupManagerGUI Konstruktor mit ResourceBundle
   * 
   * @param rb
   *          ResourceBundle Eintrag, in welchem die Texte als Strings enthalten sind
   */
  public DialupManagerGUI(ResourceBundle rb) {
    super();
    // initialize reads rb, so rb has to be assigned before initialize is called.
    this.rb = rb;
    initialize();
  }

  /**
   * DialupManagerGUI Konstruktor, falls ein Titel und ein ResourceBundle angegeben wird
   * 
   * @param title
   * @param rb
   *          ResourceBundle Eintrag, in welchem die Texte als Strings enthalten sind
   */
  public DialupManagerGUI(String title, ResourceBundle rb) {
    super(title);
    this.rb = rb;
    initialize();
    // This runs after initialize and replaces the title and version text set there with the given
    // title.
    setTitle(title);
  }

  /**
   * connEtoC1: (JButton1.action.actionPerformed(java.awt.event.ActionEvent) --> DialupManagerGUI.jButton1_ActionEvents()V)
   */
  private void connEtoC1() {
    // Any Throwable from the handler is caught and printed here, so it never reaches the Swing
    // event thread.
    try {
      this.jButton1_ActionEvents();
    } catch (Throwable ivjExc) {
      handleException(ivjExc);
    }
  }

  /**
   * connEtoC2: (JButton2.action.actionPerformed(java.awt.event.ActionEvent) --> DialupManagerGUI.jButton2_ActionEvents()V)
   */
  private void connEtoC2() {
    try {
      this.jButton2_ActionEvents();
    } catch (Throwable ivjExc) {
      handleException(ivjExc);
    }
  }

  /**
   * connEtoC3: (JButton3.action.actionPerformed(java.awt.event.ActionEvent) --> DialupManagerGUI.jButton3_ActionEvents()V)
   */
  private void connEtoC3() {
    try {
      this.jButton3_ActionEvents();
    } catch (Throwable ivjExc) {
      handleException(ivjExc);
    }
  }

  /**
   * Return the DialupManagerGUIPane property value.
   * 
   * @return JPanel
   */
  private JPanel getDialupManagerGUIPane() {
    if (ivjDialupManagerGUIPane == null) {
      try {
        ivjDialupManagerGUIPane = new JPanel();
        ivjDialupManagerGUIPane.setName("DialupManagerGUIPane");
        // With a null layout, the buttons are placed only by their setBounds coordinates.
        ivjDialupManagerGUIPane.setLayout(null);
        // The nested call to getDialupManagerGUIPane returns the panel just stored in the field.
        // Each button's name is used as its add constraint.
        getDialupManagerGUIPane().add(getJButton1(), getJButton1().getName());
        getDialupManagerGUIPane().add(getJButton2(), getJButton2().getName());
        getDialupManagerGUIPane().add(getJButton3(), getJButton3().getName());
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjDialupManagerGUIPane;
  }

  /**
   * Return the JButton1 property value.
   * 
   * @return JButton
   */
  private JButton getJButton1() {
    if (ivjJButton1 == null) {
      try {
        ivjJButton1 = new JButton();
        ivjJButton1.setName("JButton1");
        ivjJButton1.setText(rb.getString("connect"));
        // This button covers x 6 to 107, button 2 covers x 113 to 198 and button 3 covers x 204 to
        // 289. That leaves gaps of 6 pixels, and all three fit inside the 301-pixel-wide frame.
        ivjJButton1.setBounds(6, 5, 101, 25);
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJButton1;
  }

  /**
   * Return the JButton2 property value.
   * 
   * @return JButton
   */
  private JButton getJButton2() {
    if (ivjJButton2 == null) {
      try {
        ivjJButton2 = new JButton();
        ivjJButton2.setName("JButton2");
        ivjJButton2.setText(rb.getString("disconnect"));
        ivjJButton2.setBounds(113, 5, 85, 25);
        // Disconnect starts disabled and is first enabled by a connect click.
        ivjJButton2.setEnabled(false);
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJButton2;
  }

  /**
   * Return the JButton3 property value.
   * 
   * @return JButton
   */
  private JButton getJButton3() {
    if (ivjJButton3 == null) {
      try {
        ivjJButton3 = new JButton();
        ivjJButton3.setName("JButton3");
        ivjJButton3.setText(rb.getString("end"));
        ivjJButton3.setBounds(204, 5, 85, 25);
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJButton3;
  }

  /**
   * Return the JFrameContentPane property value.
   * 
   * @return JPanel
   */
  private JPanel getJFrameContentPane() {
    if (ivjJFrameContentPane == null) {
      try {
        ivjJFrameContentPane = new JPanel();
        ivjJFrameContentPane.setName("JFrameContentPane");
        ivjJFrameContentPane.setLayout(new java.awt.BorderLayout());
        // The status bar goes to the south region and the button panel fills the center region.
        this.getJFrameContentPane().add(this.getStatusBarPane(), "South");
        this.getJFrameContentPane().add(this.getDialupManagerGUIPane(), "Center");
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJFrameContentPane;
  }

  /**
   * Return the StatusBarPane property value.
   * 
   * @return JPanel
   */
  private JPanel getStatusBarPane() {
    if (ivjStatusBarPane == null) {
      try {
        ivjStatusBarPane = new JPanel();
        ivjStatusBarPane.setName("StatusBarPane");
        ivjStatusBarPane.setLayout(new java.awt.BorderLayout());
        this.getStatusBarPane().add(this.getStatusMsg1(), "West");
        this.getStatusBarPane().add(this.getStatusMsg2(), "Center");
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjStatusBarPane;
  }

  /**
   * Return the StatusMsg1 property value.
   * 
   * @return JLabel
   */
  private JLabel getStatusMsg1() {
    if (ivjStatusMsg1 == null) {
      try {
        ivjStatusMsg1 = new JLabel();
        ivjStatusMsg1.setName("StatusMsg1");
        ivjStatusMsg1.setBorder(new javax.swing.border.EtchedBorder());
        ivjStatusMsg1.setText("StatusMsg1    ");
        // Minimum, preferred and maximum sizes are all 100 by 18, so this label keeps a fixed
        // width in the west region. The second label fills the remaining width in the center.
        ivjStatusMsg1.setMaximumSize(new java.awt.Dimension(100, 18));
        ivjStatusMsg1.setForeground(new java.awt.Color(142, 0, 0));
        ivjStatusMsg1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        ivjStatusMsg1.setPreferredSize(new java.awt.Dimension(100, 18));
        ivjStatusMsg1.setMinimumSize(new java.awt.Dimension(100, 18));
        ivjStatusMsg1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjStatusMsg1;
  }

  /**
   * Return the StatusMsg2 property value.
   * 
   * @return JLabel
   */
  private JLabel getStatusMsg2() {
    if (ivjStatusMsg2 == null) {
      try {
        ivjStatusMsg2 = new JLabel();
        ivjStatusMsg2.setName("StatusMsg2");
        ivjStatusMsg2.setBorder(new javax.swing.border.EtchedBorder());
        ivjStatusMsg2.setText("StatusMsg2");
        ivjStatusMsg2.setVisible(true);
        ivjStatusMsg2.setForeground(new java.awt.Color(102, 102, 153));
        ivjStatusMsg2.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        ivjStatusMsg2.setEnabled(true);
        ivjStatusMsg2.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
      } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjStatusMsg2;
  }

  /**
   * Called whenever the part throws an exception.
   * 
   * @param exception
   *          java.lang.Throwable
   */
  private void handleException(java.lang.Throwable exception) {

    // Errors go to stdout and are not rethrown, so the caller simply carries on after a failure.
    System.out.println("--------- NICHT ABGEFANGENE AUSNAHMEBEDINGUNG ---------");
    exception.printStackTrace(System.out);
  }

  /**
   * Initializes connections
   * 
   * @exception java.lang.Exception
   */
  private void initConnections() throws java.lang.Exception {
    getJButton1().addActionListener(ivjEventHandler);
    getJButton2().addActionListener(ivjEventHandler);
    getJButton3().addActionListener(ivjEventHandler);
  }

  /**
   * Initialisiert die DialupManagerGUI.
   */
  private void initialize() {
    try {
      setName("DialupManagerGUI");
      // This changes the look and feel for the whole application. updateComponentTreeUI then
      // redraws this frame with it.
      javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
      javax.swing.SwingUtilities.updateComponentTreeUI(this);

      // Clicking the window's close button has no effect.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      // Sicherstellen, dass der Benutzer kein Resize durchfuehren kann
      setResizable(false);

      setSize(301, 86);
      // The frame becomes visible before its content pane is set, and validate afterwards lays out
      // the added content. If any step throws, the rest of the try block is skipped, including
      // initConnections.
      setVisible(true);

      setTitle(rb.getString("title") + " " + rb.getString("ver"));
      setContentPane(getJFrameContentPane());
      validate();
      initConnections();
    } catch (java.lang.Throwable ivjExc) {
      handleException(ivjExc);
    }
  }

  /**
   * Blockiere den Verbinden Knopf und setze das Flag, dass der Nutzer den Verbindungsaufbau gewaehlt hat.
   */
  public void jButton1_ActionEvents() {
    VerbindenPressed = true;
    ivjJButton1.setEnabled(false);
    ivjJButton2.setEnabled(true);
    // The user.name system property is compared with five fixed account names, where compareTo
    // returning 0 means the strings are equal. For those accounts the end button stays enabled and
    // takes the "cutcon" text. For all other accounts it is disabled while the connection is up.
    if (System.getProperty("user.name").compareTo("Administrator") == 0 || System.getProperty("user.name").compareTo("Max Muster") == 0
        || System.getProperty("user.name").compareTo("root") == 0 || System.getProperty("user.name").compareTo("mm") == 0
        || System.getProperty("user.name").compareTo("max") == 0) {
      // gib den dritten Knopf nur fuer Administratoren frei
      ivjJButton3.setEnabled(true);
      ivjJButton3.setText(rb.getString("cutcon"));
    } else {
      ivjJButton3.setEnabled(false);
    }
  }

  /**
   * Method jButton2_ActionEvents.
   */
  public void jButton2_ActionEvents() {
    // This restores the starting button states and puts the "end" text back on button 3, which the
    // connect handler may have changed.
    TrennenPressed = true;
    ivjJButton1.setEnabled(true);
    ivjJButton2.setEnabled(false);
    ivjJButton3.setEnabled(true);
    ivjJButton3.setText(rb.getString("end"));
  }

  /**
   * Method jButton3_ActionEvents.
   */
  public void jButton3_ActionEvents() {
    EndePressed = true;
    // A disabled connect button means a connection state, and in that case the buttons return to
    // the starting layout. Otherwise, for example right after startup, connect and disconnect are
    // both disabled, leaving only end usable.
    if (!ivjJButton1.isEnabled()) {
      ivjJButton1.setEnabled(true);
      ivjJButton2.setEnabled(false);
      ivjJButton3.setEnabled(true);
    } else {
      ivjJButton1.setEnabled(false);
      ivjJButton2.setEnabled(false);
      ivjJButton3.setEnabled(true);
    }
    ivjJButton3.setText(rb.getString("end"));
  }

  /**
   * Method setEndePressed.
   */
  public void setEndePressed() {
    // This clears EndePressed rather than setting it, so the next end click can be detected.
    EndePressed = false;
  }

  /**
   * Statuszeile 1 setzen
   * 
   * @param text
   */
  public void setStatusMsg1(String text) {
    // This uses the field directly, so it only works after initialize has created the status bar.
    ivjStatusMsg1.setText(text);
  }

  /**
   * Statuszeile 2 setzen
   * 
   * @param text
   */
  public void setStatusMsg2(String text) {
    ivjStatusMsg2.setText(text);
  }

  /**
   * Method setTrennenPressed.
   */
  public void setTrennenPressed() {
    TrennenPressed = false;
  }

  /**
   * Method setVerbindenPressed.
   */
  public void setVerbindenPressed() {
    VerbindenPressed = false;
  }

  /**
   * Statusleiste sichtbar setzen
   */
  public void viewStatusBar() {
    // Each call flips the status bar's visibility, so two calls in a row leave it as it was.
    getStatusBarPane().setVisible(!getStatusBarPane().isVisible());
  }

}
