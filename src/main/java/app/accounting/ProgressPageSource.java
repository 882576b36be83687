/*
 * Passes page requests on to another PageSource. While the owning PrintDialog has a job running,
 * it writes the current page index to the dialog's status label, at most about twice a second.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.SQLException;

class ProgressPageSource extends PageSource
  {
    private PageSource source;
    private long lastUpdate = 0;
    final PrintDialog owner;


    ProgressPageSource(PrintDialog owner, PageSource source)
      {
        // No bounds are passed up; getBounds is overridden to return the wrapped source's bounds.
        super(null);

        this.owner = owner;

        this.source = source;
      }


    @Override
    public Rectangle getBounds()
      {
        return source.getBounds();
      }


    @Override
    public InsetBox pageAt(int pageIndex) throws SQLException
      {
        InsetBox box = source.pageAt(pageIndex);
        long now = System.currentTimeMillis();

        // Updates only for real pages, only while printing, and only after more than 500 ms: pages
        // asked for at t, t+300 and t+600 update the label at t and t+600.
        if (box != null && owner.worker != null && now - lastUpdate > 500)
          {
            owner.statusLabel.setText("Página:  " + pageIndex);

            lastUpdate = now;
          }

        return box;
      }
  }
