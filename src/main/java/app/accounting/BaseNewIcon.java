package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/** Hoja en blanco con la esquina doblada (base del icono «nuevo»), en una rejilla de 20. */
class BaseNewIcon extends ScalableIcon {

    BaseNewIcon(final String fileData, final int size) {
        super(20, 0.9f, true, fileData);
        setIconSize(size);
    }

    protected void paintIcon(final Graphics2D g) {
        // Sheet from (4,2) to (17,19) with its top right corner cut between (13,2) and (17,6).
        final Polygon p = new Polygon();
        p.addPoint(4, 2);
        p.addPoint(13, 2);
        p.addPoint(17, 6);
        p.addPoint(17, 19);
        p.addPoint(4, 19);
        // Filled first, then outlined, so the outline stays on top of the fill.
        g.setColor(Color.white);
        g.fillPolygon(p);
        g.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(IconRegistry.shade);
        g.drawPolygon(p);
        // These two lines draw the fold of the cut corner.
        g.drawLine(13, 2, 13, 6);
        g.drawLine(13, 6, 17, 6);
    }
}
