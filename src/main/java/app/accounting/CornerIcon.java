/*
 * Draws a diagonal with an L-shaped bracket at each end, in round-capped shade-coloured strokes.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

class CornerIcon extends ScalableIcon {
    CornerIcon() {
        super(12, 0, true, null);
        setIconSize(16);
    }

    protected void paintIcon(final Graphics2D g) {
        g.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_ROUND));
        g.setColor(IconRegistry.shade);
        // The first two lines form the bracket at (2,10) and the last two the bracket at (10,2),
        // so each bracket opens toward the diagonal.
        g.drawLine(2, 6, 2, 10);
        g.drawLine(2, 10, 6, 10);
        g.drawLine(2, 10, 10, 2);
        g.drawLine(6, 2, 10, 2);
        g.drawLine(10, 2, 10, 6);
    }
}
