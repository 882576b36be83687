/*
 * Up-key action that moves its vertical scroll bar back by one unit increment, which the frame
 * sets to 30, clamping at its start.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

class ScrollUpAction extends AbstractAction {
    final JScrollBar scrollBar;
    final ManPageFrame frame;

    ScrollUpAction(ManPageFrame frame, JScrollBar scrollBar) {
        super();
        this.frame = frame;
        this.scrollBar = scrollBar;
    }

    public void actionPerformed(ActionEvent ev) {
        scrollBar.setValue(scrollBar.getValue()-
            scrollBar.getUnitIncrement());
    }
}
