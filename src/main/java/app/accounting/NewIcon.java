/*
 * Paints the base drawing and then overlays two four-pointed sparkles, one at the top left and one
 * shifted 8 units in each direction. Each sparkle's outline is drawn in the shade colour and its
 * interior is then erased, so it shows hollow over whatever lies beneath.
 */
package app.accounting;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

class NewIcon extends BaseNewIcon {
    NewIcon() {
        super("nuevo.png", 18);
    }

    protected void paintIcon(final Graphics2D g) {
        // The base drawing comes first so the sparkles, and their erased interiors, sit on top of
        // it.
        super.paintIcon(g);
        drawSparkle(g, 0, 0);
        drawSparkle(g, 8, 8);
    }

    private void drawSparkle(final Graphics2D g2d, final int x, final int y) {
        g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_ROUND));

        Polygon p = new Polygon();
        // Tips at (5,0), (10,5), (5,10) and (0,5) relative to x and y, with the inner corners one
        // unit from the centre (5,5).
        p.addPoint(x + 0, y + 5);
        p.addPoint(x + 4, y + 4);
        p.addPoint(x + 5, y + 0);
        p.addPoint(x + 6, y + 4);
        p.addPoint(x + 10, y + 5);
        p.addPoint(x + 6, y + 6);
        p.addPoint(x + 5, y + 10);
        p.addPoint(x + 4, y + 6);

        g2d.setColor(IconRegistry.shade);
        g2d.drawPolygon(p);
        // Filling with the Clear rule removes the interior pixels, including the base drawing
        // under them; SrcOver is restored so the next sparkle's outline paints normally.
        g2d.setComposite(AlphaComposite.Clear);
        g2d.setBackground(new Color(255, 255, 255, 0));
        g2d.fillPolygon(p);
        g2d.setComposite(AlphaComposite.SrcOver);
    }
}
