/*
 * Turns Graphics2D drawing calls into PDF content-stream operators, written as text into a
 * DeflaterOutputStream over an in-memory buffer. The public constructor opens a saved graphics
 * state with a y-axis flip, so callers draw with the origin at the top left and y growing
 * downward. Every translate, rotate, scale, shear and child creation opens another saved state,
 * counted in saveDepth, and dispose closes them all before the top-level instance hands the
 * compressed bytes to its page. Consecutive drawString calls share one open text object, which
 * path, shape and transform operations close first. Opacity states and images are named through
 * the document, which is held only weakly.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.DeflaterOutputStream;
import lib.util.Diagnostics;

/**
 * An implementation of java.awt.Graphics that generates PDF content. The
 * coordinate system is adjusted to match Java's coordinate system for
 * convenience.
 */
public class PdfGraphics extends Graphics2D
{
    /**
     * Size-10 plain and bold fonts of both families, used only by textTransform to compare bold
     * glyph widths with plain ones.
     */
    static private final Font plainFont = FontStyle.standard(Font.PLAIN, 10).getFont();
    static private final Font boldFont = FontStyle.standard(Font.BOLD, 10).getFont();
    static private final Font altPlainFont = FontStyle.alternate(Font.PLAIN, 10).getFont();
    static private final Font altBoldFont = FontStyle.alternate(Font.BOLD, 10).getFont();

    /**
     * Weak, so this object does not keep the document reachable; resources() reads it for
     * graphics-state and image names.
     */
    private WeakReference documentRef;
    /**
     * Receives the finished content in dispose; null in child instances, which share the parent's
     * stream and never close it.
     */
    private PdfPage sink;
    private PdfStreams writer;
    private ByteArrayOutputStream buffer;
    /**
     * Shared by all children of one top-level instance; set to null by dispose, which marks this
     * instance as finished.
     */
    private DeflaterOutputStream deflater;
    private final Consumer<PdfGraphics> finishListener;
    private int width;
    private int height;
    /**
     * Number of "q" operators written by this instance and not yet matched by "Q"; dispose writes
     * that many "Q".
     */
    private int saveDepth = 0;
    private Color color;
    private Color backgroundColor;
    private BasicStroke stroke = new BasicStroke(1);
    /**
     * Only ever narrowed by clipRect and never moved by translate or the other transforms.
     */
    private Rectangle clipRect;
    /**
     * True between a written "BT" and its "ET"; showText opens the object and endTextIfOpen closes
     * it.
     */
    private boolean inText = false;
    private Font font;
    
    /**
     * Creates a new instance of PdfGraphics.
     */
    public PdfGraphics(int width, int height, PdfDocument document,
                       PdfPage sink, PdfStreams writer,
                       Consumer<PdfGraphics> finishListener)
    {
        this.width = width;
        this.height = height;
        this.documentRef = new WeakReference(document);
        this.sink = sink;
        clipRect = new Rectangle(0, 0, width, height);
        this.writer = writer;
        buffer = new ByteArrayOutputStream();
        deflater = new DeflaterOutputStream(buffer);
        color = Color.black;
        backgroundColor = Color.white;
        this.finishListener = finishListener;
        font = plainFont;
        // Maps Java point (x, y) to PDF (x, height - y); with height 792, y = 0 lands at 792, the
        // top of the page.
        pushState("1 0 0 -1 0 " + height + " cm\n");
    }

    /**
     * Creates a new child PdfGraphics object.
     */
    private PdfGraphics(int x, int y, int width, int height, PdfGraphics parent)
    {
        this.width = width;
        this.height = height;
        this.documentRef = parent.documentRef;
        clipRect = new Rectangle(0, 0, width, height);
        // Commands from the child go into the parent's compressed stream at the point of writing,
        // so the child's "q" stays open until the child is disposed.
        deflater = parent.deflater;
        color = parent.color;
        backgroundColor = parent.backgroundColor;
        font = parent.font;
        finishListener = null;
        // Moves the origin to (x, y), then the rectangle below clips drawing to the child's area
        // in its own coordinates.
        pushState("1 0 0 1 " + x + " " + y + " cm\n");
        write("0 0 " + width + " " + height + " re W n\n");
    }

    /**
     * Pushes the graphics state.
     *
     * @param transform a coordinate transform to perform
     */
    private void pushState(String transform)
    {
        // Text must be closed first because PDF does not allow "q" inside a BT/ET text object.
        endTextIfOpen();
        write("q\n");
        saveDepth++;
        write(transform);
    }
    
    /**
     * Writes an "end of text" command if a text object is currently open.
     */
    private void endTextIfOpen()
    {
        if (inText) {
            inText = false;
            write("ET\n");
        }
    }
    
    /**
     * Produces PDF content.
     *
     * @param cmd a PDF command
     */
    private void write(String cmd)
    {
        PdfStreams.writeString(deflater, cmd);
    }

    /**
     * Produces a PDF numeric value, rounded to three decimal places.
     *
     * @param number a double value
     * @return the string representation of the rounded value
     */
    static private String formatNumber(double number)
    {
        int roundingFactor = 1000;
        // Keeps three decimals; 2.5 becomes 2500 and -1.25 becomes -1250.
        long rounded = Math.round(number * roundingFactor);
        StringBuilder buf = new StringBuilder();
        // Emit the sign separately so the digit handling below sees a non-negative value
        if (rounded < 0) {
            buf.append('-');
            rounded = -rounded;
        }
        // Adding 1000 keeps leading zeros of the fraction: 0.05 gives 50 and then 1050; the
        // leading 1 is later overwritten by the decimal point.
        int frac = (int) (rounded % roundingFactor) + roundingFactor;
        buf.append(rounded / roundingFactor);
        // A frac of exactly 1000 means a whole number, so 3.0 is written as "3 " with no point.
        if (frac != roundingFactor) {
            // Strips trailing zeros: 1500 becomes 15, and "2" plus "15" with index 1 turned into
            // '.' gives "2.5".
            while (frac % 10 == 0) {
                frac /= 10;
            }
            int index = buf.length();
            buf.append(frac);
            buf.setCharAt(index, '.');
        }
        // The trailing space lets callers join numbers directly, as in formatNumber(tx) +
        // formatNumber(ty) + "cm".
        buf.append(' ');
        return buf.toString();
    }
    
    public void dispose()
    {
        // A second dispose, or one after the stream was finished, does nothing.
        if (deflater == null) {
            return;
        }
        if (finishListener != null) {
            // The listener runs before the states are closed, so anything it draws through this
            // object still lands inside the open graphics state.
            finishListener.accept(this);
        }
        endTextIfOpen();
        while (saveDepth > 0) {
            write("Q\n");
            --saveDepth;
        }
        if (sink != null) {
            try {
                // Closing the deflater flushes the last compressed block into buffer; only then
                // are the bytes complete.
                deflater.close();
                sink.setContent(writer, buffer.toByteArray());
            } catch (IOException ioe) {
                throw Diagnostics.toRuntimeException(ioe);
            }
        }
        deflater = null;
    }

    public Graphics create()
    {
        // The child covers this instance's full area at the same origin.
        return create(0, 0, width, height);
    }
    
    public Graphics create(int x, int y, int width, int height)
    {
        // The child writes into the same stream, so an open text object must end before its "q".
        endTextIfOpen();
        return new PdfGraphics(x, y, width, height, this);
    }

    public void translate(int x, int y)
    {
        pushState("1 0 0 1 " + x + " " + y + " cm\n");
    }

    public void translate(double tx, double ty)
    {
        // No space before "cm" because formatNumber already ends each value with one.
        pushState("1 0 0 1 " + formatNumber(tx) + formatNumber(ty) + "cm\n");
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        // Equal colours write nothing; a change sets both the stroking ("RG") and filling ("rg")
        // colour, so lines and fills match.
        if (!this.color.equals(color)) {
            int oldAlpha = this.color.getAlpha();
            int newAlpha = color.getAlpha();
            this.color = color;
            String c = formatColor(color);
            write(c + "RG\n");
            write(c + "rg\n");
            // The opacity state is only switched when alpha differs from the previous colour, e.g.
            // going from alpha 255 to 128 writes a "gs" with key "0.502 ".
            if (oldAlpha != newAlpha) {
                applyAlpha(newAlpha);
            }
        }
    }

    /**
     * Modifies the opacity on subsequent drawing operations.
     *
     * @param alpha the new alpha value, between 0 and 255 inclusive
     */
    private void applyAlpha(int alpha)
    {
        // The document maps the formatted alpha, with its trailing space, to the name of a
        // graphics-state resource.
        write(resources().getGraphicsStateRef(formatComponent(alpha)) + " gs\n");
    }

    /**
     * Converts the given color to a PDF color command.
     *
     * @return a string with three color components
     */
    static private String formatColor(Color color)
    {
        return (formatComponent(color.getRed()) + formatComponent(color.getGreen())
                + formatComponent(color.getBlue()));
    }
    
    /**
     * Converts a single color component to its PDF representation.
     *
     * @param value a value between 0 and 255, inclusive
     * @return the formatted color value
     */
    static private String formatComponent(int value)
    {
        // The ends of the range skip the division; 51 gives 0.2 and is written "0.2 ".
        if (value == 0) {
            return "0 ";
        } else if (value == 255) {
            return "1 ";
        }
        return formatNumber(value / (double) 255);
    }
    
    public void setPaintMode()
    {
    }

    public void setXORMode(Color c1)
    {
        throw new UnsupportedOperationException();
    }

    public Font getFont()
    {
        return font;
    }

    public void setFont(Font font)
    {
        // Compared by reference. Ending the text object matters because "Tf" is only written when
        // showText opens a new one, so the new font takes effect in the next object.
        if (this.font != font) {
            endTextIfOpen();
            this.font = font;
        }
    }

    public FontMetrics getFontMetrics(Font font)
    {
        return new FontMetricsAdapter(font);
    }

    public boolean hitClip(int x, int y, int width, int height)
    {
        return true;
    }

    public Rectangle getClipBounds()
    {
        // Returns a copy so callers cannot change the stored clip.
        return new Rectangle(clipRect);
    }

    public void clipRect(int x, int y, int width, int height)
    {
        endTextIfOpen();
        // Clips only ever narrow: a clip of 0,0,100,100 intersected with 50,50,100,100 leaves
        // 50,50,50,50.
        clipRect = clipRect.intersection(new Rectangle(x, y, width, height));
        write(clipRect.x + " ");
        write(clipRect.y + " ");
        write(clipRect.width + " ");
        // "W n" installs the clip without painting; it holds until the enclosing "Q".
        write(clipRect.height + " re W n\n");
    }

    public void setClip(int x, int y, int width, int height)
    {
        throw new UnsupportedOperationException();
    }

    public Shape getClip()
    {
        throw new UnsupportedOperationException();
    }

    public void setClip(Shape clip)
    {
        throw new UnsupportedOperationException();
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
        throw new UnsupportedOperationException();
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        endTextIfOpen();
        write(x1 + " " + y1 + " m\n");
        write(x2 + " " + y2 + " l\n");
        // Strokes the open path without closing it.
        write("S\n");
    }

    public void fillRect(int x, int y, int width, int height)
    {
        endTextIfOpen();
        write(x + " " + y + " " + width + " " + height + " re f\n");
    }

    public void drawRect(int x, int y, int width, int height)
    {
        endTextIfOpen();
        // "s" closes the rectangle path and strokes it, unlike fillRect's "f".
        write(x + " " + y + " " + width + " " + height + " re s\n");
    }

    public void clearRect(int x, int y, int width, int height)
    {
        endTextIfOpen();
        // Only the fill colour is switched to the background and then restored; stroke colour and
        // opacity are left as they are.
        write(formatColor(backgroundColor) + "rg\n");
        write(x + " " + y + " " + width + " " + height + " re f\n");
        write(formatColor(color) + "rg\n");
    }

    public void drawRoundRect(int x, int y, int width, int height,
                              int arcWidth, int arcHeight)
    {
        endTextIfOpen();
        write(roundRectPath(x, y, width, height, arcWidth, arcHeight));
        write("s\n");
    }
    
    public void fillRoundRect(int x, int y, int width, int height,
                              int arcWidth, int arcHeight)
    {
        endTextIfOpen();
        write(roundRectPath(x, y, width, height, arcWidth, arcHeight));
        write("f\n");
    }
    
    /**
     * Draws each corner as a cubic curve whose two control points both sit on the corner itself,
     * with arcWidth and arcHeight as the inset from that corner. For x=0, y=0, width=100,
     * height=50 and arcs of 10, it starts at (90,0), curves to (100,10), runs to (100,40), curves
     * to (90,50), and so on around. The path is left open and is closed by the "s" or "f" that
     * follows.
     */
    private String roundRectPath(int x, int y, int width, int height,
                                 int arcWidth, int arcHeight)
    {
        String left0 = x + " ";
        String left1 = (x + arcWidth) + " ";
        String right0 = (x + width - arcWidth) + " ";
        String right1 = (x + width) + " ";
        String top0 = y + " ";
        String top1 = (y + arcHeight) + " ";
        String bottom0 = (y + height - arcHeight) + " ";
        String bottom1 = (y + height) + " ";
        StringBuilder buf = new StringBuilder();
        buf.append(right0 + top0 + " m\n");
        buf.append(right1 + top0 + right1 + top0 + right1 + top1 + " c\n");
        buf.append(right1 + bottom0 + " l\n");
        buf.append(right1 + bottom1 + right1 + bottom1 + right0 + bottom1 + " c\n");
        buf.append(left1 + bottom1 + " l\n");
        buf.append(left0 + bottom1 + left0 + bottom1 + left0 + bottom0 + " c\n");
        buf.append(left0 + top1 + " l\n");
        buf.append(left0 + top0 + left0 + top0 + left1 + top0 + " c\n");
        return buf.toString();
    }
    
    public void drawOval(int x, int y, int width, int height)
    {
        throw new UnsupportedOperationException();
    }
    
    public void fillOval(int x, int y, int width, int height)
    {
        throw new UnsupportedOperationException();
    }

    public void drawArc(int x, int y, int width, int height,
                        int startAngle, int arcAngle)
    {
        // An open arc is stroked as the curve alone.
        draw(new Arc2D.Float(x, y, width, height,
                             startAngle, arcAngle, Arc2D.OPEN));
    }

    public void fillArc(int x, int y, int width, int height,
                        int startAngle, int arcAngle)
    {
        // PIE adds the two radii, so the fill is a wedge reaching the centre.
        fill(new Arc2D.Float(x, y, width, height,
                             startAngle, arcAngle, Arc2D.PIE));
    }
    
    private void appendPolyPath(int[] xPoints, int[] yPoints, int nPoints)
    {
        endTextIfOpen();
        for (int i = 0; i < nPoints; i++) {
            // The first point starts the path and each later one adds a straight segment.
            String op = (i == 0) ? " m\n" : " l\n";
            write(xPoints[i] + " " + yPoints[i] + op);
        }
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
    {
        appendPolyPath(xPoints, yPoints, nPoints);
        // "S" leaves a polyline open, while drawPolygon's "s" closes it back to the first point.
        write("S\n");
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        appendPolyPath(xPoints, yPoints, nPoints);
        write("s\n");
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        appendPolyPath(xPoints, yPoints, nPoints);
        write("f\n");
    }

    public void drawString(String str, int x, int y)
    {
        showText(str, x + " ", y + " ");
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y)
    {
        throw new UnsupportedOperationException();
    }
    
    private void showText(String str, String sx, String sy)
    {
        // An empty string returns before a text object is opened, so nothing is written.
        if (str.length() == 0) {
            return;
        }
        if (!inText) {
            inText = true;
            write("BT\n");
            // The font and size are set once per text object and reused by later strings until
            // endTextIfOpen closes it.
            write(fontResourceName() + " " + font.getSize() + " Tf\n");
        }
        // Each call sets an absolute text matrix "a 0 0 d x y Tm". With an identity font transform
        // this is "1 0 0 -1 x y Tm"; the negated d cancels the page's y flip, so glyphs are
        // upright.
        AffineTransform transform = textTransform();
        write(formatNumber(transform.getScaleX()));
        write("0 0 ");
        write(formatNumber(-transform.getScaleY()));
        write(sx + sy + "Tm\n");
        try {
            write("(");
            for (int i = 0, n = str.length(); i < n; i++) {
                char ch = str.charAt(i);
                // Parentheses and backslash are escaped because they delimit and escape PDF
                // literal strings.
                if (ch == '(' || ch == ')' || ch == '\\') {
                    deflater.write('\\');
                    deflater.write(ch);
                } else if (ch == '\u20AC') {
                    // The euro sign is written as the single byte 0x80.
                    deflater.write(0x80);
                } else {
                    // Any other char is written as its low-order byte through
                    // OutputStream.write(int).
                    deflater.write(ch);
                }
            }
            write(") Tj\n");
        } catch (IOException ioe) {
            throw Diagnostics.toRuntimeException(ioe);
        }
    }

    /**
     * Returns true if the current font belongs to the alternate font family.
     */
    private boolean usesAltFont()
    {
        return FontStyle.isAlternate(font);
    }

    /**
     * Returns the current font resource name.
     *
     * @return the name of a resource in the page font resource dictionary
     */
    private String fontResourceName()
    {
        // Yields one of /F1, /F1B, /F2, /F2B, which must exist in the page's font resources.
        String name = (usesAltFont() ? "/F2" : "/F1");
        if (font.isBold()) {
            name += "B";
        }
        return name;
    }


    /**
     * A transform used for writing glyphs: the font's own transform, and for
     * bold fonts an additional horizontal scale that matches the bold font
     * width to the plain font width.
     *
     * @return the current text transform
     */
    private AffineTransform textTransform()
    {
        // Font.getTransform returns a copy, so the scaling below does not change the font.
        AffineTransform xform = font.getTransform();
        if (font.isBold()) {
            Font plain, bold;
            if (usesAltFont()) {
                plain = altPlainFont;
                bold = altBoldFont;
            } else {
                plain = plainFont;
                bold = boldFont;
            }
            // Shrinks or widens bold glyphs so they are as wide as plain ones; plain and bold X
            // scales of 0.9 and 1.0 give a factor of 0.9.
            double scaleFactor = (plain.getTransform().getScaleX()
                                  / bold.getTransform().getScaleX());
            xform.scale(scaleFactor, 1);
        }
        return xform;
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer)
    {
        int width = img.getWidth(observer);
        int height = img.getHeight(observer);
        endTextIfOpen();
        // Wrapped in its own q/Q, which leaves saveDepth unchanged and restores the previous
        // opacity afterwards.
        write("q\n");
        if (color.getAlpha() != 255) {
            // A translucent drawing colour would otherwise also fade the image, so full opacity is
            // set inside the local state.
            applyAlpha(255);
        }
        // Images fill the unit square; this matrix sends its top row (v = 1) to y and its bottom
        // row to y + height, so the image shows upright after the page flip. For a 20x10 image at
        // (5,5): "20 0 0 -10 5 15 cm".
        write(width + " 0 0 " + -height + " " + x + " " + (y + height) + " cm\n");
        write(resources().getImageRef(img, observer) + " Do\n");
        write("Q\n");
        return true;
    }    
    
    public boolean drawImage(Image img, int x, int y,
                             int width, int height,
                             ImageObserver observer)
    {
        throw new UnsupportedOperationException();
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor,
                             ImageObserver observer)
    {
        throw new UnsupportedOperationException();
    }
    
    public boolean drawImage(Image img, int x, int y,
                             int width, int height,
                             Color bgcolor,
                             ImageObserver observer)
    {
        throw new UnsupportedOperationException();
    }

    public boolean drawImage(Image img,
                             int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2,
                             ImageObserver observer)
    {
        throw new UnsupportedOperationException();
    }
    
    public boolean drawImage(Image img,
                             int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2,
                             Color bgcolor,
                             ImageObserver observer)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Writes the given shape as a PDF path.
     *
     * @param shape a Java shape
     */
    private void appendPath(Shape shape)
    {
        float[] coords = new float[6];
        // No transform is passed, so coordinates stay in user space and the "cm" operators already
        // written place them.
        PathIterator iter = shape.getPathIterator(null);
        while (!iter.isDone()) {
            switch (iter.currentSegment(coords)) {
            case PathIterator.SEG_MOVETO:
                write(coords[0] + " " + coords[1] + " m\n");
                break;

            case PathIterator.SEG_LINETO:
                write(coords[0] + " " + coords[1] + " l\n");
                break;

            case PathIterator.SEG_QUADTO:
                // Written as a cubic with both control points at the quadratic's single control
                // point.
                write(coords[0] + " " + coords[1] + " " + coords[0] + " " + coords[1]);
                write(" " + coords[2] + " " + coords[3] + " c\n");
                break;

            case PathIterator.SEG_CUBICTO:
                write(coords[0] + " " + coords[1] + " " + coords[2] + " " + coords[3]);
                write(" " + coords[4] + " " + coords[5] + " c\n");
                break;

            case PathIterator.SEG_CLOSE:
                // "h" closes the subpath back to its start.
                write("h\n");
                break;
            }
            iter.next();
        }
    }
    
    public void draw(Shape shape)
    {
        endTextIfOpen();
        appendPath(shape);
        write("S\n");
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver observer)
    {
        throw new UnsupportedOperationException();
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
    {
        throw new UnsupportedOperationException();
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform)
    {
        throw new UnsupportedOperationException();
    }

    public void drawRenderableImage(RenderableImage image, AffineTransform xform)
    {
        throw new UnsupportedOperationException();
    }

    public void drawString(String str, float x, float y)
    {
        showText(str, formatNumber(x), formatNumber(y));
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y)
    {
        throw new UnsupportedOperationException();
    }

    public void drawGlyphVector(GlyphVector gv, float x, float y)
    {
        throw new UnsupportedOperationException();
    }   

    public void fill(Shape shape)
    {
        endTextIfOpen();
        appendPath(shape);
        write("f\n");
    }

    public boolean hit(Rectangle r, Shape s, boolean onStroke)
    {
        throw new UnsupportedOperationException();
    }

    public GraphicsConfiguration getDeviceConfiguration()
    {
        // Reports the local screen's configuration, which in a headless environment throws
        // HeadlessException.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        return gd.getDefaultConfiguration();
    }

    public void setComposite(Composite composite)
    {
        throw new UnsupportedOperationException();
    }

    public void setPaint(Paint paint)
    {
        throw new UnsupportedOperationException();
    }

    public void setStroke(Stroke stroke)
    {
        // Only BasicStroke is accepted; any other Stroke fails the cast. The original stroke's
        // settings are not diffed, so all five state operators are always written.
        this.stroke = (BasicStroke) stroke;
        // Java's cap constants map onto PDF line cap styles 0, 1 and 2.
        switch (this.stroke.getEndCap()) {
        case BasicStroke.CAP_BUTT:
            write("0 J\n");
            break;

        case BasicStroke.CAP_ROUND:
            write("1 J\n");
            break;

        case BasicStroke.CAP_SQUARE:
            write("2 J\n");
            break;

        default:
            throw new IllegalArgumentException();
        }

        // Java's join constants map onto PDF line join styles 0, 1 and 2.
        switch (this.stroke.getLineJoin()) {
        case BasicStroke.JOIN_MITER:
            write("0 j\n");
            break;

        case BasicStroke.JOIN_ROUND:
            write("1 j\n");
            break;

        case BasicStroke.JOIN_BEVEL:
            write("2 j\n");
            break;

        default:
            throw new IllegalArgumentException();
        }

        write(formatNumber(this.stroke.getLineWidth()) + "w\n");
        write(formatNumber(this.stroke.getMiterLimit()) + "M\n");

        StringBuilder buf = new StringBuilder();
        buf.append("[");
        float[] dashArray = this.stroke.getDashArray();
        // The last dash value is trimmed so the array closes neatly: {3, 2} with phase 0 gives "[3
        // 2] 0 d". A null array gives "[] 0 d", a solid line.
        if (dashArray != null) {
            int lastIndex = dashArray.length - 1;
            for (int i = 0; i < lastIndex; i++) {
                buf.append(formatNumber(dashArray[i]));
            }
            buf.append(formatNumber(dashArray[lastIndex]).trim());
        }
        buf.append("] ");
        write(buf + formatNumber(this.stroke.getDashPhase()) + "d\n");
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
    {
        throw new UnsupportedOperationException();
    }

    public Object getRenderingHint(RenderingHints.Key hintKey)
    {
        // Callers that ask about antialiasing are told it is off; any other key throws.
        if (hintKey == RenderingHints.KEY_ANTIALIASING) {
            return RenderingHints.VALUE_ANTIALIAS_OFF;
        }
        throw new UnsupportedOperationException();
    }

    public void setRenderingHints(Map hints)
    {
        throw new UnsupportedOperationException();
    }

    public void addRenderingHints(Map hints)
    {
        throw new UnsupportedOperationException();
    }

    public RenderingHints getRenderingHints()
    {
        throw new UnsupportedOperationException();
    }

    public void rotate(double theta)
    {
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);
        // Theta is in radians. For pi/2, formatNumber rounds the tiny cosine to 0, giving "0 1 -1
        // 0 0 0 cm".
        pushState(formatNumber(cos) + formatNumber(sin)
                  + formatNumber(-sin) + formatNumber(cos)
                  + "0 0 cm\n");
    }

    public void rotate(double theta, double x, double y)
    {
        // Rotates about (x, y) by moving there, rotating and moving back; this opens three saved
        // states, all closed at dispose.
        translate(x, y);
        rotate(theta);
        translate(-x, -y);
    }

    public void scale(double sx, double sy)
    {
        // Scales along both axes about the current origin.
        pushState(formatNumber(sx) + "0 0 " + formatNumber(sy) + "0 0 cm\n");
    }

    public void shear(double shx, double shy)
    {
        // PDF's a b c d order, so shy is b and shx is c, which is how AffineTransform's shear
        // matrix is laid out.
        pushState("1 " + formatNumber(shy) + formatNumber(shx) + "1 0 0 cm\n");
    }

    public void transform(AffineTransform xform)
    {
        throw new UnsupportedOperationException();
    }

    public void setTransform(AffineTransform xform)
    {
        throw new UnsupportedOperationException();
    }

    public AffineTransform getTransform()
    {
        throw new UnsupportedOperationException();
    }

    public Paint getPaint()
    {
        throw new UnsupportedOperationException();
    }

    public Composite getComposite()
    {
        throw new UnsupportedOperationException();
    }  

    public void setBackground(Color color)
    {
        // Only stored; clearRect reads it, and nothing is written to the stream here.
        this.backgroundColor = color;
    }
    
    public Color getBackground()
    {
        return backgroundColor;
    }
    
    public Stroke getStroke()
    {
        // The initial BasicStroke(1) matches PDF's default line width of 1, so no operator was
        // needed for it.
        return stroke;
    }
    
    public void clip(Shape s)
    {
        throw new UnsupportedOperationException();
    }
    
    public FontRenderContext getFontRenderContext()
    {
        return FontStyle.renderContext();
    }
    
    /**
     * Returns information about the objects referenced by the PDF content
     * generated by this instance.
     */
    private PdfDocument resources()
    {
        // Cast to PdfDocument from the raw WeakReference, which also supplies the names for images
        // and opacity states.
        return (PdfDocument) documentRef.get();
    }
}
