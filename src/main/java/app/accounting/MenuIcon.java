/*
 * Paints three filled shade-coloured bars, each 50 by 10, at x 10 and at y 10, 30 and 50, so the
 * gaps between them match their height.
 */
package app.accounting;

import java.awt.Graphics2D;
import java.awt.Polygon;

class MenuIcon extends ScalableIcon {
    MenuIcon() {
        super(70, 0.85f, true, "menu.png");
        setIconSize(18);
    }

    protected void paintIcon(final Graphics2D g) {
        g.setColor(IconRegistry.shade);

        drawBar(g, 10, 10);
        drawBar(g, 10, 30);
        drawBar(g, 10, 50);
    }

    /**
     * Builds a 50-by-10 rectangle whose top-left corner is at (x, y).
     */
    private void drawBar(final Graphics2D g2, final int x, final int y) {
        Polygon p = new Polygon();
        p.addPoint(x + 0, y + 0);
        p.addPoint(x + 50, y + 0);
        p.addPoint(x + 50, y + 10);
        p.addPoint(x + 0, y + 10);

        g2.fillPolygon(p);
    }
}
