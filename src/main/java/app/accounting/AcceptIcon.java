/*
 * Draws a check mark in the shared icon shade: a short thick stroke forms the left arm, and two
 * thin lines rising to the same top-right point form the long arm.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

/**
 * Icono de aceptación.
 */
class AcceptIcon extends ScalableIcon {
    protected AcceptIcon() {
        super(10, .85f, true, "aceptar.png");
        setIconSize(18);
    }

    @Override
    protected void paintIcon(Graphics2D g) {
        // Ángulo izquierdo.
        g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        g.setColor(IconRegistry.shade);
        g.draw(new Line2D.Float(2.5f, 5, 4.5f, 8));

        // Recta superior.
        g.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        // The two thin lines start 1.2 apart and converge, which tapers the long arm.
        g.draw(new Line2D.Float(5.2f, 8, 9, 1.5f));

        // Recta inferior.
        g.draw(new Line2D.Float(4, 8, 9, 1.5f));
    }
}
