/*
 * Paints a page with three tabs on its left edge, then, with the Clear rule, punches holes and
 * cuts a question mark out of it. Normal compositing is restored at the end.
 */
package app.accounting;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

class ManualIcon extends ScalableIcon {
    ManualIcon() {
        super(22, 0.95f, true, "manual.png");
        setIconSize(18);
    }

    protected void paintIcon(final Graphics2D g) {
        g.setStroke(new BasicStroke(0.8f));
        Polygon p = new Polygon();
        // The outline steps between x 2 and x 5 down the left side, so the tabs at y 5–7, 10–12
        // and 15–17 stick out from the page body that spans x 5 to 19.
        p.addPoint(2, 5);
        p.addPoint(5, 5);
        p.addPoint(5, 2);
        p.addPoint(18, 2);
        p.addPoint(19, 3);
        p.addPoint(19, 19);
        p.addPoint(18, 20);
        p.addPoint(5, 20);
        p.addPoint(5, 17);
        p.addPoint(2, 17);
        p.addPoint(2, 15);
        p.addPoint(5, 15);
        p.addPoint(5, 12);
        p.addPoint(2, 12);
        p.addPoint(2, 10);
        p.addPoint(5, 10);
        p.addPoint(5, 7);
        p.addPoint(2, 7);

        // Símbolo
        GeneralPath h = new GeneralPath();
        // The first curve arcs from (9,8) over to (15,8), and the second bends back down to
        // (12,13), giving the hook of the question mark.
        h.moveTo(9, 8);
        h.curveTo(9, 5, 15, 5, 15, 8);
        h.curveTo(15, 10, 12, 10, 12, 13);

        g.setColor(IconRegistry.shade);
        g.fillPolygon(p);
        // Perforaciones
        g.setComposite(AlphaComposite.Clear);
        g.setBackground(new Color(255, 255, 255, 0));
        // Each hole is a 2x2 square just inside the page edge, level with a tab.
        g.fillRect(5, 5, 2, 2);
        g.fillRect(5, 10, 2, 2);
        g.fillRect(5, 15, 2, 2);

        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_ROUND));
        g.draw(h);
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_ROUND));
        // A zero-length line with a round 2.2-wide stroke erases a dot at (12,16), and the 2x2
        // ellipse at the same place erases it again.
        g.drawLine(12, 16, 12, 16);
        g.fill(new Ellipse2D.Float(11, 15, 2, 2));
        // Without this reset, later painting with the same graphics would keep erasing.
        g.setComposite(AlphaComposite.SrcOver);
    }
}
