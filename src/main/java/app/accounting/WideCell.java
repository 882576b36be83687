/*
 * ValidatedTextField cell built with maxlen for a RecordGrid, with a preferred height one pixel
 * below the superclass's.
 */
package app.accounting;

import java.awt.Dimension;

class WideCell extends ValidatedTextField
{
  final RecordGrid grid;

  WideCell (RecordGrid parent, int maxlen) { super (maxlen); grid = parent; }


  @Override
  public Dimension getPreferredSize()
  { Dimension prev = super.getPreferredSize();
    --prev.height;
    return prev;
  }

}
