/*
 * Paints an octagonal outline around a diamond that is filled and then stroked, all in the shade
 * colour with a 0.8-wide stroke.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Polygon;

class CleanIcon extends ScalableIcon {
    CleanIcon() {
        super(19, 0.95f, true, "limpiar.png");
        setIconSize(18);
    }

    protected void paintIcon(final Graphics2D g) {
        g.setStroke(new BasicStroke(0.8f));
        Polygon p = new Polygon();
        p.addPoint(1, 12);
        p.addPoint(12, 1);
        p.addPoint(13, 1);
        p.addPoint(18, 6);
        p.addPoint(18, 7);
        p.addPoint(7, 18);
        p.addPoint(6, 18);
        p.addPoint(1, 13);

        // The inner square is turned 45 degrees, with corners at (4,9), (9,4), (15,10) and
        // (10,15).
        Polygon c = new Polygon();
        c.addPoint(4, 9);
        c.addPoint(9, 4);
        c.addPoint(15, 10);
        c.addPoint(10, 15);

        g.setColor(IconRegistry.shade);
        g.fillPolygon(c);
        // Stroking after filling gives the diamond the same edge width as the outer octagon.
        g.drawPolygon(c);
        g.drawPolygon(p);
    }
}
