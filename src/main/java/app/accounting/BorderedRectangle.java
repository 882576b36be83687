/*
 * Paints a rectangle block with an optional fill, an optional outline and optionally rounded
 * corners, and stores its look after the superclass state when externalized. The shorter
 * constructors chain down to the eight-argument one, so both arc sizes default to 0, which means
 * square corners. A null colour skips that part when painting, and it is written to the stream as
 * 0. readExternal must read the fields in the same order that writeExternal writes them.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BorderedRectangle extends Block implements Externalizable {
    private Color fillColor;
    private Color strokeColor;
    /**
     * Outline width in user-space units. paint uses it only when a stroke colour is set, and
     * setStrokeWidth can change it.
     */
    private float strokeWidth = 0.6F;
    private int arcWidth = 0;
    private int arcHeight = 0;

    public BorderedRectangle() {
    }

    public BorderedRectangle(Rectangle bounds, Color fill, Color stroke) {
        this(bounds.x, bounds.y, bounds.width, bounds.height, fill, stroke);
    }

    public BorderedRectangle(int x, int y, int width, int height, Color fill, Color stroke) {
        this(x, y, width, height, fill, stroke, 0, 0);
    }

    public BorderedRectangle(int x, int y, int width, int height, Color fill, Color stroke, int arcWidth, int arcHeight) {
        super(x, y, width, height);
        this.fillColor = fill;
        this.strokeColor = stroke;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    @Override
    public void paint(Orientation o, Graphics2D g) {
        // Antialiasing is switched on only for screen output, and only when at least one arc size
        // is nonzero, because square edges need no smoothing.
        if (o.isScreen()) {
            if (this.arcWidth != 0 || this.arcHeight != 0) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
        }

        if (this.strokeColor == null) {
            g.setStroke(new BasicStroke(0.0F));
        }

        // Only the width and height of the bounds are used. Drawing starts at 0,0, so the block's
        // x and y play no part in this method.
        Rectangle bounds = this.getBounds();
        if (this.fillColor != null) {
            g.setColor(this.fillColor);
            // The rounded path is taken when either arc is nonzero. For example, arcWidth 0 with
            // arcHeight 8 still calls fillRoundRect.
            if (this.arcWidth == 0 && this.arcHeight == 0) {
                g.fillRect(0, 0, bounds.width, bounds.height);
            } else {
                g.fillRoundRect(0, 0, bounds.width, bounds.height, this.arcWidth, this.arcHeight);
            }
        }

        if (this.strokeColor != null) {
            g.setColor(this.strokeColor);
            g.setStroke(new BasicStroke(this.strokeWidth));
            if (this.arcWidth == 0 && this.arcHeight == 0) {
                // Under the Graphics contract, drawRect covers width + 1 by height + 1 pixels, so
                // the outline reaches one pixel past the filled area.
                g.drawRect(0, 0, bounds.width, bounds.height);
            } else {
                g.drawRoundRect(0, 0, bounds.width, bounds.height, this.arcWidth, this.arcHeight);
            }
        }

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // A null colour is written as 0. A colour whose ARGB value is 0 is also written as 0, so
        // it reads back as no colour.
        int fillColorRGB = this.fillColor == null ? 0 : this.fillColor.getRGB();
        int strokeColorRGB = this.strokeColor == null ? 0 : this.strokeColor.getRGB();
        out.writeInt(fillColorRGB);
        out.writeInt(strokeColorRGB);
        out.writeFloat(this.strokeWidth);
        // The arcs are stored as shorts, so any value outside -32768..32767 is truncated on the
        // wire.
        out.writeShort(this.arcWidth);
        out.writeShort(this.arcHeight);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The reads must follow the write order: superclass state, fill, stroke, stroke width, arc
        // width, arc height.
        super.readExternal(in);
        int fillColorRGB = in.readInt();
        int strokeColorRGB = in.readInt();
        if (fillColorRGB != 0) {
            // Passing true keeps the alpha byte that getRGB wrote, so translucent colours come
            // back intact.
            this.fillColor = new Color(fillColorRGB, true);
        }

        if (strokeColorRGB != 0) {
            this.strokeColor = new Color(strokeColorRGB, true);
        }

        this.strokeWidth = in.readFloat();
        this.arcWidth = in.readShort();
        this.arcHeight = in.readShort();
    }
}
