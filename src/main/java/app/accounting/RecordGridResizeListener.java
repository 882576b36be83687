package app.accounting;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Refits rows at once on every resize, then restarts the grid's timer for the split or window
 * adjustment.
 */
class RecordGridResizeListener extends ComponentAdapter
{
  final RecordGrid grid;

  RecordGridResizeListener (RecordGrid parent) { grid = parent; }


  /**
   * Every event refits rows at once. Restarting the timer pushes its adjustment past the last
   * event.
   */
  @Override
  public void componentResized (ComponentEvent e)
  { grid.fitRows();
    grid.resizeTimer.restart();  // defer the follow-up adjustment until resizing settles
  }

}  // class RecordGridResizeListener
