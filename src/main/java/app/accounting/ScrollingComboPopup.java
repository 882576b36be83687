/*
 * Popup used by ComboUi. It has the gray one-pixel border shared from ObjectComboBox and puts its
 * list in a HelpScrollPane that scrolls vertically only. It is shown one pixel higher and computed
 * one pixel narrower than the default popup.
 */
package app.accounting;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.basic.BasicComboPopup;

class ScrollingComboPopup extends BasicComboPopup {

    ScrollingComboPopup(JComboBox combo) {
        super(combo);
        setBorder(ObjectComboBox.popupBorder);
    }

    // vertical scroll bar as needed, no horizontal one:
    @Override
    protected JScrollPane createScroller() {
        JScrollPane scroller;
        scroller = new HelpScrollPane(list);
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The horizontal scroll bar is removed as well as set to never appear.
        scroller.setHorizontalScrollBar(null);
        return scroller;
    }

    // move the popup one pixel up:
    @Override
    public void show(Component invoker, int x, int y) {
        // Only a positive y moves: 24 becomes 23, while 0 stays 0.
        if (y > 0) {
            y--;
        }
        super.show(invoker, x, y);
    }

    // make the popup one pixel narrower:
    @Override
    protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
        // Example: a popup width of 150 is computed as 149.
        return super.computePopupBounds(px, py, pw - 1, ph);
    }
}
