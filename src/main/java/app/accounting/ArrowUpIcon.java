/*
 * Outlines an upward block arrow as one closed seven-point polygon, drawn in plain black rather
 * than the shared shade colour.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

class ArrowUpIcon extends ScalableIcon {
    ArrowUpIcon() {
        super(14, 0.95f, true, null);
        setIconSize(12);
    }

    protected void paintIcon(final Graphics2D g) {
        final Polygon p = new Polygon();
        // The points trace the head from (1,7) up to the apex (7,1) and down to (13,7), then the
        // shaft between x 4 and 10 down to y 13.
        p.addPoint(1, 7);
        p.addPoint(7, 1);
        p.addPoint(13, 7);
        p.addPoint(10, 7);
        p.addPoint(10, 13);
        p.addPoint(4, 13);
        p.addPoint(4, 7);

        g.setColor(Color.black);
        g.drawPolygon(p);
    }
}
