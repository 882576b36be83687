package app.accounting;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class Group extends Block implements Externalizable {
   private Boolean colorImages;
   private ArrayList children;

   public Group() {
   }

   public Group(Rectangle bounds) {
      this(bounds.x, bounds.y, bounds.width, bounds.height);
   }

   public Group(Dimension size) {
      this(0, 0, size.width, size.height);
   }

   public Group(int x, int y, int width, int height) {
      super(x, y, width, height);
   }

   public void setColorImages(boolean colorImages) {
      this.colorImages = colorImages;
   }

   /**
    * The child list is created on the first add, so a group without children keeps it null.
    */
   public void addChild(Block child) {
      assert child != null;
      if(children == null) {
         children = new ArrayList();
      }
      children.add(child);
   }

   @Override
   public void paint(Orientation orientation, Graphics2D g) {
      // A set colorImages changes the shared orientation before children paint, so it
      // affects the siblings painted after this group too.
      if(colorImages != null) {
         orientation.setColorImages(colorImages);
      }
      if(children != null) {
         for (Block child : (ArrayList<Block>) children) {
            paintChild(orientation, g, child);
         }
      }
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // The child count is written as a short; readExternal leaves the list null when it is 0.
      // The colour setting of the images, which may be unset, follows the children.
      if(children == null) {
         out.writeShort(0);
      } else {
         out.writeShort(children.size());
         for (Block child : (ArrayList<Block>) children) {
            out.writeObject(child);
         }
      }
      out.writeObject(colorImages);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      short numberOfChildren;
      if((numberOfChildren = in.readShort()) > 0) {
         children = new ArrayList<>(numberOfChildren);
         for (int i = 0; i < numberOfChildren; i++) {
            children.add((Block) in.readObject());
         }
      }
      colorImages = (Boolean) in.readObject();
   }

   public boolean hasChildren() {
      return children != null && !children.isEmpty();
   }
}
