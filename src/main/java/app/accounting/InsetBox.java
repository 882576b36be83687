/*
 * A Group that keeps a set of insets and writes them after the group's own state when
 * externalized. Given a page size and insets, the box is placed at the left and top inset and
 * shrunk by both insets on each axis, so it covers the content area inside the margins.
 */
package app.accounting;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class InsetBox extends Group
  {
    private Insets insets;


    public InsetBox()
      {
        insets = new Insets(0, 0, 0, 0);
      }


    public InsetBox(Rectangle bounds)
      {
        super(bounds);

        insets = new Insets(0, 0, 0, 0);
      }


    public InsetBox(Dimension size, Insets insets)
      {
        // Example: size 600x800 with insets top 40, left 30, bottom 40, right 30 places the box at
        // (30,40) with size 540x720.
        super(insets.left, insets.top,
          size.width - insets.left - insets.right,
          size.height - insets.top - insets.bottom);

        // Copied so that later changes to the caller's Insets object do not reach this box.
        this.insets = new Insets(
          insets.top, insets.left, insets.bottom, insets.right);
      }


    public Insets getInsets()
      {
        return insets;
      }


    /** Área de contenido, relativa a la caja. */
    public Rectangle getContentBounds()
      {
        return new Rectangle(getSize());
      }


    public void alignBottom(Block child)
      {
        Rectangle bounds = child.getBounds();

        // Sets y so that the child's bottom edge meets this box's height: a box 800 high and a
        // child 30 high give y = 770.
        bounds.y = getSize().height - bounds.height;
      }


    @Override
    public void writeExternal(ObjectOutput output) throws IOException
      {
        super.writeExternal(output);

        // Each inset is written as a 16-bit short in top, left, bottom, right order, and
        // readExternal reads them back in that same order.
        output.writeShort(insets.top);
        output.writeShort(insets.left);
        output.writeShort(insets.bottom);
        output.writeShort(insets.right);
      }


    @Override
    public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
      {
        super.readExternal(input);

        // Fills the Insets object that every constructor creates, so the no-argument constructor
        // must run before readExternal.
        insets.top = input.readShort();
        insets.left = input.readShort();
        insets.bottom = input.readShort();
        insets.right = input.readShort();
      }
  }
