/*
 * Draws a diagonal with an L-shaped mark near each end, in round-capped shade-coloured strokes.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

class ResizeIcon extends ScalableIcon {
    ResizeIcon() {
        super(12, 0, true, null);
        setIconSize(16);
    }

    protected void paintIcon(final Graphics2D g) {
        g.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_ROUND));
        g.setColor(IconRegistry.shade);
        // The marks have their corners at (5,7) and (7,5), so each points toward the middle of the
        // diagonal.
        g.drawLine(2, 7, 5, 7);
        g.drawLine(5, 7, 5, 10);
        g.drawLine(2, 10, 10, 2);
        g.drawLine(7, 2, 7, 5);
        g.drawLine(10, 5, 7, 5);
    }
}
