/*
 * ValidatedTextField cell built with the given precision for a RecordGrid, reporting a preferred
 * height one pixel below the superclass's.
 */
package app.accounting;

import java.awt.Dimension;

class NumberCell extends ValidatedTextField
{
  final RecordGrid grid;

  NumberCell (RecordGrid parent, int precision) { super (precision); grid = parent; }


  @Override
  public Dimension getPreferredSize()
  { Dimension prev = super.getPreferredSize();
    --prev.height;
    return prev;
  }

}
