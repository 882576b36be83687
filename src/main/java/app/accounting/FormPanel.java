/*
 * Builds a form as a left-aligned flow of captioned FormRow cells, with optional blank spacer
 * labels between them. Every cell after the first gets a 4-pixel left gap.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class FormPanel extends JPanel {

  private final JPanel rows = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
  private static final Border rowSpacing = new EmptyBorder(0, 4, 0, 0);
  static final Border indentBorder = new EmptyBorder(0, 2, 0, 0);

  public FormPanel() {
    super(new BorderLayout());
    add(rows, BorderLayout.CENTER);
  }

  public void addRow(String label, JComponent component) {
    addRow(label, new JComponent[] { component });
  }

  public void addRow(String label, JComponent... components) {
    FormRow row = new FormRow(label, components);
    // Spacers count as components too, so a row added after a spacer also gets the gap.
    if (rows.getComponentCount() > 0) {
      row.setBorder(rowSpacing);
    }
    rows.add(row);
  }

  public void addSpacer(int width) {
    // The width is counted in space characters of the label's font, plus the 2-pixel indent
    // border. For example, width 3 makes a three-space label.
    StringBuilder sb = new StringBuilder(width);
    for (int i = 0; i < width; i++) {
      sb.append(' ');
    }
    JLabel label = new JLabel(sb.toString());
    label.setBorder(indentBorder);
    rows.add(label);
  }

  public void addSpacer() {
    addSpacer(1);
  }

}
