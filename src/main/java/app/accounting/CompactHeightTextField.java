/*
 * Decimal field built from the column's rowIndex and span, with a preferred height one pixel below
 * its parent's.
 */
package app.accounting;

import java.awt.Dimension;

@SuppressWarnings("serial")
class CompactHeightTextField extends DecimalField
{
   CompactHeightTextField( ColumnSpec cs )
   {
      super( cs.rowIndex, cs.span );
   }

   @Override
   public Dimension getPreferredSize()
   {
      Dimension dim = super.getPreferredSize();

      --dim.height;

      return dim;
   }
}
