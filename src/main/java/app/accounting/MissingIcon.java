package app.accounting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** Sustituto de una imagen que no se encuentra: un cuadro gris de 16 píxeles. */
public class MissingIcon extends ImageIcon {

  public MissingIcon() {
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.lightGray);
    // The outline covers pixels 1 to 14. That leaves a transparent 1-pixel margin inside the
    // 16-pixel ARGB image.
    g.drawRect(1, 1, 13, 13);
    g.dispose();
    setImage(image);
  }
}
