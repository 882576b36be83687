/*
 * Draws one horizontal line across a Block's box, halfway down it, and saves its colour and stroke
 * width through Externalizable. By default the line is drawn in coordinates local to the box,
 * starting at 0. The relative flag shifts it by the box origin instead. writeExternal and
 * readExternal must stay in step: superclass state first, then the packed RGB int, then the stroke
 * float.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class HorizontalRule extends Block implements Externalizable
  {
    private Color color;
    private float strokeWidth = 0.6f;
    /**
     * When true, paint adds the box's x and y to the line, for a Graphics2D whose origin is not
     * already at the box.
     */
    private boolean relative = false;


    public HorizontalRule() {}


    public HorizontalRule(boolean relative)
      {
        this.relative = relative;
      }


    public HorizontalRule(Rectangle bounds)
      {
        this(bounds.x, bounds.y, bounds.width, bounds.height);
      }


    public HorizontalRule(int x, int y, int width, int height)
      {
        this(x, y, width, height, Color.black);
      }


    public HorizontalRule(int x, int y, int width, int height, Color color)
      {
        super(x, y, width, height);

        this.color = color;
      }


    public HorizontalRule(int x, int y, int width, int height,
      Color color, boolean relative)
      {
        this(x, y, width, height, color);

        this.relative = relative;
      }


    public void setStrokeWidth(float strokeWidth)
      {
        this.strokeWidth = strokeWidth;
      }


    @Override
    public void paint(Orientation orientation, Graphics2D g)
      {
        Rectangle bounds = getBounds();

        g.setColor(color);
        g.setStroke(new BasicStroke(strokeWidth));

        int x1 = 0;
        int x2 = bounds.width - 1;
        // Integer division picks the middle row, so a box 5 high draws the line at y = 2 and a box
        // 1 high at y = 0.
        int y = bounds.height / 2;

        if (relative)
          {
            x1 += bounds.x;
            x2 += bounds.x;
            y += bounds.y;
          }

        g.drawLine(x1, y, x2, y);
      }


    @Override
    public void writeExternal(ObjectOutput output) throws IOException
      {
        super.writeExternal(output);

        output.writeInt(color.getRGB());
        output.writeFloat(strokeWidth);
      }


    @Override
    public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
      {
        super.readExternal(input);

        // Rebuilt as an opaque colour from the packed RGB int that writeExternal wrote.
        color = new Color(input.readInt());
        strokeWidth = input.readFloat();
      }
  }
