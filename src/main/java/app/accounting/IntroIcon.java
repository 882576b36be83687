/*
 * Paints a filled left-pointing triangle with a shade-coloured line running right from it and then
 * up, so the stroke turns at (10,7).
 */
package app.accounting;

import java.awt.Graphics2D;
import java.awt.Polygon;

class IntroIcon extends ScalableIcon {
    IntroIcon() {
        super(12, 0.95f, true, "intro.png");
        setIconSize(12);
    }

    protected void paintIcon(final Graphics2D g) {
        // Flecha
        Polygon p = new Polygon();
        p.addPoint(1, 7);
        p.addPoint(5, 3);
        p.addPoint(5, 11);
        g.setColor(IconRegistry.shade);
        g.fillPolygon(p);
        g.drawLine(5, 7, 10, 7);
        g.drawLine(10, 7, 10, 1);
    }
}
