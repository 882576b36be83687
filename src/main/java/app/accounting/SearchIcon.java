/*
 * Paints spectacles in the shade colour: two oval lenses with a 1.5 stroke, a thicker bridge arc
 * between them, and a filled dot at each outer side.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

class SearchIcon extends ScalableIcon {
    SearchIcon() {
        super(20, 0.9f, true, "rebuscar.png");
        setIconSize(18);
    }

    protected void paintIcon(final Graphics2D g) {
        g.setColor(IconRegistry.shade);
        g.setStroke(new BasicStroke(1.5f));
        // Espejuelos
        g.drawOval(1, 6, 8, 9);
        g.drawOval(11, 6, 8, 9);
        g.setStroke(new BasicStroke(2));
        // The arc starts at 53 degrees and sweeps 74, so it is centred on 90 degrees and bridges
        // the lenses across the top.
        g.drawArc(7, 7, 6, 6, 53, 74);

        // Patas
        g.fillOval(0, 7, 2, 2);
        g.fillOval(18, 7, 2, 2);
    }
}
