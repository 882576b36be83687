/*
 * Draws one vertical line down the horizontal middle of a Block's box, from its top row to its
 * bottom row, in coordinates local to the box. Colour and stroke width are saved through
 * Externalizable in the same order as HorizontalRule, with superclass state first.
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

public class VerticalRule extends Block implements Externalizable
  {
    private Color color;
    private float strokeWidth = 0.6f;


    public VerticalRule() {}


    public VerticalRule(int x, int y, int width, int height, Color color)
      {
        super(x, y, width, height);

        this.color = color;
      }


    public VerticalRule(int x, int yFrom, int yTo)
      {
        this(x, yFrom, yTo, Color.black);
      }


    public VerticalRule(int x, int yFrom, int yTo, Color color)
      {
        // Both ends are inclusive: yFrom 10 and yTo 20 give a box 1 wide and 11 high at y = 10.
        this(x, yFrom, 1, yTo - yFrom + 1, color);
      }


    @Override
    public void paint(Orientation orientation, Graphics2D g)
      {
        Rectangle bounds = getBounds();

        g.setColor(color);
        g.setStroke(new BasicStroke(strokeWidth));

        // With the width of 1 set by the yFrom/yTo constructors, x is 0, so the line lies on the
        // box's left edge.
        int x = bounds.width / 2;
        int y1 = 0;
        int y2 = bounds.height - 1;

        g.drawLine(x, y1, x, y2);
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

        // Read back in the same order that writeExternal wrote them.
        color = new Color(input.readInt());
        strokeWidth = input.readFloat();
      }
  }
