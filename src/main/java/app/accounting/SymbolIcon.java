package app.accounting;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/** Icono dibujado como un símbolo de texto centrado en una rejilla de 20 (con marco opcional). */
class SymbolIcon extends ScalableIcon {
    private final String symbol;
    private final boolean framed;

    SymbolIcon(final String symbol, final boolean framed, final String fileData) {
        super(20, 0.9f, true, fileData);
        this.symbol = symbol;
        this.framed = framed;
        setIconSize(16);
    }

    SymbolIcon(final String symbol) {
        this(symbol, false, null);
    }

    protected void paintIcon(final Graphics2D g) {
        g.setColor(IconRegistry.shade);
        if (framed) {
            g.drawRoundRect(1, 1, 18, 18, 5, 5);
        }
        g.setFont(new Font(Font.DIALOG, Font.BOLD, framed ? 13 : 16));
        final FontMetrics fm = g.getFontMetrics();
        // For a 10-unit-wide symbol with height 19 and ascent 15, it is drawn at x 5 with baseline
        // 15.5, centering the text box in the 20-unit grid.
        g.drawString(symbol, (20 - fm.stringWidth(symbol)) / 2f, (20 - fm.getHeight()) / 2f + fm.getAscent());
    }
}
