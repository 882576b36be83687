/*
 * Home-key action that sets its vertical scroll bar to value 0, which the bar clamps to its
 * minimum if that is higher.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

class ScrollToTopAction extends AbstractAction {
    final JScrollBar scrollBar;
    final ManPageFrame frame;

    ScrollToTopAction(ManPageFrame frame, JScrollBar scrollBar) {
        super();
        this.frame = frame;
        this.scrollBar = scrollBar;
    }

    public void actionPerformed(ActionEvent ev) {
        scrollBar.setValue(0);
    }
}
