/*
 * Records each press point on the pane so a release can decide whether to follow the hovered link.
 */
package app.accounting;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LinkClickListener extends MouseAdapter {
    final ManPageFrame frame;
    final HelpPane pane;

    LinkClickListener(HelpPane v, ManPageFrame m) {
        pane = v;
        frame = m;
    }

    public void mousePressed(MouseEvent e) {
        pane.pressX = e.getX();
        pane.pressY = e.getY();
    }

    // follows the hovered link only if the pointer barely moved since the press
    public void mouseReleased(MouseEvent e) {
        int dx = pane.pressX-e.getX();
        int dy = pane.pressY-e.getY();
        // Squared distance under 100 means under 10 pixels: dx 6, dy 7 gives 85 and follows; dx 8,
        // dy 7 gives 113 and does not.
        if (pane.hoverUrl!=null && (dx*dx)+(dy*dy)<100) {
            pane.followLink(pane.hoverUrl);
        }
    }
}
