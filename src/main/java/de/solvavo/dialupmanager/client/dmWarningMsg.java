package de.solvavo.dialupmanager.client;

import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Warnfenster, falls der DialupManager-Server nicht erreichbar ist. Der Knopf und das Schliessen des Fensters beenden das
 * Programm.
 */
class dmWarningMsg extends JFrame {
  private JPanel ivjJFrameContentPane = null;

  private JLabel ivjWarningMsg = null;

  private JButton ivjJButton1 = null;

  private ResourceBundle rb = null;

  /**
   * dmWarningMsg Konstruktor mit ResourceBundle
   * 
   * @param rb
   *          ResourceBundle Eintrag, in welchem die Texte als Strings enthalten sind
   */
  public dmWarningMsg(ResourceBundle rb) {
    super();
    this.rb = rb;
    initialize();
  }

  /**
   * Return the JButton1 property value.
   * 
   * @return JButton
   */
  private JButton getJButton1() {
    if (ivjJButton1 == null) {
      ivjJButton1 = new JButton();
      ivjJButton1.setName("JButton1");
      ivjJButton1.setText(rb.getString("end"));
      ivjJButton1.setBounds(123, 50, 100, 25);
      ivjJButton1.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          System.exit(0);
        }
      });
    }
    return ivjJButton1;
  }

  /**
   * Return the JFrameContentPane property value.
   * 
   * @return JPanel
   */
  private JPanel getJFrameContentPane() {
    if (ivjJFrameContentPane == null) {
      ivjJFrameContentPane = new JPanel();
      ivjJFrameContentPane.setName("JFrameContentPane");
      ivjJFrameContentPane.setLayout(null);
      ivjJFrameContentPane.add(getWarningMsg(), getWarningMsg().getName());
      ivjJFrameContentPane.add(getJButton1(), getJButton1().getName());
    }
    return ivjJFrameContentPane;
  }

  /**
   * Return the WarningMsg property value.
   * 
   * @return JLabel
   */
  private JLabel getWarningMsg() {
    if (ivjWarningMsg == null) {
      ivjWarningMsg = new JLabel();
      ivjWarningMsg.setName("WarningMsg");
      ivjWarningMsg.setText(rb.getString("noserver"));
      ivjWarningMsg.setForeground(new java.awt.Color(142, 0, 0));
      ivjWarningMsg.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
      ivjWarningMsg.setBounds(6, 10, 334, 25);
    }
    return ivjWarningMsg;
  }

  /**
   * Initialisiert das Warnfenster.
   */
  private void initialize() {
    setName("dmWarningMsg");
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setResizable(false);
    setSize(346, 126);
    setTitle(rb.getString("title") + " " + rb.getString("ver"));
    setContentPane(getJFrameContentPane());
  }
}
