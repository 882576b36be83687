/*
 * Builds a numeric y axis from the range a subclass supplies and paints it with ticks, labels and
 * dotted grid lines before the subclass draws its own content. layout must run first: it rounds
 * min and max out to whole steps and derives the span, pixel scale and label margin, and paint
 * draws nothing while span is null. Subclasses position data with toPixel vertically and with
 * slotPosition or drawLabel across count evenly spaced slots.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;

/**
 * Base class for charts with a numeric y axis. Grid lines are drawn in light gray.
 */
public abstract class Axis extends Block implements Externalizable {
   private static final FontStyle metrics = FontStyle.DEFAULT;
   private DecimalFormatter labelFormat = new DecimalFormatter(10, 0);
   /**
    * layout rounds min and max outward to multiples of step; span stays null until then.
    */
   private BigDecimal min, max, span;
   private int count, labelWidth;
   private long step;
   private double scale;
   private Stroke gridStroke =
      new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 1 }, 0);

   protected abstract BigDecimal getMin();

   protected abstract BigDecimal getMax();

   protected abstract void drawGrid(Graphics2D g, int i);

   protected abstract void drawContent(Graphics2D g);

   public Axis() {
   }

   public Axis(int count) {
      this.count = count;
   }

   public Axis(int count, int x, int y, int width, int height) {
      super(x, y, width, height);
      this.count = count;
   }

   public void setCount(int count) {
      this.count = count;
   }

   /**
    * The span is computed again after computeStep widens min and max, so the scale and margin
    * cover the rounded range.
    */
   protected void layout() {
      computeRange();
      computeSpan();
      computeStep();
      computeSpan();
      computeScale();
      computeMargin();
   }

   private void computeRange() {
      min = getMin();
      max = getMax();
   }

   /**
    * The span always includes zero: max 50 and min -20 give 70, two positive values give max, and
    * a max that is not positive gives -min.
    */
   private void computeSpan() {
      if(max.signum() > 0) {
         span = max;
         if(min.signum() < 0) {
            span = span.subtract(min);
         }
      } else {
         span = min.negate();
      }
   }

   /**
    * For a span of 1234 the power of ten is 100, 1234 / 8 truncates to 100, more than ten steps
    * would fit so it doubles to 200, and max becomes (6 + 1) * 200 = 1400; steps of 2 to 4 become
    * 5 and steps of 6 to 9 become 10.
    */
   private void computeStep() {
      long axisLength = (long) span.doubleValue();
      long logStep = (long) Math.log10(axisLength / 10);
      int step = 1;
      for(int i = 0; i < logStep; i++) {
         step = step * 10;
      }
      this.step = (axisLength / 8 / step) * step;
      if(this.step == 0) {
         this.step = 1;
      }
      if(this.step > 1 && this.step < 5) {
         this.step = 5;
      } else if(this.step > 5 && this.step < 10) {
         this.step = 10;
      }
      // round the step down to its leading digit
      long stepLog = (long) Math.log10(this.step);
      if(stepLog > 0) {
         step = 1;
         for(int i = 0; i < stepLog; i++) {
            step = step * 10;
         }
         this.step = (this.step / step) * step;
      }
      if(axisLength / this.step > 10) {
         this.step *= 2;
      }
      // One full step is always added, so a max that is already a multiple still grows, and min
      // -33 with step 5 becomes -35.
      if(max.signum() > 0) {
         max = BigDecimal.valueOf(((long) max.doubleValue() / this.step + 1) * this.step);
      }
      if(min.signum() < 0) {
         min = BigDecimal.valueOf(((long) min.doubleValue() / this.step - 1) * this.step);
      }
   }

   /**
    * One line height stays free above the top tick and one below the bottom tick; a zero span uses
    * scale 1.
    */
   private void computeScale() {
      if(span.signum() == 0) {
         scale = 1;
      } else {
         scale = (getBounds().height - (metrics.getLineHeight() * 2)) / span.doubleValue();
      }
   }

   /**
    * Skipped when a width is already set, by setLabelWidth or from a stream.
    */
   private void computeMargin() {
      if(labelWidth == 0) {
         labelWidth =
            4
               + (int) Math.max(
                  metrics.stringWidth(labelFormat.format(min)),
                  metrics.stringWidth(labelFormat.format(max)));
      }
   }

   public int getLabelWidth() {
      return labelWidth;
   }

   public void setLabelWidth(int labelWidth) {
      this.labelWidth = labelWidth;
   }

   /**
    * Slot i lies after i + 1 of count + 1 equal parts of the width right of the margin: width 300,
    * margin 40 and count 2 give 128 and 215.
    */
   protected int slotPosition(int i) {
      int width = getBounds().width - labelWidth;
      return labelWidth + 2 + (width + (width * i)) / (count + 1);
   }

   protected int toPixel(BigDecimal value) {
      return toPixel(value.doubleValue());
   }

   /**
    * With max 1400, scale 0.2 and line height 12, the value 400 lands at 12 + 200 = 212; with no
    * positive max, zero sits one line height from the top.
    */
   protected int toPixel(double value) {
      if(max.signum() > 0) {
         return metrics.getLineHeight() + (int) ((max.doubleValue() - value) * scale);
      }
      return metrics.getLineHeight() - (int) (value * scale);
   }

   @Override
   public final void paint(Orientation orientation, Graphics2D g) {
      if(this.span != null) {
         if(orientation.isScreen()) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         }
         g.setFont(metrics.getFont());
         g.setColor(Color.black);
         drawAxis(g);
         drawContent(g);
      }
   }

   private void drawAxis(Graphics2D g) {
      Rectangle bounds = getBounds();
      int y = toPixel(min);
      g.setColor(Color.black);
      g.drawLine(labelWidth, y, bounds.width, y);
      g.drawLine(labelWidth, y, labelWidth, 0);
      drawTick(g, BigDecimal.ZERO);
      BigDecimal value;
      if(max.signum() > 0) {
         long i = 0;
         do {
            value = BigDecimal.valueOf(i += step);
            drawTick(g, value);
         } while(value.compareTo(max) < 0);
      }
      if(min.signum() < 0) {
         long i = 0;
         do {
            value = BigDecimal.valueOf(i -= step);
            drawTick(g, value);
         } while(value.compareTo(min) > 0);
      }
      for(int i = 0; i < count; i++) {
         drawGrid(g, i);
      }
   }

   /**
    * The label is right-aligned 4 pixels left of the axis and lowered by half the ascent to centre
    * it on the tick; the min row gets no grid line because the axis line is drawn there.
    */
   private void drawTick(Graphics2D g, BigDecimal value) {
      String label = labelFormat.format(value);
      int labelWidth = (int) metrics.stringWidth(label) + 4;
      int x2 = metrics.getAscent() / 2;
      int y = toPixel(value);
      Stroke originalStroke = g.getStroke();
      if(value.compareTo(min) != 0) {
         g.setStroke(gridStroke);
         g.setColor(Color.lightGray);
         g.drawLine(this.labelWidth, y, getBounds().width, y);
      }
      g.setStroke(originalStroke);
      g.setColor(Color.black);
      g.drawString(label, this.labelWidth - labelWidth, y + x2);
      g.drawLine(this.labelWidth - 2, y, this.labelWidth + 2, y);
   }

   protected void drawLabel(Graphics2D g, int i, String number) {
      int x = slotPosition(i);
      int y = toPixel(min);
      Stroke originalStroke = g.getStroke();
      g.setStroke(gridStroke);
      g.setColor(Color.lightGray);
      g.drawLine(x, y, x, 0);
      g.setStroke(originalStroke);
      g.setColor(Color.black);
      g.drawLine(x, y - 2, x, y + 2);
      g.drawString(
         number,
         x - ((int) (metrics.stringWidth(number) / 2)),
         y + 5 + metrics.getAscent());
   }

   public boolean hasLayout() {
      return span != null;
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      super.writeExternal(out);
      out.writeInt(labelWidth);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      this.labelWidth = in.readInt();
   }
}
