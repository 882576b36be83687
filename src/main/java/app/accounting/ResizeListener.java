/*
 * On each resize of the component it listens to, turns off auto-run on the owning DataGrid and
 * restarts that grid's refresh timer.
 */
package app.accounting;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
    final DataGrid owner;

    ResizeListener(DataGrid p_owner) {
        super();
        this.owner = p_owner;
    } // constructor

    @Override
    public void componentResized(ComponentEvent p_e) {
        owner.setAutoRun(false);
        owner.refreshTimer.restart();
    } // componentResized

} // end class
