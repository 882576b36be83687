/*
 * Draws a thin black left-pointing arrow: two strokes meet at (1,7) to form the head, and a third
 * runs right to x 13 as the shaft.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Graphics2D;

class PreviousIcon extends ScalableIcon {
    PreviousIcon() {
        super(14, 0.95f, true, null);
        setIconSize(12);
    }

    protected void paintIcon(final Graphics2D g2d) {
        g2d.setColor(Color.black);
        g2d.drawLine(1, 7, 5, 3);
        g2d.drawLine(1, 7, 5, 11);
        g2d.drawLine(1, 7, 13, 7);
    }
}
