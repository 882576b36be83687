/*
 * A read-only text field that stores a color as an RGB integer, shows it as its background and
 * lets a click pick a new one in a Swing color chooser. setObject and getObject exchange the value
 * as an Integer, with null becoming 0. paintComponent reapplies the color on each paint, so a
 * disabled field shows it translucent.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;

/**
 * Entry field used to choose a color.
 */
public class ColorField extends ValidatedTextField {
  private int rgb;

  public ColorField() {
    super(5);
    setEditable(false);
    setCursor(Cursor.getDefaultCursor());
  }

  @Override
  public void setObject( Object value ) {
    rgb = value == null ? 0 : (Integer)value;
    setBackground(new Color(rgb));
  }

  @Override
  public Object getObject() {
    return Integer.valueOf(rgb);
  }

  @Override
  public void processMouseEvent( MouseEvent evento ) {
    if (isEnabled() && evento.getID() == MouseEvent.MOUSE_CLICKED) {
      Color color = JColorChooser.showDialog(this, "Selección de color", new Color(rgb));
      // A cancelled dialog returns null, which leaves the stored color unchanged.
      if (color != null) {
        rgb = color.getRGB();
        setBackground(color);
      }
    }
    // The event is still passed on, so other mouse listeners receive it.
    super.processMouseEvent(evento);
  }

  @Override
  public void paintComponent( Graphics g ) {
    Color c = new Color(rgb);
    if (!isEnabled())
      c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 64);
    setBackground(c);
    super.paintComponent(g);
  }
}
