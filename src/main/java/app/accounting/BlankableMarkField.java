/*
 * Holds any assigned object as its value but shows only "*" when one is set and empty text for
 * null; its preferred height is one pixel below its parent's.
 */
package app.accounting;

import java.awt.Dimension;

@SuppressWarnings("serial")
class BlankableMarkField extends ValidatedTextField
{
   private Object value;

   BlankableMarkField()
   {
      super(1);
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
      this.value = o;
      super.setText( o == null ? "" : "*" );
   }

   @Override
   public Object getObject()
   {
      return value;
   }
}
