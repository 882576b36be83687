/*
 * DecimalField cell with precision and scale for a RecordGrid; its preferred height is one pixel
 * below the superclass's.
 */
package app.accounting;

import java.awt.Dimension;

class ScaledCell extends DecimalField
{
  final RecordGrid grid;

  ScaledCell (RecordGrid parent, int precision, int scale) { super (precision, scale); grid = parent; }


  @Override
  public Dimension getPreferredSize()
  { Dimension prev = super.getPreferredSize();
    --prev.height;
    return prev;
  }

}
