package app.accounting;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

/** Rueda dentada (proceso), en una rejilla de 16. */
class BaseProcessIcon extends ScalableIcon {

    BaseProcessIcon(final boolean antialiasing, final String fileData, final int size) {
        super(16, 0.95f, antialiasing, fileData);
        setIconSize(size);
    }

    protected void paintIcon(final Graphics2D g) {
        g.setColor(IconRegistry.shade);
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        // Eight teeth 45 degrees apart, each from radius 5 to radius 7 around (8,8); i = 0 gives
        // (13,8) to (15,8).
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            g.drawLine((int) Math.round(8 + 5 * Math.cos(a)), (int) Math.round(8 + 5 * Math.sin(a)),
                (int) Math.round(8 + 7 * Math.cos(a)), (int) Math.round(8 + 7 * Math.sin(a)));
        }
        g.setStroke(new BasicStroke(2f));
        // Ring of radius 5 centred on (8,8), where the teeth start.
        g.drawOval(3, 3, 10, 10);
    }
}
