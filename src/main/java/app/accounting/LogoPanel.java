package app.accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Cabecera con el nombre del producto en grande, sobre las ventanas «Acerca de...» y de menú.
 */
public class LogoPanel extends JPanel {

  /**
   * Scales 34 pt by the preferred font size over 12, multiplying first: size 15 gives 510/12 = 42.
   */
  private final Font font = new Font("SansSerif", Font.BOLD, 34 * PreferencesDialog.getFontSize() / 12);
  /**
   * The mark uses half the name's size, in plain style.
   */
  private final Font markFont = font.deriveFont(Font.PLAIN, font.getSize2D() / 2);

  public LogoPanel() {
    setBackground(Color.white);
  }

  @Override
  public Dimension getPreferredSize() {
    FontMetrics fm = getFontMetrics(font);
    // Leaves 80 px beyond the name and mark across, and 30 px beyond the text height.
    return new Dimension(fm.stringWidth(ProductInfo.NAME) + getFontMetrics(markFont).stringWidth(" ®") + 80,
        fm.getHeight() + 30);
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    FontMetrics fm = g2.getFontMetrics(font);
    FontMetrics fm2 = g2.getFontMetrics(markFont);
    int w = fm.stringWidth(ProductInfo.NAME);
    // Centers name and mark as one run, and centers the text height vertically.
    int x = (getWidth() - w - fm2.stringWidth(" ®")) / 2;
    int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
    g2.setFont(font);
    g2.setColor(new Color(0, 70, 140));
    g2.drawString(ProductInfo.NAME, x, y);
    g2.setFont(markFont);
    // The mark is drawn right after the name, raised by half the ascent.
    g2.drawString(" ®", x + w, y - fm.getAscent() / 2);
  }
}
