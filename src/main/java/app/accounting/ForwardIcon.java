package app.accounting;

import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Flecha que apunta hacia delante o hacia atrás.
 */
class ForwardIcon extends ScalableIcon {
    /**
     * Sentido de la flecha. Con valor verdadero la flecha apunta a la
     * derecha.
     */
    private boolean forward;

    ForwardIcon() {
        this("adelante.png", true);
    }

    ForwardIcon(String fileName, boolean rightForward) {
        super(18, .8f, true, fileName);
        this.forward = rightForward;
        setIconSize(18);
    }

    @Override
    protected void paintIcon(Graphics2D g) {
        // A backward arrow mirrors the x coordinates, counting leftward from gridSize. A point at
        // x = 3 becomes gridSize - 3.
        final int inicio = forward ? 0 : gridSize;
        final int sentido = forward ? 1 : -1;
        Polygon shape = new Polygon();
        // Shaft from x 3 to 9 between y 6 and 12, head from x 9 to the tip at x 15, y 9.
        shape.addPoint(inicio + sentido * 3, 6);
        shape.addPoint(inicio + sentido * 9, 6);
        shape.addPoint(inicio + sentido * 9, 3);
        shape.addPoint(inicio + sentido * 15, 9);
        shape.addPoint(inicio + sentido * 9, 15);
        shape.addPoint(inicio + sentido * 9, 12);
        shape.addPoint(inicio + sentido * 3, 12);
        g.setColor(IconRegistry.shade);
        g.fillPolygon(shape);
    }
}
