/*
 * TimeField cell for a RecordGrid whose preferred height is one pixel less than the field's own.
 */
package app.accounting;

import java.awt.Dimension;

class ActionCell extends TimeField
{
  final RecordGrid grid;

  ActionCell (RecordGrid parent) { super(); grid = parent; }


  @Override
  public Dimension getPreferredSize()
  { Dimension prev = super.getPreferredSize();
    --prev.height;
    return prev;
  }

}
