package app.accounting;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Pie de la ventana «Acerca de...» con el texto de copyright centrado. */
public class CopyrightPanel extends JPanel {

  public CopyrightPanel(String copyright) {
    super(new BorderLayout());
    JLabel label = new JLabel(copyright, SwingConstants.CENTER);
    // Scales 11 points by the user's font size over 12 with integer division: size 12 gives 11,
    // and 16 gives 14.
    label.setFont(new Font("SansSerif", Font.PLAIN, 11 * PreferencesDialog.getFontSize() / 12));
    add(label, BorderLayout.CENTER);
  }
}
