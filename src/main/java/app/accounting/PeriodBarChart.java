/*
 * Bar chart of balances summed over periods of periodLength months, with optional previous-year
 * bars beside them: 3 gives four quarter bars and 6 gives two semester bars. The minimum, the
 * maximum and the drawing all work on these sums through sumRange. Externalization stores the
 * twelve monthly values rather than the sums.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;

class PeriodBarChart extends Axis {
	private int periodLength;
	private BigDecimal[] values = new BigDecimal[13];
	private BigDecimal[] previousValues;
	private java.awt.Color color, previousColor;
	
	/**
	 * Used before readExternal, which sets the slot count from the stored period.
	 */
	public PeriodBarChart() { }
	
	public PeriodBarChart(
		int x, int y, int width, int height, int period,
		Color color, BigDecimal[] values,
		Color previousColor, BigDecimal[] previousValues) {

		// periodLength must divide 12, since the loops read up to index i+periodLength-1; a period
		// of 3 gives 4 slots.
		super(12/period, x, y, width, height);
		this.periodLength = period;
		this.values = values;
		this.previousValues = previousValues;
		this.color = color;
		this.previousColor = previousColor;
		layout();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(periodLength);
		for (int i = 1; i < 13; i++) out.writeUTF(values[i].toString());
		out.writeInt(color.getRGB());
		out.writeBoolean(previousValues != null);
		if (previousValues != null) {
			for (int i = 1; i < 13; i++) out.writeUTF(previousValues[i].toString());
			out.writeInt(previousColor.getRGB());
		}
	}
	
	@Override
	public void readExternal(ObjectInput e) throws IOException, ClassNotFoundException {
		super.readExternal(e);
		periodLength = e.readInt();
		// The slot count is derived again from the period just read, as 12/periodLength.
		setCount(12/periodLength);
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
		return minWith(minWith(DecimalConstants.zero, values), previousValues);
	}
	
	private BigDecimal minWith(BigDecimal min, BigDecimal[] values) {
		if (values != null) {
			// Compares per-period sums against a start of zero so the baseline stays in range;
			// with period 6 these are the sums of months 1 to 6 and 7 to 12.
			for (int i = 1; i < 13; i += periodLength) {
				BigDecimal value = AbstractBalanceReport.sumRange(values, i, periodLength);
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
			for (int i = 1; i < 13; i += periodLength) {
				BigDecimal value = AbstractBalanceReport.sumRange(values, i, periodLength);
				if (max.compareTo(value) < 0) max = value;
			}
		}
		return max;
	}

	@Override
	protected void drawContent(Graphics2D gr) {
		int periodWidth = 20*(slotPosition(1) - slotPosition(0))/55;
		gr.setStroke(new BasicStroke(0.5F));
		int periodCount = 12 / periodLength;
		// Slot i covers the months from i*periodLength+1 onwards, e.g. with period 3 slot 2 sums
		// months 7, 8 and 9.
		for (int i = 0; i < periodCount; i++) {
			int currentX = slotPosition(i);
			BigDecimal value = AbstractBalanceReport.sumRange(
				values, i*periodLength+1, periodLength);
			// Bar widths follow the same scheme as MonthlyBarChart: one double-width bar per slot,
			// or the previous and current bars side by side around the slot centre.
			if (previousValues == null) {
				drawBar(gr, color, value,
					currentX-periodWidth,2*periodWidth);
				continue;
			}
			BigDecimal antValue = AbstractBalanceReport.sumRange(
				previousValues, i*periodLength+1, periodLength);
			drawBar(gr, previousColor, antValue,	currentX-periodWidth,periodWidth);
			drawBar(gr, color, value, currentX, periodWidth);
		}
	}

	private void drawBar(Graphics2D gr, Color color, BigDecimal value, int x, int periodWidth) {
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
		// Periods are numbered from 1, matching the row labels of the period tables.
		drawLabel(gr, i, Integer.toString(i+1));
	}
}
