/*
 * Paints a downward arrow resting on a horizontal bar, using round-capped one-unit strokes in the
 * shared shade colour.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

class ArrowDownIcon extends ScalableIcon {
    ArrowDownIcon() {
        super(12, 0, true, null);
        setIconSize(16);
    }

    protected void paintIcon(final Graphics2D g2d) {
        g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND,
                                      BasicStroke.JOIN_ROUND));
        g2d.setColor(IconRegistry.shade);

        // The shaft and the two head strokes all meet at (6, 10), which is also the middle of the
        // bar drawn last.
        g2d.drawLine(6, 2, 6, 10);
        g2d.drawLine(3, 7, 6, 10);
        g2d.drawLine(9, 7, 6, 10);

        g2d.drawLine(2, 10, 10, 10);
    }
}
