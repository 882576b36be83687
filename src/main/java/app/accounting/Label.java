/*
 * Draws a string inside its bounds, optionally on a filled rectangle with a border, as filled
 * glyphs or as an outline. All constructors end in the nine-argument one, which pads the text with
 * a space on each side when a fill or border is given. paint picks a horizontal position or
 * squeezes an overlong text into the width, places the baseline by the vertical alignment, and
 * picks a drawing call by the output target. Serialization packs both alignments into one byte and
 * each colour into an int where 0 stands for none.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This component draws a string, optionally on a filled background with a border.
 */
public class Label extends Block implements Externalizable {
   private String text;
   /**
    * Serialized by name and restored through FontStyle.forName.
    */
   private FontStyle fontSet;
   private HAlign hAlign = HAlign.CENTER;
   private VerticalAlign vAlign = VerticalAlign.CENTER;
   private Color fillColor, textColor, borderColor;
   private boolean outlined; // text is drawn as an outline
   private final float strokeWidth = 0.60F; // stroke for background and border

   public Label() {
   }

   public Label(String text, FontStyle fontSet) {
      this(0, 0, 0, 0, text, fontSet);
   }

   public Label(String text, FontStyle fontSet, Color fillColor) {
      this(0, 0, 0, 0, text, fontSet, fillColor);
   }

   public Label(String text, FontStyle fontSet, Color fillColor, Color textColor, Color borderColor) {
      this(0, 0, 0, 0, text, fontSet, fillColor, textColor, borderColor);
   }

   public Label(Rectangle bounds, String text, FontStyle fontSet) {
      this(bounds.x, bounds.y, bounds.width, bounds.height, text, fontSet);
   }

   public Label(int x, int y, int width, int height, String text, FontStyle fontSet) {
      this(x, y, width, height, text, fontSet, null);
   }

   public Label(
      int x,
      int y,
      int width,
      int height,
      String text,
      FontStyle fontSet,
      Color fillColor) {
      this(x, y, width, height, text, fontSet, fillColor, Color.black);
   }

   public Label(
      Rectangle bounds,
      String text,
      FontStyle fontSet,
      Color fillColor,
      Color textColor) {
      this(
         bounds.x,
         bounds.y,
         bounds.width,
         bounds.height,
         text,
         fontSet,
         fillColor,
         textColor);
   }

   public Label(
      int x,
      int y,
      int width,
      int height,
      String text,
      FontStyle fontSet,
      Color fillColor,
      Color textColor) {
      this(x, y, width, height, text, fontSet, fillColor, textColor, null);
   }

   public Label(
      Rectangle bounds,
      String text,
      FontStyle fontSet,
      Color fillColor,
      Color textColor,
      Color borderColor) {
      this(
         bounds.x,
         bounds.y,
         bounds.width,
         bounds.height,
         text,
         fontSet,
         fillColor,
         textColor,
         borderColor);
   }

   public Label(
      int x,
      int y,
      int width,
      int height,
      String text,
      FontStyle fontSet,
      Color fillColor,
      Color textColor,
      Color borderColor) {
      super(x, y, width, height);
      this.text = text;
      this.fontSet = fontSet;
      // The padding becomes part of the measured width and of the serialized text.
      if(fillColor != null || borderColor != null) {
         this.text = " " + this.text + " ";
         this.fillColor = fillColor;
         this.borderColor = borderColor;
      }
      this.textColor = textColor;
   }

   public final void setAlignment(HAlign hAlign, VerticalAlign vAlign) {
      setHAlign(hAlign);
      setVAlign(vAlign);
   }

   public final void setHAlign(HAlign hAlign) {
      assert hAlign != null;
      this.hAlign = hAlign;
   }

   public final void setVAlign(VerticalAlign vAlign) {
      assert vAlign != null;
      this.vAlign = vAlign;
   }

   public final void setOutlined(boolean outlined) {
      this.outlined = outlined;
   }

   @Override
   public final void paint(Orientation orientation, Graphics2D g) {
      float textX = 0, diffX = 0, textY, diffY = 0;
      Rectangle bounds = getBounds();
      g.setStroke(new BasicStroke(strokeWidth));
      if(fillColor != null) {
         g.setColor(fillColor);
         g.fillRect(0, 0, bounds.width, bounds.height);
         // Without a border the edge is stroked in the fill colour, since drawRect covers one
         // pixel more in each direction than fillRect.
         if(borderColor == null) {
            g.drawRect(0, 0, bounds.width, bounds.height);
         }
      }
      if(borderColor != null) {
         // Only a border that differs from the fill moves aligned text one pixel inward; diffX
         // applies to LEFT and RIGHT, diffY to TOP and BOTTOM.
         if(!borderColor.equals(fillColor)) {
            diffX = diffY = 1;
         }
         g.setColor(borderColor);
         g.drawRect(0, 0, bounds.width, bounds.height);
      }
      Font font = fontSet.getFont();
      float textWidth = this.fontSet.stringWidth(text);
      // Too wide a text is squeezed horizontally instead of aligned and starts at x 0: a width of
      // 80 for a text of 100 scales the font by 0.8, on top of any transform the font already has.
      if(bounds.width < textWidth) {
         AffineTransform transform =
            AffineTransform.getScaleInstance(bounds.width / textWidth, 1);
         if(font.isTransformed()) {
            transform.concatenate(font.getTransform());
         }
         font = font.deriveFont(transform);
      } else {
         switch(hAlign) {
            case LEFT : {
               textX = diffX;
               break;
            }
            case CENTER : {
               // A width of 100 and a text of 60 start the text at 20.
               textX = (bounds.width - textWidth) / 2;
               break;
            }
            case RIGHT : {
               textX = bounds.width - textWidth - diffX;
               break;
            }
            default : {
               throw new AssertionError();
            }
         }
      }
      // textY is the baseline: CENTER puts it at (height + ascent) / 2, so height 30 and ascent 10
      // give 20, centring the ascent; BOTTOM keeps two thirds of an ascent below it.
      switch(vAlign) {
         case TOP : {
            textY = diffY + (fontSet.getLineHeight() + fontSet.getAscent()) / 2.0F;
            break;
         }
         case CENTER : {
            textY = (bounds.height + fontSet.getAscent()) / 2.0F;
            break;
         }
         case BOTTOM : {
            textY = bounds.height - fontSet.getAscent() * 2.0F / 3.0F - diffY;
            break;
         }
         default : {
            throw new AssertionError();
         }
      }
      // Padded text is never empty, so only a label without fill or border can skip drawing here.
      if(text.length() > 0) {
         g.setFont(font);
         g.setColor(textColor);
         if(outlined) {
            // Outlined text above size 50 gets a stroke of 3 instead of the thin stroke set above.
            if(font.getSize() > 50) {
               g.setStroke(new BasicStroke(3));
            }
            if(orientation.isScreen()) {
               g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            g.draw(FontStyle.createGlyphVector(g, text).getOutline(textX, textY));
         } else {
            // On screen the glyph vector is drawn, PDF output gets drawString, and any other
            // target draws black text as glyphs and other colours as filled glyph outlines.
            if(orientation.isScreen()) {
               g.drawGlyphVector(FontStyle.createGlyphVector(g, text), textX, textY);
            } else if(orientation.isPdf()) {
               g.drawString(text, textX, textY);
            } else {
               GlyphVector glyphVector = FontStyle.createGlyphVector(g, text);
               if(textColor.equals(Color.black)) {
                  g.drawGlyphVector(glyphVector, textX, textY);
               } else {
                  g.fill(glyphVector.getOutline(textX, textY));
               }
            }
         }
      }
   }

   @Override
   public final void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      out.writeUTF(text);
      out.writeUTF(fontSet.getName());
      // hAlign fills the low four bits and vAlign the bits above, so RIGHT with a vAlign ordinal
      // of 1 gives 2 | 16 = 18.
      out.writeByte(hAlign.ordinal() | (vAlign.ordinal() << 4));
      // 0 stands for a missing colour, so a colour whose ARGB value is 0 reads back as null.
      out.writeInt(fillColor == null ? 0 : fillColor.getRGB());
      out.writeInt(textColor == null ? 0 : textColor.getRGB());
      out.writeInt(borderColor == null ? 0 : borderColor.getRGB());
      out.writeBoolean(outlined);
   }

   @Override
   public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      text = in.readUTF();
      fontSet = FontStyle.forName(in.readUTF());
      byte b = in.readByte();
      hAlign = HAlign.copyValues()[b & 0x0F];
      vAlign = VerticalAlign.valuesArray()[b >> 4];
      int rgb;
      // Colours are rebuilt with their alpha; a stored 0 leaves the field unset.
      if((rgb = in.readInt()) != 0) {
         fillColor = new Color(rgb, true);
      }
      if((rgb = in.readInt()) != 0) {
         textColor = new Color(rgb, true);
      }
      if((rgb = in.readInt()) != 0) {
         borderColor = new Color(rgb, true);
      }
      outlined = in.readBoolean();
   }
}
