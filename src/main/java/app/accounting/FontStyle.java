/*
 * Builds and registers the derived fonts used for PDF output, each wrapped with its line height
 * and a per-character width cache. The static block loads the three base fonts first and then
 * creates each var and fix preset through standard(), alternate() and the scaled helpers, which
 * all go through getOrCreate(). That method builds a text key, returns the set already registered
 * under it, or else derives the font and lets the constructor register it in both maps. forName()
 * and forFont() look sets up by key or by Font, and the instance methods measure text and break it
 * into lines that fit a width.
 */
package app.accounting;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lib.util.Diagnostics;

/**
 * Tipos de letra predefinidos para uso en renderizado PDF.
 * <p>
 * Registra cada variante por nombre (prefijo, estilo, tamaño y escala) y por Font.
 * Las fuentes "var" (proporcionales) usan Liberation Sans si está disponible, si no Arial;
 * las "fix" (monoespaciadas) se cargan desde recursos con Monospaced como alternativa.
 * El acceso a los registros se protege con un ReadWriteLock.
 * </p>
 */
final public class FontStyle
{
    /**
     * Key this set was registered under in fontsByName. It is also what forName() takes.
     */
    private final String name;
    /**
     * Fully derived font: sized, and scaled or styled when requested; both the width measurements
     * and the ascent and descent are taken from it.
     */
    private final Font font;
    /**
     * Whole-point line advance, fixed at construction from the font size.
     */
    private final int lineHeight;
    /**
     * Width cache for characters 0 to 255. An entry of -1 means the width has not been measured
     * yet, since real widths are never negative.
     */
    private final float[] charWidths = new float[256];
    /**
     * These maps must be initialised before the static block below runs, because the constructor
     * called from that block writes into both of them.
     */
    private static final HashMap fontsByName = new HashMap();
    /**
     * Maps each registered Font to its set so that forFont() can find it again. A second set with
     * an equal Font is rejected by the constructor.
     */
    private static final HashMap fontsByFont = new HashMap();
    /**
     * Both locks come from one ReentrantReadWriteLock, so lookups can run in parallel while
     * registrations exclude everything else.
     */
    private static final Lock readLock;
    private static final Lock writeLock;
    /**
     * Shared measuring context with an identity transform, antialiasing and fractional metrics.
     * Every width, bound and glyph vector in this class uses it, so results stay consistent with
     * each other.
     */
    private static final FontRenderContext renderContext;
    /**
     * Proportional base font at size 1. Only its family matters, because deriveScaled() resizes
     * it.
     */
    private static final Font defaultFont;
    /**
     * Monospaced base fonts at size 1, loaded from bundled resources. If loading fails they are
     * the logical Monospaced font instead.
     */
    private static final Font fixedFont;
    private static final Font fixedBoldFont;
    
    /**
     * Proportional presets at plain style, registered under keys such as "var:0s9".
     */
    public static final FontStyle varSize7;
    public static final FontStyle varSize9;
    public static final FontStyle varSize10;
    public static final FontStyle varSize11;
    public static final FontStyle varSize12;
    public static final FontStyle varSize13;
    public static final FontStyle varSize14;
    public static final FontStyle varSize15;
    public static final FontStyle varSize16;
    public static final FontStyle varSize17;
    public static final FontStyle varSize18;
    public static final FontStyle varSize19;
    public static final FontStyle varSize24;
    public static final FontStyle varSize28;
    public static final FontStyle varSize33;
    public static final FontStyle varSize50;
    public static final FontStyle varSize89;
    public static final FontStyle varSize109;
    public static final FontStyle varSize119;
    
    /**
     * Bold proportional presets: the same base font at style 1, with keys such as "var:1s9".
     */
    public static final FontStyle boldVarSize9;
    public static final FontStyle boldVarSize10;
    public static final FontStyle boldVarSize11;
    public static final FontStyle boldVarSize12;
    public static final FontStyle boldVarSize13;
    public static final FontStyle boldVarSize14;
    public static final FontStyle boldVarSize15;
    public static final FontStyle boldVarSize16;
    public static final FontStyle boldVarSize17;
    public static final FontStyle boldVarSize18;
    public static final FontStyle boldVarSize28;
    public static final FontStyle boldVarSize33;
    public static final FontStyle boldVarSize89;
    public static final FontStyle boldVarSize109;
    public static final FontStyle boldVarSize119;
    
    /**
     * Horizontally condensed presets. A name ending in 86 is built with width 86 percent and
     * height 100, under the key "var:0s9x86y100".
     */
    public static final FontStyle varSize7Narrow80;
    public static final FontStyle varSize7Narrow70;
    public static final FontStyle varSize7Narrow60;
    public static final FontStyle varSize9Narrow86;
    public static final FontStyle varSize9Narrow80;
    public static final FontStyle varSize9Narrow75;
    public static final FontStyle boldVarSize9Narrow86;
    public static final FontStyle boldVarSize9Narrow80;
    public static final FontStyle boldVarSize9Narrow75;
    
    /**
     * Monospaced presets built from the fixed base fonts, under keys starting with "fix:".
     */
    public static final FontStyle fixSize9;
    public static final FontStyle fixSize10;
    public static final FontStyle fixSize11;
    public static final FontStyle fixBoldSize9;
    public static final FontStyle fixBoldSize10;
    public static final FontStyle fixBoldSize11;
    public static final FontStyle fixSize9Narrow86;
    public static final FontStyle fixSize9Narrow80;
    public static final FontStyle fixSize9Narrow75;
    public static final FontStyle fixBoldSize9Narrow86;
    public static final FontStyle fixBoldSize9Narrow80;
    public static final FontStyle fixBoldSize9Narrow75;
    
    /**
     * Order matters here. The locks and the render context must exist before any font is derived
     * or measured, and the base fonts must be loaded before the first preset is derived from them.
     */
    static
    {
        ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        // A null transform is taken as identity. The two true flags enable antialiasing and
        // fractional metrics, so widths are not rounded to whole pixels.
        renderContext = new FontRenderContext((AffineTransform)null, true, true);
        defaultFont = loadDefaultFont();
        fixedFont = loadFontResource(0);
        fixedBoldFont = loadFontResource(1);
        varSize7 = standard(0, 7);
        varSize9 = standard(0, 9);
        varSize10 = standard(0, 10);
        varSize11 = standard(0, 11);
        varSize12 = standard(0, 12);
        varSize13 = standard(0, 13);
        varSize14 = standard(0, 14);
        varSize15 = standard(0, 15);
        varSize16 = standard(0, 16);
        varSize17 = standard(0, 17);
        varSize18 = standard(0, 18);
        varSize19 = standard(0, 19);
        varSize24 = standard(0, 24);
        varSize28 = standard(0, 28);
        varSize33 = standard(0, 33);
        varSize50 = standard(0, 50);
        varSize89 = standard(0, 89);
        varSize109 = standard(0, 109);
        varSize119 = standard(0, 119);
        boldVarSize9 = standard(1, 9);
        boldVarSize10 = standard(1, 10);
        boldVarSize11 = standard(1, 11);
        boldVarSize12 = standard(1, 12);
        boldVarSize13 = standard(1, 13);
        boldVarSize14 = standard(1, 14);
        boldVarSize15 = standard(1, 15);
        boldVarSize16 = standard(1, 16);
        boldVarSize17 = standard(1, 17);
        boldVarSize18 = standard(1, 18);
        boldVarSize28 = standard(1, 28);
        boldVarSize33 = standard(1, 33);
        boldVarSize89 = standard(1, 89);
        boldVarSize109 = standard(1, 109);
        boldVarSize119 = standard(1, 119);
        // The height percentage is always 100 for these presets; only the width is narrowed.
        varSize7Narrow80 = varFontScaled(0, 7, 80, 100);
        varSize7Narrow70 = varFontScaled(0, 7, 70, 100);
        varSize7Narrow60 = varFontScaled(0, 7, 60, 100);
        varSize9Narrow86 = varFontScaled(0, 9, 86, 100);
        varSize9Narrow80 = varFontScaled(0, 9, 80, 100);
        varSize9Narrow75 = varFontScaled(0, 9, 75, 100);
        boldVarSize9Narrow86 = varFontScaled(1, 9, 86, 100);
        boldVarSize9Narrow80 = varFontScaled(1, 9, 80, 100);
        boldVarSize9Narrow75 = varFontScaled(1, 9, 75, 100);
        fixSize9 = alternate(0, 9);
        fixSize10 = alternate(0, 10);
        fixSize11 = alternate(0, 11);
        fixBoldSize9 = alternate(1, 9);
        fixBoldSize10 = alternate(1, 10);
        fixBoldSize11 = alternate(1, 11);
        fixSize9Narrow86 = fixFontScaled(0, 9, 86, 100);
        fixSize9Narrow80 = fixFontScaled(0, 9, 80, 100);
        fixSize9Narrow75 = fixFontScaled(0, 9, 75, 100);
        fixBoldSize9Narrow86 = fixFontScaled(1, 9, 86, 100);
        fixBoldSize9Narrow80 = fixFontScaled(1, 9, 80, 100);
        fixBoldSize9Narrow75 = fixFontScaled(1, 9, 75, 100);
    }
    
    /**
     * Registers itself as it is built, so a FontStyle can only exist once it is in both maps.
     * Callers must already hold the write lock, or be in the static block.
     */
    private FontStyle(final String name, final Font font) {
        this.name = name;
        this.font = font;
        // Integer arithmetic truncates. Size 9 gives 9 * 14 / 10 = 126 / 10 = 12, and size 7 gives
        // 98 / 10 = 9.
        this.lineHeight = font.getSize() * 14 / 10;
        Arrays.fill(this.charWidths, -1.0f);
        // A duplicate key, or a Font equal to one already registered, fails with AssertionError.
        // By this point the set has already replaced the earlier entry in the name map.
        if (fontsByName.put(name, this) != null) {
            throw new AssertionError();
        }
        if (fontsByFont.put(font, this) != null) {
            throw new AssertionError();
        }
    }
    
    /**
     * Off Linux this is always Arial. On Linux it tries the installed Liberation Sans, then the
     * font file, and falls back to Arial if neither gives that family.
     */
    private static Font loadDefaultFont() {
        if (!Diagnostics.isLinux) {
            return new Font("Arial", 0, 1);
        }
        final String family = "Liberation Sans";
        final Font loaded = new Font(family, 0, 1);
        // When a family is not installed, the Font constructor substitutes another one, so
        // comparing the resolved font name is what shows whether Liberation Sans is really
        // available.
        if (family.equals(loaded.getFontName())) {
            return loaded;
        }
        try {
            final File f = new File("/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf");
            if (f.exists()) {
                final Font resourceFont = Font.createFont(0, f);
                if (family.equals(resourceFont.getFontName())) {
                    return resourceFont;
                }
            }
        }
        catch (Exception e) {}
        return new Font("Arial", 0, 1);
    }
    
    /**
     * Only styles 0 and 1 have a resource. Any exception in the block, including the
     * IllegalArgumentException for other styles or a failed read, is caught by the outer handler.
     */
    private static Font loadFontResource(final int style) {
        try {
            String resName;
            if (style == 0) {
                resName = "DejaVuMono.ttf";
            }
            else {
                if (style != 1) {
                    throw new IllegalArgumentException();
                }
                resName = "DejaVuMonoBold.ttf";
            }
            // The resource path is absolute on the classpath. The stream is closed in the finally
            // block, and a close failure is attached as suppressed when the read has already
            // failed.
            final InputStream is = FontStyle.class.getResourceAsStream("/man/img/" + resName);
            Throwable t = null;
            try {
                return Font.createFont(0, is);
            }
            catch (Throwable t2) {
                t = t2;
                throw t2;
            }
            finally {
                if (is != null) {
                    if (t != null) {
                        try {
                            is.close();
                        }
                        catch (Throwable t3) {
                            t.addSuppressed(t3);
                        }
                    }
                    else {
                        is.close();
                    }
                }
            }
        }
        catch (Exception e) {
            // The fallback keeps the requested style, at size 1 like the loaded fonts.
            return new Font("Monospaced", style, 1);
        }
    }
    
    public String getName() {
        return this.name;
    }
    
    public Font getFont() {
        return this.font;
    }
    
    /**
     * Unscaled proportional font for the given style and size. Repeated calls return the same
     * registered set.
     */
    public static FontStyle standard(final int style, final int size) {
        return varFontScaled(style, size, 100, 100);
    }
    
    private static FontStyle varFontScaled(final int style, final int size, final int widthPercent, final int heightPercent) {
        return getOrCreate(FontStyle.defaultFont, "var", style, size, widthPercent, heightPercent);
    }
    
    /**
     * Unscaled monospaced font. Style 0 uses the regular base font, style 1 the bold base font,
     * and any other style throws IllegalArgumentException.
     */
    public static FontStyle alternate(final int style, final int size) {
        return fixFontScaled(style, size, 100, 100);
    }
    
    private static FontStyle fixFontScaled(final int style, final int size, final int widthPercent, final int heightPercent) {
        Font baseFont;
        if (style == 0) {
            baseFont = FontStyle.fixedFont;
        }
        else {
            if (style != 1) {
                throw new IllegalArgumentException();
            }
            baseFont = FontStyle.fixedBoldFont;
        }
        return getOrCreate(baseFont, "fix", style, size, widthPercent, heightPercent);
    }
    
    /**
     * Returns the set registered for an existing Font, or registers it under a key built as
     * "pdf:<style>s<size>". Because the constructor rejects duplicate names, a later Font with the
     * same style and size is registered under that key with a numbered suffix.
     */
    public static FontStyle forFont(final Font f) {
        readLock.lock();
        FontStyle result;
        try {
            result = (FontStyle)fontsByFont.get(f);
        }
        finally {
            readLock.unlock();
        }
        if (result != null) {
            return result;
        }
        // The key carries only style and size, so Fonts that differ in family or transform collide
        // and rely on the suffix loop below.
        final StringBuilder sb = new StringBuilder(40);
        sb.append("pdf:");
        sb.append(f.getStyle());
        sb.append('s');
        sb.append(f.getSize());
        final String key = sb.toString();
        // Looked up again under the write lock, because another thread may have registered the
        // same Font since the read lock was released.
        writeLock.lock();
        try {
            result = (FontStyle)fontsByFont.get(f);
            if (result == null) {
                String name = key;
                for (int i = 2; fontsByName.containsKey(name); ++i) {
                    name = key + "#" + i;
                }
                result = new FontStyle(name, f);
            }
            return result;
        }
        finally {
            writeLock.unlock();
        }
    }
    
    /**
     * Double-checked registration. The Font is derived outside any lock, so two threads racing on
     * one key may both derive it, but only the first to take the write lock registers it and both
     * return that set.
     */
    private static FontStyle getOrCreate(final Font baseFont, final String keyPrefix, final int style, final int size, final int widthPercent, final int heightPercent) {
        final StringBuilder sb = new StringBuilder(40);
        sb.append(keyPrefix);
        sb.append(':');
        sb.append(style);
        sb.append('s');
        sb.append(size);
        // The scale suffix appears only when scaling is used. For example style 1, size 9 at 80 by
        // 100 gives "var:1s9x80y100", while standard(1, 9) gives "var:1s9".
        if (widthPercent != 100 || heightPercent != 100) {
            sb.append('x');
            sb.append(widthPercent);
            sb.append('y');
            sb.append(heightPercent);
        }
        final String key = sb.toString();
        readLock.lock();
        FontStyle result;
        try {
            result = (FontStyle)fontsByName.get(key);
        }
        finally {
            readLock.unlock();
        }
        if (result != null) {
            return result;
        }
        // Percentages become factors here, so 86 becomes 0.86.
        final Font derived = deriveScaled(baseFont, style, size, widthPercent / 100.0, heightPercent / 100.0);
        writeLock.lock();
        try {
            // This re-check is what prevents two sets for one key, since the constructor would
            // throw on the duplicate.
            result = (FontStyle)fontsByName.get(key);
            if (result == null) {
                result = new FontStyle(key, derived);
            }
            return result;
        }
        finally {
            writeLock.unlock();
        }
    }
    
    /**
     * The base font is always first derived at plain style. Scaling is then applied only when a
     * factor differs from 1 by more than 0.0001.
     */
    private static Font deriveScaled(final Font baseFont, final int style, final int size, final double scaleX, final double scaleY) {
        final Font sized = baseFont.deriveFont(0, (float)size);
        Font result = sized;
        if (Math.abs(scaleX - 1.0) > 1.0E-4 || Math.abs(scaleY - 1.0) > 1.0E-4) {
            result = sized.deriveFont(AffineTransform.getScaleInstance(scaleX, scaleY));
        }
        // Con otro estilo se corrige la escala horizontal para conservar el ancho de la variante normal
        if (style != 0) {
            final String narrowText = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
            // Both widths are measured on a long run of the same letter. widthBase is the styled
            // font's width and widthScaled is the plain font's width at the same scale.
            final double widthBase = sized.deriveFont(style, AffineTransform.getScaleInstance(scaleX, scaleY)).getStringBounds(narrowText, FontStyle.renderContext).getWidth();
            final double widthScaled = result.getStringBounds(narrowText, FontStyle.renderContext).getWidth();
            // The width ratio shrinks or widens the styled font to the plain font's width. For
            // example, a plain width of 1000 and a bold width of 1100 give an x factor of scaleX *
            // 1000 / 1100, about 0.909 * scaleX.
            result = sized.deriveFont(style, AffineTransform.getScaleInstance(scaleX * widthScaled / widthBase, scaleY));
        }
        return result;
    }
    
    /**
     * Exact lookup by the key the set was registered under. Unknown names throw
     * IllegalArgumentException instead of returning null.
     */
    public static FontStyle forName(final String name) {
        readLock.lock();
        FontStyle result;
        try {
            result = (FontStyle)fontsByName.get(name);
        }
        finally {
            readLock.unlock();
        }
        if (result == null) {
            throw new IllegalArgumentException("Tipo de letra no registrado: " + name);
        }
        return result;
    }
    
    /**
     * Sums the per-character widths, so kerning and ligatures are not taken into account.
     */
    public float stringWidth(final String s) {
        if (s == null || s.length() == 0) {
            return 0.0f;
        }
        // The sum starts at 1.0, so any non-empty string measures one unit more than its
        // characters. For "ab" it is 1 + w(a) + w(b).
        float acc = 1.0f;
        for (int n = s.length(), i = 0; i < n; ++i) {
            acc += this.charWidth(s.charAt(i));
        }
        return acc;
    }
    
    public float charWidth(final char c) {
        // Characters at or above 256 are measured on every call and never cached.
        final boolean cacheable = c < this.charWidths.length;
        float w;
        // Unsynchronised cache: concurrent callers may measure the same character twice, but they
        // write the same value.
        if (cacheable && (w = this.charWidths[c]) >= 0.0f) {
            return w;
        }
        final String str = Character.toString(c);
        w = (float)this.font.getStringBounds(str, FontStyle.renderContext).getWidth();
        if (cacheable) {
            this.charWidths[c] = w;
        }
        return w;
    }
    
    /**
     * Same as wrapText() with an empty prefix.
     */
    public LinkedList wrapLines(final int maxWidth, final String text) {
        return this.wrapText(maxWidth, "", text);
    }
    
    /**
     * Returns the lines as strings, each starting with the prefix. The prefix width counts against
     * each line, the text is broken at spaces when possible, and explicit newlines always end a
     * line.
     */
    public LinkedList wrapText(final int maxWidth, final String prefix, String text) {
        final LinkedList lines = new LinkedList();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        // An 8-unit margin is reserved, so lines are filled only to maxWidth - 8.
        final int maxLineWidth = maxWidth - 8;
        int pos = 0;
        int n = text.length();
        // Tabs and carriage returns are only rewritten when present. Each carriage return is
        // dropped, and each tab pads with spaces up to the next multiple of 4 after the last
        // newline.
        if (text.indexOf(9) != -1 || text.indexOf(13) != -1) {
            final StringBuilder sb = new StringBuilder();
            int lineStart = 0;
            for (int i = 0; i < n; ++i) {
                final char c = text.charAt(i);
                if (c == '\t') {
                    // col is the column within the current line modulo 4, and 4 - col spaces are
                    // added. At column 5, col is 1, so three spaces bring it to column 8.
                    final int col = (sb.length() - lineStart) % 4;
                    for (int s = col; s < 4; ++s) {
                        sb.append(' ');
                    }
                }
                else if (c != '\r') {
                    sb.append(c);
                    if (c == '\n') {
                        lineStart = sb.length();
                    }
                }
            }
            text = sb.toString();
            n = text.length();
        }
        // lineStart is the index of the first character of the pending line, and lineWidth is the
        // prefix width plus the widths accepted so far.
        int lineStart = pos;
        final double prefixWidth = this.stringWidth(prefix);
        double lineWidth = prefixWidth;
        int lastSpace = 0;
        for (pos = 0; pos < n; ++pos) {
            if (text.charAt(pos) == '\n') {
                lines.add(prefix + text.substring(lineStart, pos));
                lineStart = pos + 1;
                lineWidth = prefixWidth;
            }
            else {
                final char c = text.charAt(pos);
                if (c == ' ') {
                    lastSpace = pos;
                }
                final double cw = this.charWidth(c);
                if (lineWidth + cw <= maxLineWidth || pos == lineStart) {
                    // A character wider than the whole line still takes a line of its own.
                    lineWidth += cw;
                }
                else if (lastSpace > lineStart) {
                    lines.add(prefix + text.substring(lineStart, lastSpace));
                    lineWidth = prefixWidth;
                    // Skips the run of spaces after the break, so the next line starts at the next
                    // non-space character. That character is then re-read because the loop
                    // increments pos.
                    for (pos = lastSpace; pos < n && text.charAt(pos) == ' '; ++pos) {}
                    lineStart = pos;
                    --pos;
                }
                else {
                    // No space to break at, so the line ends just before the overflowing
                    // character, and that character starts the next line.
                    lines.add(prefix + text.substring(lineStart, pos));
                    lineWidth = prefixWidth;
                    lineStart = pos;
                    --pos;
                }
            }
        }
        // Adds whatever text follows the last break or newline. A text ending in a newline adds
        // nothing more here.
        if (lineStart < n) {
            lines.add(prefix + text.substring(lineStart));
        }
        // Drops leading and trailing lines that are blank after trimming, including their prefix.
        // A text of only spaces or newlines therefore returns an empty list.
        while (!lines.isEmpty() && ((String)lines.getFirst()).trim().length() == 0) {
            lines.removeFirst();
        }
        while (!lines.isEmpty() && ((String)lines.getLast()).trim().length() == 0) {
            lines.removeLast();
        }
        return lines;
    }
    
    /**
     * Integer halving truncates, so a line height of 9 gives 4.
     */
    public int getHalfLineHeight() {
        return this.lineHeight / 2;
    }
    
    public int getLineHeight() {
        return this.lineHeight;
    }
    
    /**
     * Lays out the string in the Graphics2D's current font, but measured with this class's shared
     * context rather than the Graphics2D's own.
     */
    public static GlyphVector createGlyphVector(final Graphics2D mg, final String content) {
        return mg.getFont().createGlyphVector(FontStyle.renderContext, content);
    }
    
    /**
     * Compares family names case-insensitively against the two fixed base fonts. If those fell
     * back to Monospaced, any Font named Monospaced matches.
     */
    public static boolean isAlternate(final Font f) {
        return f.getName().equalsIgnoreCase(FontStyle.fixedFont.getName()) || f.getName().equalsIgnoreCase(FontStyle.fixedBoldFont.getName());
    }
    
    public static FontRenderContext renderContext() {
        return FontStyle.renderContext;
    }

    /**
     * Ascent and descent are each rounded from the metrics of a sample string with a capital and a
     * descender. Their sum in getTextHeight() can therefore differ from the unrounded total.
     */
    public int getAscent() {
        return Math.round(this.font.getLineMetrics("Xg", FontStyle.renderContext).getAscent());
    }

    public int getDescent() {
        return Math.round(this.font.getLineMetrics("Xg", FontStyle.renderContext).getDescent());
    }

    /** Alto del texto (ascendente más descendente), sin el interlineado. */
    public int getTextHeight() {
        return getAscent() + getDescent();
    }

    // Estilos de los listados, sobre los tipos predefinidos (declarados tras el bloque estático)
    public static final FontStyle BODY = varSize9, body = varSize9, DEFAULT = varSize9, PLAIN = varSize9, NORMAL = varSize9, normal = varSize9, REGULAR = varSize9, regular = varSize9, TEXT = varSize9, text = varSize9, textFont = varSize9, textStyle = varSize9, VALUE = varSize9, valueFont = varSize9, ITEM = varSize9, DETAIL = varSize9, detail = varSize9, ROW = varSize9, TABLE = varSize9, TABLE_ROWS = varSize9, tableFont = varSize9, listing = varSize9, standard = varSize9, BASE = varSize9, baseFont = varSize9, LABEL = varSize9, CODE = varSize9, ACCOUNT = varSize9, ID_COLUMN = varSize9, INDEX = varSize9, PARAGRAPH = varSize9, LETTER = varSize9, REFERENCE = varSize9, N = varSize9, M = varSize9, R = varSize9, X = varSize9, NOTICE = varSize9, SELECTION = varSize9, SIGNATURE = varSize9, GROUP = varSize9, VAT_TABLE = varSize9, BALANCE_TABLE = varSize9, FOOTER_TEXT = varSize9, CHECK = varSize9, BODY_MEDIUM = varSize9;
    public static final FontStyle SMALL = varSize7, small = varSize7, NOTE = varSize7, note = varSize7, REMARK = varSize7, FOOTER = varSize7, BODY_SMALL = varSize7, NUMBER_SMALL = varSize7, copy = varSize7;
    public static final FontStyle NORMAL_NARROW = varSize9Narrow86, NORMAL_CONDENSED = varSize9Narrow86, TABLE_COMPACT = varSize9Narrow86, COMPACT = varSize9Narrow86;
    public static final FontStyle NORMAL_NARROWER = varSize9Narrow80, NORMAL_CONDENSED_1 = varSize9Narrow80;
    public static final FontStyle NORMAL_CONDENSED_2 = varSize9Narrow75;
    public static final FontStyle BOLD_NARROW = boldVarSize9Narrow86;
    public static final FontStyle BOLD_NARROWER = boldVarSize9Narrow80;
    public static final FontStyle SMALL_NARROW = varSize7Narrow80, SMALL_CONDENSED = varSize7Narrow80, NOTE_COMPACT = varSize7Narrow80;
    public static final FontStyle SMALL_NARROWER = varSize7Narrow70, SMALL_CONDENSED_1 = varSize7Narrow70;
    public static final FontStyle SMALL_CONDENSED_2 = varSize7Narrow60;
    public static final FontStyle BOLD = boldVarSize9, bold = boldVarSize9, HEADER = boldVarSize9, header = boldVarSize9, HEADING = boldVarSize9, heading = boldVarSize9, TOTAL = boldVarSize9, total = boldVarSize9, TOTAL_LABEL = boldVarSize9, TOTAL_SPLIT = boldVarSize9, GROUP_TITLE = boldVarSize9, ACCOUNT_TITLE = boldVarSize9, SUMMARY = boldVarSize9, SECTION = boldVarSize9, SUBTITLE = boldVarSize9;
    public static final FontStyle TITLE = boldVarSize12, title = boldVarSize12;
    public static final FontStyle BODY_LARGE = varSize11, large = varSize11;
}
