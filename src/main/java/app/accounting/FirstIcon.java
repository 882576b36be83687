/*
 * Paints a filled bar at the left, followed by two triangles whose points face left toward it. The
 * facingRight and vertical flags are fixed at construction: vertical selects size 14 instead of 18
 * and a quarter-turn rotation, and facingRight false mirrors the shape horizontally.
 */
package app.accounting;

import java.awt.Graphics2D;
import java.awt.Polygon;

class FirstIcon extends ScalableIcon {
    private boolean facingRight;
    private boolean vertical;

    FirstIcon() {
        this("primero.png", true, false);
    }

    FirstIcon(final String fileData, final boolean facingRight,
              final boolean vertical) {
        super(20, 0.8f, true, fileData);
        this.facingRight = facingRight;
        this.vertical = vertical;
        setIconSize(vertical ? 14 : 18);
    }

    protected void paintIcon(final Graphics2D g2d) {
        if (vertical) {
            // Turns a quarter turn clockwise on screen; the translation, applied in the rotated
            // space, sends a point (x, y) to (iconSize - y, x).
            g2d.rotate(Math.PI / 2);
            g2d.translate(0, -iconSize);
        }

        if (!facingRight) {
            // Sends (x, y) to (iconSize - x, y); because it is set after the rotation, the points
            // are mirrored first and rotated afterwards.
            g2d.scale(-1, 1);
            g2d.translate(-iconSize, 0);
        }
        // Bar from x 3 to 5; the triangles have their wide edges at x 11 and 17 and narrow to y
        // 9–11 at x 5 and x 11.
        final Polygon p = new Polygon();
        p.addPoint(3, 3);
        p.addPoint(5, 3);
        p.addPoint(5, 9);
        p.addPoint(11, 3);
        p.addPoint(11, 9);
        p.addPoint(17, 3);
        p.addPoint(17, 17);
        p.addPoint(11, 11);
        p.addPoint(11, 17);
        p.addPoint(5, 11);
        p.addPoint(5, 17);
        p.addPoint(3, 17);
        g2d.setColor(IconRegistry.shade);
        g2d.fillPolygon(p);
    }
}
