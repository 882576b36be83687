/*
 * Bar chart of twelve monthly balances on an axis with twelve slots, optionally paired with
 * previous-year bars in a second colour. When externalized, readExternal restores the fields in
 * the order writeExternal wrote them and then recomputes the layout, as the full constructor does.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;

class MonthlyBarChart extends Axis {
	private int[] months = new int[13];
	private BigDecimal[] values = new BigDecimal[13];
	private BigDecimal[] previousValues;
	private java.awt.Color color, previousColor;
	
	public MonthlyBarChart() { super(12); }
	
	public MonthlyBarChart(
		int x, int y, int width, int height,
		int[] months, Color color, BigDecimal[] values,
		Color previousColor, BigDecimal[] previousValues) {

		super(12, x, y, width, height);
		this.months = months;
		this.values = values;
		this.previousValues = previousValues;
		this.color = color;
		this.previousColor = previousColor;
		layout();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		for(int i = 1; i < 13; i++) out.writeInt(months[i]);
		// Values are stored as decimal strings, and only slots 1 to 12 are stored, so those slots
		// must be non-null.
		for (int i = 1; i < 13; i++) out.writeUTF(values[i].toString());
		out.writeInt(color.getRGB());
		// The flag tells readExternal whether previous values and their colour follow.
		out.writeBoolean(previousValues != null);
		if (previousValues != null) {
			for (int i = 1; i < 13; i++) out.writeUTF(previousValues[i].toString());
			out.writeInt(previousColor.getRGB());
		}
	}
	
	@Override
	public void readExternal(ObjectInput e) throws IOException, ClassNotFoundException {
		super.readExternal(e);
		for(int i = 1; i < 13; i++) months[i] = e.readInt();
		for (int i = 1; i < 13; i++) values[i] = new BigDecimal(e.readUTF());
		color = new java.awt.Color(e.readInt());
		if (e.readBoolean()) {
			previousValues = new BigDecimal[13];
			for (int i = 1; i < 13; i++) previousValues[i] = new BigDecimal(e.readUTF());
			previousColor = new java.awt.Color(e.readInt());
		}
		layout();
	}
	
	@Override
	protected BigDecimal getMin() {
		// Starting from zero keeps the zero baseline inside the axis range even when every balance
		// is positive; null entries are skipped.
		return minWith(minWith(DecimalConstants.zero, values), previousValues);
	}
	
	private BigDecimal minWith(BigDecimal min, BigDecimal[] values) {
		if (values != null) {
			for (BigDecimal value : values) {
				if (value == null) continue;
				if (min.compareTo(value) > 0) min = value;
			}
		}
		return min;
	}
	
	@Override
	protected BigDecimal getMax() {
		return maxWith(maxWith(DecimalConstants.zero, values), previousValues);
	}
	
	private BigDecimal maxWith(BigDecimal max, BigDecimal[] values) {
		if (values != null) {
			for (BigDecimal value : values) {
				if (value == null) continue;
				if (max.compareTo(value) < 0) max = value;
			}
		}
		return max;
	}

	@Override
	protected void drawContent(Graphics2D gr) {
		// Bar width is 20/55 of the slot spacing, so a spacing of 110 gives 40. A lone series
		// draws one 80-wide bar centred on the slot; with previous values, the previous bar sits
		// left of the slot centre and the current bar to its right.
		int periodWidth = 20*(slotPosition(1) - slotPosition(0))/55;
		gr.setStroke(new BasicStroke(0.5F));
		for (int i = 0; i < 12; i++) {
			int currentX = slotPosition(i);
			if (previousValues == null) {
				
				drawBar(gr, color, values[i+1],	currentX-periodWidth,2*periodWidth);
				continue;
			}
			drawBar(gr, previousColor, previousValues[i+1],	currentX-periodWidth,periodWidth);
			drawBar(gr, color, values[i+1], currentX, periodWidth);
		}
	}

	private void drawBar(Graphics2D gr, Color color, BigDecimal value, int x, int periodWidth) {
		// Each bar runs from the zero line to the value, so a negative balance lands on the other
		// side of that line, and min and abs keep the rectangle's height positive.
		int y0 = toPixel(0d);
		int y = toPixel(value);
		int pixelY = Math.min(y0, y);
		int pixelHeight = Math.abs(y0-y);
		gr.setColor(color);
		gr.fillRect(x,pixelY,periodWidth,pixelHeight);
		gr.setColor(Color.black);
		gr.drawRect(x,pixelY,periodWidth,pixelHeight);
	}

	@Override
	protected void drawGrid(Graphics2D gr, int i) {
		drawLabel(gr, i, Integer.toString(months[i+1]+1));
	}
}
