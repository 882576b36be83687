/*
 * Paints a door frame with a small left-pointing arrow leaving it, in the shade colour. The
 * no-argument constructor gives the antialiased size-18 variant with its image name, and the
 * three-argument constructor lets subclasses choose antialiasing, image name and size.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Polygon;

class ExitIcon extends ScalableIcon {
    ExitIcon() {
        this(true, "salir.png", 18);
    }

    ExitIcon(final boolean antialiasing, final String fileData, final int size) {
        super(10, 0.95f, antialiasing, fileData);
        setIconSize(size);
    }

    protected void paintIcon(final Graphics2D g) {
        // The frame polygon retraces its right, bottom and top edges, so its closed outline never
        // covers the left side between y 3 and y 7, leaving a gap for the arrow.
        Polygon p = new Polygon();
        p.addPoint(4, 3);
        p.addPoint(4, 1);
        p.addPoint(8, 1);
        p.addPoint(8, 9);
        p.addPoint(4, 9);
        p.addPoint(4, 7);
        p.addPoint(4, 9);
        p.addPoint(8, 9);
        p.addPoint(8, 1);
        p.addPoint(4, 1);

        final Polygon f = new Polygon();
        // The arrow is also a folded path: tip at (1,5), barbs at (2,4) and (2,6), and a shaft out
        // to (6,5).
        f.addPoint(1, 5);
        f.addPoint(2, 4);
        f.addPoint(2, 5);
        f.addPoint(6, 5);
        f.addPoint(2, 5);
        f.addPoint(2, 6);

        // Butt caps with miter joins draw the frame, and then a plain one-unit stroke draws the
        // arrow.
        g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT,
                                    BasicStroke.JOIN_MITER));
        g.setColor(IconRegistry.shade);
        g.drawPolygon(p);
        g.setStroke(new BasicStroke(1));
        g.drawPolygon(f);
    }
}
