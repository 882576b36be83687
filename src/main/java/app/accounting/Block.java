/*
 * A rectangle in its parent's coordinates that can paint itself and write its bounds to a stream;
 * paintChild clips and translates a child before calling its paint.
 */
package app.accounting;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class Block implements Serializable {
   /**
    * getBounds returns this object itself, so changes to it move or resize the block.
    */
   private Rectangle bounds;

   public Block() {
      this(0, 0, 0, 0);
   }

   public Block(Rectangle bounds) {
      this(bounds.x, bounds.y, bounds.width, bounds.height);
   }

   public Block(
      int x,
      int y,
      int width,
      int height) {
      bounds = new Rectangle(x, y, width, height);
   }

   public Rectangle getBounds() {
      return bounds;
   }

   public Dimension getSize() {
      return new Dimension(bounds.width, bounds.height);
   }

   /**
    * Paints this block; the graphics context is translated to its top left corner.
    */
   public void paint(Orientation orientation, Graphics2D g) {
   }

   /**
    * The clip test covers one pixel beyond each edge so border strokes there still paint; the
    * translated copy is disposed, leaving g unchanged.
    */
   public static void paintChild(Orientation orientation, Graphics2D g, Block child) {
      Rectangle bounds = child.getBounds();
      int x = bounds.x - 1, y = bounds.y - 1;
      if(g.hitClip(x, y, bounds.width + 2, bounds.height + 2)) {
         Graphics graphics = g.create();
         graphics.translate(x + 1, y + 1);
         child.paint(orientation, (Graphics2D) graphics);
         graphics.dispose();
      }
   }

   /**
    * Stored as shorts, so only values from -32768 to 32767 read back unchanged.
    */
   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeShort(bounds.x);
      out.writeShort(bounds.y);
      out.writeShort(bounds.width);
      out.writeShort(bounds.height);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      bounds.x = in.readShort();
      bounds.y = in.readShort();
      bounds.width = in.readShort();
      bounds.height = in.readShort();
   }
}
