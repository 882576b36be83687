/*
 * Icon label whose minimum and preferred heights are fixed at the RecordGrid's header height minus
 * one, so that above the navigation buttons it lines up with the grid's header row; widths come
 * from JLabel.
 */
package app.accounting;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;

class HeaderLabel extends JLabel
{
  final RecordGrid grid;

  HeaderLabel (RecordGrid parent, Icon icon) { super (icon); grid = parent; }


  @Override
  public Dimension getMinimumSize()
  { Dimension mdim = super.getMinimumSize();
    mdim.height = grid.headerHeight() - 1;
    return mdim;
  }


  @Override
  public Dimension getPreferredSize()
  { Dimension prev = super.getPreferredSize();
    prev.height = grid.headerHeight() - 1;
    return prev;
  }

}
