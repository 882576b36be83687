/*
 * Gives AWT code the FontMetrics interface for a font while taking every measurement from the
 * FontStyle looked up once in the constructor. Widths are truncated to whole units, and leading is
 * derived from line height and ascent.
 */
package app.accounting;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;

public class FontMetricsAdapter extends FontMetrics {

    private FontStyle metrics;

    public FontMetricsAdapter(Font font) {
        super(font);
        metrics = FontStyle.forFont(font);
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return FontStyle.renderContext();
    }

    @Override
    public int getAscent() {
        return metrics.getAscent();
    }

    @Override
    public int getLeading() {
        // For example, a line height of 12 and an ascent of 9 give a leading of 3.
        return metrics.getLineHeight() - metrics.getAscent();
    }

    @Override
    public int charWidth(char c) {
        return (int) metrics.charWidth(c);
    }

    @Override
    public int stringWidth(String text) {
        return (int) metrics.stringWidth(text);
    }
}
