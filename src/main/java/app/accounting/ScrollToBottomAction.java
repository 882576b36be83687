/*
 * End-key action that sets its vertical scroll bar to 10000, which the bar clamps into its range,
 * so shorter content lands at its end.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

class ScrollToBottomAction extends AbstractAction {
    final JScrollBar scrollBar;
    final ManPageFrame frame;

    ScrollToBottomAction(ManPageFrame frame, JScrollBar scrollBar) {
        super();
        this.frame = frame;
        this.scrollBar = scrollBar;
    }

    public void actionPerformed(ActionEvent ev) {
        scrollBar.setValue(10000);
    }
}
