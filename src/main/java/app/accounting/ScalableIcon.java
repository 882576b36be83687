package app.accounting;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Icono dibujado con vectores sobre una rejilla de gridSize unidades. El dibujo ocupa la fracción
 * indicada del lado del icono (0 = todo) y el lado crece con el tamaño de letra preferido. Los
 * iconos con nombre de fichero quedan registrados en IconRegistry con ese nombre.
 */
public abstract class ScalableIcon extends ImageIcon {

  protected final int gridSize;
  private final float fraction;
  private final boolean antialias;
  /** Lado del icono en píxeles para el tamaño de letra base (12). */
  protected int iconSize = 16;
  private Image image;

  protected ScalableIcon(int gridSize, float fraction, boolean antialias, String fileName) {
    this.gridSize = gridSize;
    this.fraction = fraction;
    this.antialias = antialias;
    if (fileName != null) {
      setDescription(fileName);
      // The icon is registered under its file name as soon as it is constructed.
      IconRegistry.registry.put(fileName, this);
    }
  }

  protected abstract void paintIcon(Graphics2D g);

  public void setIconSize(int size) {
    iconSize = size;
    // Dropping the cached image makes the next getImage render at the new size.
    image = null;
  }

  private int pixels() {
    // Uses integer arithmetic and never goes below iconSize: iconSize 16 gives 24 at font size 18,
    // and 16 rather than 13 at font size 10.
    return Math.max(iconSize, iconSize * PreferencesDialog.getFontSize() / 12);
  }

  private void draw(Graphics2D g, int size) {
    if (antialias) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }
    // With fraction 0.75 and size 24, the box is 18, offset 3 pixels on each side, and scaled by
    // 18 / gridSize.
    float box = fraction > 0 ? size * fraction : size;
    g.translate((size - box) / 2, (size - box) / 2);
    g.scale(box / gridSize, box / gridSize);
    paintIcon(g);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // Works on a copy, so the translation and hints don't reach the caller's Graphics.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.translate(x, y);
    draw(g2, pixels());
    g2.dispose();
  }

  @Override
  public int getIconWidth() {
    return pixels();
  }

  /** Alineación vertical en el texto: la parte dibujada (sin el margen inferior) apoya en la línea base. */
  public float getVerticalAlignment() {
    // Fraction 0.75 gives 0.875; a full-size drawing gives 1.
    return fraction > 0 ? (1 + fraction) / 2 : 1f;
  }

  @Override
  public int getIconHeight() {
    return pixels();
  }

  private BufferedImage render(int size, boolean antialiased) {
    BufferedImage b = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = b.createGraphics();
    if (antialiased) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }
    draw(g, size);
    g.dispose();
    return b;
  }

  @Override
  public synchronized Image getImage() {
    if (image == null) {
      image = render(pixels(), antialias);
    }
    return image;
  }

  /** Copia como imagen del lado indicado. */
  public ImageIcon scaled(int size, boolean antialiased) {
    // The copy is antialiased if either the caller or the icon asks for it.
    return new ImageIcon(render(size, antialiased || antialias), getDescription());
  }

  public ImageIcon scaledTo(int size, boolean antialiased) {
    return scaled(size, antialiased);
  }
}
