/*
 * Image viewer built from the column's rowIndex and span, with the disabled background, whose
 * preferred size is its minimum size.
 */
package app.accounting;

import java.awt.Dimension;

@SuppressWarnings("serial")
class MinSizePanel extends ImageViewer
{
   MinSizePanel( ColumnSpec cs )
   {
      super( cs.rowIndex, cs.span );
      
      this.setBackground( DataGrid.disabledBackground );
   }

   @Override
   public Dimension getPreferredSize()
   {
      return getMinimumSize();
   }
}
