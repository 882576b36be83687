/*
 * An 8-pixel empty border that draws a rounded outline in the shared shade color and, when given
 * text, a label at its top-left corner. The constructor adds the label's height to the top inset.
 * getBorderInsets widens the right inset when the label is wider than the component, and
 * paintBorder draws the label and outline relative to the border's origin.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Rounded border with a label.
 */
public class LabeledBorder extends EmptyBorder {
  private JLabel label;

  public LabeledBorder() {super(8, 8, 8, 8);}
  public LabeledBorder( String label ) {
    this();
    if (label != null) {
      this.label = new JLabel(label);
      this.top += this.label.getMinimumSize().height;
    }
  }

  @Override
  public Insets getBorderInsets( Component c ) {
    Insets insets = super.getBorderInsets(c);
    if (label != null) {
      // The label is cleared while the component is measured, since its size depends on these insets.
      JLabel label = this.label;
      this.label = null;
      int cx = label.getMinimumSize().width + 16,
          mx = c.getMinimumSize().width;
      // For example, a label 100 wide gives cx 116, and against a minimum width of 80 the right
      // inset grows by 36.
      if (cx > mx)
        insets.right += cx - mx;
      this.label = label;
    }
    return insets;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    g.translate(x, y);
    Color color = g.getColor();
    Graphics2D g2d = (Graphics2D)g;
    Object prevAA = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    if (label != null) {
      Dimension ld = label.getMinimumSize();
      // The cast needs c to be a Container, which every Swing JComponent is.
      SwingUtilities.paintComponent(g, label, (Container)c, 8, 7, ld.width, ld.height);
    }
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(SwingStyle.shadeColor);
    g.drawRoundRect(2, 2, width - 5, height - 5, 8, 8);
    g.setColor(color);
    g.translate(-x, -y);
    // Restoring the previous hint keeps antialiasing from leaking into later painting with the
    // same Graphics.
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevAA);
  }
}
