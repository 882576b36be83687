package app.accounting;

import java.awt.Graphics2D;
import java.awt.Polygon;

/** Flecha de navegación (siguiente): un triángulo; girado en vertical y reflejado como FirstIcon. */
class NavigationIcon extends ScalableIcon {
    private final boolean facingRight;
    private final boolean vertical;

    NavigationIcon(final String fileData, final boolean facingRight, final boolean vertical) {
        super(20, 0.8f, true, fileData);
        this.facingRight = facingRight;
        this.vertical = vertical;
        setIconSize(vertical ? 14 : 18);
    }

    protected void paintIcon(final Graphics2D g2d) {
        if (vertical) {
            // A quarter turn moves (x,y) to (-y,x), outside the grid. The translate brings the
            // point to (gridSize-y, x).
            g2d.rotate(Math.PI / 2);
            g2d.translate(0, -gridSize);
        }
        if (!facingRight) {
            // Mirrors (x,y) to (gridSize-x, y), keeping the shape inside the grid.
            g2d.scale(-1, 1);
            g2d.translate(-gridSize, 0);
        }
        final Polygon p = new Polygon();
        p.addPoint(6, 10);
        p.addPoint(14, 3);
        p.addPoint(14, 17);
        g2d.setColor(IconRegistry.shade);
        g2d.fillPolygon(p);
    }
}
