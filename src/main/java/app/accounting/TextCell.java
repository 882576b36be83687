/*
 * IntegerField cell built with maxlen for a RecordGrid, with a preferred height one pixel below
 * the superclass's.
 */
package app.accounting;

import java.awt.Dimension;

class TextCell extends IntegerField
{
  final RecordGrid grid;

  TextCell (RecordGrid parent, int maxlen) { super (maxlen); grid = parent; }


  @Override
  public Dimension getPreferredSize()
  { Dimension prev = super.getPreferredSize();
    --prev.height;
    return prev;
  }

}
