/*
 * Puts a caption above either a single component or a left-aligned flow of several components.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class FormRow extends JPanel {

  public FormRow(String label, JComponent... components) {

    super(new BorderLayout());

    // An empty caption becomes a space so the caption line keeps a text height and sits level with
    // the other rows.
    if (label.length() == 0) {
      label = " ";
    }

    JLabel lbl = new JLabel(label);

    add(lbl, BorderLayout.NORTH);

    if (components.length == 1) {
      add(components[0], BorderLayout.CENTER);
    } else {
      // Expects at least one component. The first one goes in bare; each later one passes through
      // decorate.
      JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      pnl.add(components[0]);
      for (int i = 1; i < components.length; i++) {
        pnl.add(decorate(components[i]));
      }
      add(pnl, BorderLayout.CENTER);
    }
  }

  private JComponent decorate(JComponent component) {
    // Text fields keep their own border; any other component gets the 2-pixel indent border.
    if (!(component instanceof JTextField)) {
      component.setBorder(FormPanel.indentBorder);
    }
    return component;
  }

}
