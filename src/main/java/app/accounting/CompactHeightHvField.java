/*
 * Validated text field built from the column's rowIndex, with a preferred height one pixel less
 * than its parent's.
 */
package app.accounting;

import java.awt.Dimension;

@SuppressWarnings("serial")
class CompactHeightHvField extends ValidatedTextField
{
   CompactHeightHvField( ColumnSpec cs )
   {
      super( cs.rowIndex );
   }

   @Override
   public Dimension getPreferredSize()
   {
      Dimension dim = super.getPreferredSize();

      --dim.height;

      return dim;
   }
}
