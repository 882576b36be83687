package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/** Impresora: cuerpo, hoja de entrada y hoja impresa, en una rejilla de 16. */
class BasePrintIcon extends ScalableIcon {

    BasePrintIcon(final boolean antialiasing, final String fileData, final int size) {
        super(16, 0.95f, antialiasing, fileData);
        setIconSize(size);
    }

    protected void paintIcon(final Graphics2D g) {
        g.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(Color.white);
        // Both sheets are filled white before the body is drawn.
        g.fillRect(4, 1, 8, 5);
        g.fillRect(4, 10, 8, 5);
        g.setColor(IconRegistry.shade);
        g.drawRect(4, 1, 8, 5);
        // The body covers the lower part of the input sheet.
        g.fillRoundRect(1, 6, 14, 6, 2, 2);
        g.setColor(Color.white);
        // The printed sheet is painted again so it shows over the body.
        g.fillRect(4, 10, 8, 5);
        g.setColor(IconRegistry.shade);
        g.drawRect(4, 10, 8, 5);
        g.drawLine(6, 12, 10, 12);
    }
}
