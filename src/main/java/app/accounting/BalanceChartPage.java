/*
 * Builds a single page with a twelve-month bar chart across the top, a monthly table on the left,
 * quarter and semester tables on the right, and quarter and semester bar charts below them. The
 * constructor reads the year, the previous-year flag and both colours, builds the two panels and
 * lets the report fill months and balances through computeMonthly. pageAt adds the pieces in a
 * fixed order, because each step places itself from the row height or last line left by the step
 * before.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

class BalanceChartPage extends PageSource {
    private int year;
    private boolean withPrevious;

	private String subtitle;
	private TextBlock titleLabel;
	private TableLayout leftPanel, rightPanel;
	private Color currentColor, previousColor;
	private int[] currentMonths = new int[13];
	private BigDecimal[] currentValues = new BigDecimal[13],
					previousValues = new BigDecimal[13];

	final AbstractBalanceReport report;
	
	BalanceChartPage(AbstractBalanceReport report, final Rectangle rectangle, final Connection connection,
			final DataRow params) throws SQLException {
		super(rectangle);		
		this.report = report;
		year = params.getIntByName("ANYO");
		withPrevious = params.getBooleanByName("ANTERIOR");
		subtitle = report.getCaption(params);
		currentColor = new Color(params.getIntByName("COLORSAL"));
		previousColor = new Color(params.getIntByName("COLORANT"));
		
		titleLabel = new TextBlock(getSize(),FontStyle.normal,HAlign.CENTER);
		Dimension size = getSize();
		int halfWidth = size.width/2; 
		leftPanel = buildPanel(0,halfWidth,size.height,-2,-1);
		rightPanel = buildPanel(halfWidth,halfWidth,size.height,-1,-2);
		report.computeMonthly(connection,params,currentMonths,currentValues,previousValues);
	}
	
	/**
	 * Fits PERIODO, the optional ANTERIOR and SALDO first, then lays TOTAL, TSALDO, TITULO and
	 * TANTERIOR over the measured bounds of those columns so that headings and totals line up with
	 * them. TITULO runs from PERIODO's left edge to SALDO's right edge, r2.x-r1.x+r2.width.
	 */
	private TableLayout buildPanel(int x, int width, int height, int top, int bottom) {
		DecimalFormatter formatter = new DecimalFormatter(11,2);
		TableLayout result = new TableLayout(x, 0, width, height, FontStyle.normal);
		result.addSpacer(top);
		result.addColumn("PERIODO", new TextFormatter("SeptiembreW"));
		result.addNewColumnBlock();
		if (withPrevious) {
			result.addColumn("ANTERIOR", formatter);
			result.addNewColumnBlock();
		}
		result.addColumn("SALDO", formatter); 
		result.addSpacer(bottom);
		result.fitWidth();
		Rectangle r1 = result.getBounds("PERIODO");
		Rectangle r2 = result.getBounds("SALDO");
		result.addColumn("TOTAL", r1.x, r1.width, HAlign.RIGHT);
		result.addColumn("TSALDO", r2.x, r2.width, HAlign.RIGHT);
		result.addColumn("TITULO", r1.x, r2.x-r1.x+r2.width, HAlign.CENTER);
		if (withPrevious) {
			Rectangle r3 = result.getBounds("ANTERIOR");
			result.addColumn("TANTERIOR", r3.x, r3.width, HAlign.RIGHT);
		}
		result.addColumnOfWidth("CUENTA",-1,HAlign.CENTER);
		result.fitWidth();
		return result;
	}

	/**
	 * The right panel is added once and then receives the quarters followed by the semesters; the
	 * semester pass also prints the year total and the colour key.
	 */
	private void addPanels(final InsetBox insets) {
		fillLeftPanel(insets);
		insets.addChild(rightPanel);
		// Trimestres
		fillPeriodPanel(insets,"Trimestre",3,false);
		// Semestres
		fillPeriodPanel(insets,"Semestre",6,true);
	}

	private void addTitle(final InsetBox insets) {
		if (subtitle != null) {
			insets.addChild(titleLabel);
			titleLabel.setText((Object) subtitle);
		}
	}

	/**
	 * The header row shows 'Mes' with the year, and year-1 over the previous column when that
	 * column is shown; after it comes one underlined row per month.
	 */
	private void fillLeftPanel(final InsetBox insets) {
		insets.addChild(leftPanel);
		TableLayout panel = leftPanel;
		panel.updateLayout();
		panel.updateLayout();
		BigDecimal total = DecimalConstants.zero;
		BigDecimal prevTotal = DecimalConstants.zero;
		if (withPrevious) panel.setValue("TANTERIOR",year-1);
		panel.setValue("PERIODO","Mes");
		panel.setValue("TSALDO", year);
		panel.addRuleAcross("PERIODO","SALDO");
		for (int i = 1; i < 13; i++) {
			if (withPrevious) {
				panel.setValue("ANTERIOR",previousValues[i]);
				prevTotal = prevTotal.add(previousValues[i]);
			}
			total = total.add(currentValues[i]);
			panel.setValue("PERIODO",XDate.getMes(currentMonths[i]));
			panel.setValue("SALDO", currentValues[i]);
			panel.updateAndUnderline("PERIODO","SALDO");
		}
		panel.updateLayout();
		panel.updateLayout();
	}

	/**
	 * Draws colour swatches 6 units tall at the SALDO column and, when shown, the ANTERIOR column
	 * of the right panel, adding the panel's x so they land in page coordinates.
	 */
	private void drawBarLines(InsetBox insets) {
		TableLayout panel = rightPanel;
		int lineY = panel.getColumnCount("PERIODO")
			+(FontStyle.normal.getLineHeight()-FontStyle.normal.getAscent())/2;
		panel.updateLayout();
		Rectangle r2 = panel.getBounds("SALDO");
		int leftX = r2.x + panel.getBounds().x;
		BorderedRectangle rect = new BorderedRectangle(
			leftX,lineY,r2.width,6,currentColor,Color.black);
		rect.setStrokeWidth(0.5f);
		insets.addChild(rect);
		if (withPrevious) {
			Rectangle r1 = panel.getBounds("ANTERIOR");
			leftX = r1.x + panel.getBounds().x;
			BorderedRectangle rect1 = new BorderedRectangle(
				leftX,lineY,r1.width,6,previousColor,Color.black);
			rect1.setStrokeWidth(0.5f);
			insets.addChild(rect1);
		}
	}

	/**
	 * Writes 12/period rows, each summing period months. With period 3 the loop visits i = 1, 4,
	 * 7, 10, labelled 1/3+1=1, 4/3+1=2, 3 and 4; with period 6 it visits 1 and 7, labelled 1 and
	 * 2.
	 */
	private void fillPeriodPanel(
		InsetBox insets, String title, int period, boolean rightPart) {

		TableLayout panel = rightPanel;
		panel.updateLayout();
		panel.updateLayout();
		if (withPrevious) panel.setValue("TANTERIOR",year-1);
		panel.setValue("PERIODO",title);
		panel.setValue("TSALDO", year);
		panel.addRuleAcross("PERIODO","SALDO");
		for (int i = 1; i < 13; i += period) {
			if (withPrevious)
				panel.setValue("ANTERIOR",AbstractBalanceReport.sumRange(previousValues, i, period));
			panel.setValue("PERIODO",i/period+1);
			panel.setValue("SALDO",AbstractBalanceReport.sumRange(currentValues, i, period));
			panel.updateAndUnderline("PERIODO","SALDO");
		}
		// Only the semester call, which comes last, adds the twelve-month totals under 'Total:'
		// and draws the colour swatches.
		if (rightPart) {
			panel.updateLayout();
			panel.setValue("TOTAL", "Total:");
			panel.setValue("SALDO",AbstractBalanceReport.sumRange(currentValues, 1, 12));
			if (withPrevious)
				panel.setValue("ANTERIOR",AbstractBalanceReport.sumRange(previousValues, 1, 12));
			panel.updateLayout();
			drawBarLines(insets);
		}
	}

	private void drawMonthlyChart(InsetBox insets) {
		Rectangle bounds = getBounds();
		// Adds one more line of top margin when a subtitle is printed; the chart is 14 lines tall
		// and inset 100 units on each side.
		int y0 = subtitle == null ? 2 : 3;
		int topY = y0*FontStyle.normal.getLineHeight();
		int height = 14*FontStyle.normal.getLineHeight();
		int x0 = bounds.x + 100;
		BigDecimal[] prevValues = withPrevious ? previousValues : null;
		insets.addChild(new MonthlyBarChart(x0, topY,
			bounds.width-200, height, currentMonths,
			currentColor, currentValues, previousColor, prevValues));
		// Both panels take the chart's bottom edge as their row height before addPanels fills
		// them.
		leftPanel.setRowHeight(topY+height);
		rightPanel.setRowHeight(topY+height);
	}

	private void addCharts(final InsetBox insets) {
		Rectangle bounds = getBounds();
		int x = bounds.x;
		int pgWidth = bounds.width;
		// The lower charts start one line below the left panel's last line, and the right panel's
		// row height is set to that same y.
		int topY = leftPanel.getMaxLineY();
		rightPanel.setRowHeight(topY);
		topY += FontStyle.normal.getLineHeight();
		// With a width of 800, the quarter chart spans x+60 to x+370 and the semester chart x+430
		// to x+740, leaving 60 on each outer side.
		addChart(insets, x+60, topY, pgWidth/2-90, 3, "Evolución trimestral");
		addChart(insets, x+pgWidth/2+30, topY, pgWidth/2-90, 6, "Evolución semestral");
	}

	private void addChart(
		final InsetBox insets, final int px, final int py,
		final int width, final int period, final String caption) {
		FontStyle font = FontStyle.normal;
		int lineHeight = font.getLineHeight();
		int height2 = 14*lineHeight;
		BigDecimal[] prevValues = withPrevious ? previousValues : null;
		final PeriodBarChart chart = new PeriodBarChart(px, py+lineHeight, width, height2,
			period, currentColor, currentValues, previousColor, prevValues);
		insets.addChild(chart);
		// The caption is centred over the plotting area to the right of the chart's axis labels,
		// half a line above py, while the chart itself starts a line below py.
		int captionLeft = chart.getLabelWidth();
		TextBlock tb = new TextBlock(
			px+captionLeft, py-lineHeight/2, width-captionLeft, lineHeight, font, HAlign.CENTER);
		tb.setText((Object) caption);
		insets.addChild(tb);
	}

	@Override
	public InsetBox pageAt(final int page) {
		// Only page 1 exists; any other page number returns null.
		if (page != 1) return null;
		final InsetBox insets = newPage();
		addTitle(insets);
		drawMonthlyChart(insets);
		addPanels(insets);
		addCharts(insets);
		return insets;
	}
	
}
