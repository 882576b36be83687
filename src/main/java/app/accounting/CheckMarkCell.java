/*
 * Centered one-character cell that shows a Boolean as "X" or as empty text and is one pixel
 * shorter than its parent. It reads back as true only when the text is exactly "X".
 */
package app.accounting;

import java.awt.Dimension;

import javax.swing.SwingConstants;

@SuppressWarnings("serial")
class CheckMarkCell extends ValidatedTextField
{
   CheckMarkCell()
   {
      super(1,true);
      setHorizontalAlignment(SwingConstants.CENTER);
   }

   @Override
   public Dimension getPreferredSize()
   {
      Dimension dim = super.getPreferredSize();

      --dim.height;

      return dim;
   }

   @Override
   public void setObject( Object o )
   {
      // Null and false both show as empty text.
      super.setObject( (Object)(o == null || !((Boolean)o).booleanValue() ? "" : "X") );
   }

   @Override
   public Object getObject()
   {
      return "X".equals( super.getObject() ) ? Boolean.TRUE : Boolean.FALSE;
   }
}
