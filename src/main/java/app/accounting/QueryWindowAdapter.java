/*
 * Window listener that performs a QueryDialog's deferred load: on activation with refreshPending
 * set, it clears the flag and later positions the grid on lastValues and updates the search
 * buttons.
 */
package app.accounting;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class QueryWindowAdapter extends WindowAdapter
{
	final QueryDialog owner;

	QueryWindowAdapter(QueryDialog dialog) {
		owner = dialog;
	}

	@Override
	public void windowActivated(WindowEvent event)
	{
		if (owner.refreshPending) {
			owner.refreshPending = false;
			SwingStyle.invokeLaterNested(2, () -> {
				owner.grid.loadSorted(owner.currentColumn, owner.lastValues, true);
				if (owner.needsReset) {
					owner.grid.selectMatching();
					owner.needsReset = false;
				}
				owner.grid.fireOnBoundary();
			});
		}
	}
}
