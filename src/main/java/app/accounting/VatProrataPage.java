/*
 * Lays out one printed page at a time of VAT register rows split into deductible and
 * non-deductible base and VAT, each with a prorata figure from ProrataReport.computeProrata. The
 * constructor builds a template TableLayout and obtains the query; each pageAt call copies the
 * template, adds rows while space remains, and puts in a subtotal row whenever SERIE changes. On
 * each flush the serie sums roll into report totals; rows with one side at zero also feed the 100%
 * and 0% totals. When the query runs out, the last serie is flushed and the totals block is
 * written. Cursor and accumulators persist across calls, so each pageAt continues where the
 * previous one stopped.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;

/** Report subpage, show a page of registry entries split into deductible
 *  and non-deductible amounts, with a % Prorrata column.
 */

class VatProrataPage extends PageSource {
    /**
     * Positioned on the next row to print; pageAt advances it only after that row has been added.
     */
    private SQLQuery query;
    private TableLayout table;
    private XDate startDate;
    private XDate endDate;
    /**
     * Null before the first row and after each flush, which flushSerie takes as nothing pending.
     */
    private String currentSerie;
      /** Accumulated amounts for the current serie. */
    private BigDecimal
	serieDeductibleBase = DecimalConstants.ZERO,
	serieNonDeductibleBase = DecimalConstants.ZERO,
	serieDeductibleVat = DecimalConstants.ZERO,
	serieNonDeductibleVat = DecimalConstants.ZERO;
      /** Accumulated amounts for report. */
    private BigDecimal
	totalDeductibleBase = DecimalConstants.ZERO,
	totalNonDeductibleBase = DecimalConstants.ZERO,
	totalDeductibleVat = DecimalConstants.ZERO,
	totalNonDeductibleVat = DecimalConstants.ZERO;
      /** Total of fully deductible base & vat. */
    private BigDecimal fullRateBase = DecimalConstants.ZERO, fullRateVat = DecimalConstants.ZERO;
      /** Total of zero deductible base & vat. */
    private BigDecimal zeroRateBase = DecimalConstants.ZERO, zeroRateVat = DecimalConstants.ZERO;

    /** Create a new page source. */

    VatProrataPage(ProrataReport owner, Rectangle bounds,
		   Connection connection, DataRow params)
	throws SQLException {
	super(bounds);
	this.owner = owner;
	startDate = params.getDate("FECHAINI");
	endDate = params.getDate("FECHAFIN");
	// buildTable puts startDate and endDate in the header text, so both are read first.
	buildTable();
	query = owner.buildQuery(connection, params);
    }

    private void buildTable() {
	DecimalFormatter f = new DecimalFormatter(10, 2);
	
	table = new TableLayout(getSize(), FontStyle.BODY);
	table.addColumn("TIPO", FontStyle.TITLE, -1, HAlign.CENTER);
	table.fitWidth();
	table.addSpacer(-1);
	table.addPair("SERIE", "Serie", "XX");
	table.addNewColumnBlock();
	table.addText("NUMERO", "Número", new IntegerFormatter(6));
	table.addNewColumnBlock();
	table.addNewColumnBlock();
	table.addText("FECHAREG", "Fecha", new DateFormatter());
	table.addNewColumnBlock();
	table.addText("TOTALBASE", "Total", f);
	table.addNewColumnBlock();
	table.addText("BDEDUCIBLE", "Deducible", f);
	table.addNewColumnBlock();
	table.addText("BNODEDUCIBLE", "No deducible", f);
	table.addNewColumnBlock();
	table.addText("IDEDUCIBLE", "Deducible", f);
	table.addNewColumnBlock();
	table.addText("INODEDUCIBLE", "No deducible", f);
	table.addNewColumnBlock();
	table.addText("PRORRATA", "% Prorrata", new DecimalFormatter(5, 2));
	table.addSpacer(-1);

	// Names taken before the header-only columns BASE, IVA, TEXTO and TOTAL exist, and handed to
	// layoutGroupDefault at the end.
	ArrayList infoColumns = table.getColumnNames();

	table.fitWidth();
	// BASE spans TOTALBASE to BNODEDUCIBLE and IVA spans the two VAT columns, giving group
	// headings over the amount columns.
	Rectangle bounds = table.getSpanBounds("TOTALBASE", "BNODEDUCIBLE");
	table.addColumn("BASE", bounds.x, bounds.width, HAlign.CENTER);
	bounds = table.getSpanBounds("IDEDUCIBLE", "INODEDUCIBLE");
	table.addColumn("IVA", bounds.x, bounds.width, HAlign.CENTER);
	bounds = table.getSpanBounds("SERIE", "PRORRATA");
	table.addColumn("TEXTO", FontStyle.SUBTITLE, bounds.x, bounds.width);
	bounds = table.getBounds("FECHAREG");
	// TOTAL runs from x=0 to the right edge of FECHAREG, right aligned, so subtotal labels end
	// just before the amount columns.
	table.addColumn("TOTAL", 0, bounds.x + bounds.width, HAlign.RIGHT);
	table.setText("TEXTO", "Desde  " + startDate.getDMY() + "  ");
	table.setText("TEXTO", "Hasta  " + endDate.getDMY());
	table.updateLayout();
	table.updateLayout();
	table.addRuleAcross("SERIE", "PRORRATA");
	table.setValue("BASE", "Base");
	table.addUnderline("BASE", "BASE");
	table.setValue("IVA", "IVA");
	table.addUnderline("IVA", "IVA");
	table.updateLayout();
	table.layoutGroupDefault(infoColumns);
    }

    /** Write accumulated content for the current serie. */

    private boolean flushSerie(TableLayout body) {
	// No pending serie returns true; with no height left it returns false, keeping the serie sums
	// so a later page can retry.
	if (currentSerie == null)
	    return true;
	if (body.getAvailableHeight() < 1)
	    return false;
	// E.g. deductible 600 and non-deductible 400 give 1000, and computeProrata receives (1000,
	// 600).
	BigDecimal totalBase = serieDeductibleBase.add(serieNonDeductibleBase);
	body.setValue("TOTAL", "Total serie  " + currentSerie + ":");
	body.setValue("TOTALBASE", totalBase);
	body.setValue("BDEDUCIBLE", serieDeductibleBase);
	body.setValue("BNODEDUCIBLE", serieNonDeductibleBase);
	body.setValue("IDEDUCIBLE", serieDeductibleVat);
	body.setValue("INODEDUCIBLE", serieNonDeductibleVat);
	body.setValue("PRORRATA", owner.computeProrata(totalBase, serieDeductibleBase));
	body.updateAndUnderline("TOTALBASE", "PRORRATA");
	if (body.getAvailableHeight() > 0)
	    body.updateLayout();
	// Sums move into the report totals only after the subtotal row is placed, then reset, so each
	// row counts once.
	totalDeductibleBase = totalDeductibleBase.add(serieDeductibleBase);
	totalNonDeductibleBase = totalNonDeductibleBase.add(serieNonDeductibleBase);
	totalDeductibleVat = totalDeductibleVat.add(serieDeductibleVat);
	totalNonDeductibleVat = totalNonDeductibleVat.add(serieNonDeductibleVat);
	serieDeductibleBase = serieNonDeductibleBase = DecimalConstants.ZERO;
	serieDeductibleVat = serieNonDeductibleVat = DecimalConstants.ZERO;
	currentSerie = null;
	// Tells matchesSerie whether room remains for the new serie's first row.
	return body.getAvailableHeight() > 0;
    }

    /** Write totals at the end of the table. */

    private void writeTotals(TableLayout body) {
	// The null set at the end makes this block run once; with under 4 rows of height (one for each
	// total line) it returns early and pageAt retries on the next page.
	if (totalDeductibleBase == null
	    || body.getAvailableHeight() < 4)
	    return;
	BigDecimal totalBase = totalDeductibleBase.add(totalNonDeductibleBase);
	body.setValue("TOTAL", "Total:");
	body.setValue("TOTALBASE", totalBase);
	body.setValue("BDEDUCIBLE", totalDeductibleBase);
	body.setValue("BNODEDUCIBLE", totalNonDeductibleBase);
	body.setValue("IDEDUCIBLE", totalDeductibleVat);
	body.setValue("INODEDUCIBLE", totalNonDeductibleVat);
	body.setValue("PRORRATA", owner.computeProrata(totalBase, totalDeductibleBase));
	body.updateAndUnderline("TOTALBASE", "PRORRATA");
	body.setValue("TOTAL", "Total 100%:");
	body.setValue("TOTALBASE", fullRateBase);
	body.setValue("BDEDUCIBLE", fullRateBase);
	body.setValue("BNODEDUCIBLE", DecimalConstants.ZERO);
	body.setValue("IDEDUCIBLE", fullRateVat);
	body.setValue("INODEDUCIBLE", DecimalConstants.ZERO);
	body.setValue("PRORRATA", DecimalConstants.HUNDRED);
	body.updateAndUnderline("TOTALBASE", "PRORRATA");
	body.setValue("TOTAL", "Total 0%:");
	body.setValue("TOTALBASE", zeroRateBase);
	body.setValue("BDEDUCIBLE", DecimalConstants.ZERO);
	body.setValue("BNODEDUCIBLE", zeroRateBase);
	body.setValue("IDEDUCIBLE", DecimalConstants.ZERO);
	body.setValue("INODEDUCIBLE", zeroRateVat);
	body.setValue("PRORRATA", DecimalConstants.ZERO);
	body.updateAndUnderline("TOTALBASE", "PRORRATA");
	// E.g. total base 1000, 100% base 300, 0% base 200 give resto 500; deductible resto is 600 −
	// 300 = 300.
	BigDecimal resto = totalBase.subtract(fullRateBase).subtract(zeroRateBase);
	BigDecimal deductibleResto = totalDeductibleBase.subtract(fullRateBase);
	body.setValue("TOTAL", "Total Resto:");
	body.setValue("TOTALBASE", resto);
	body.setValue("BDEDUCIBLE", deductibleResto);
	body.setValue("BNODEDUCIBLE", totalNonDeductibleBase.subtract(zeroRateBase));
	body.setValue("IDEDUCIBLE", totalDeductibleVat.subtract(fullRateVat));
	body.setValue("INODEDUCIBLE", totalNonDeductibleVat.subtract(zeroRateVat));
	body.setValue("PRORRATA", owner.computeProrata(resto, deductibleResto));
	body.updateAndUnderline("TOTALBASE", "PRORRATA");
	totalDeductibleBase = null;
    }

    /** Flush the accumulated data for last series, and start for a new one
     *  if necessary.
     */

    private boolean matchesSerie(TableLayout target) {
	// A new serie must first get the previous subtotal placed; if it does not fit, false stops
	// pageAt without consuming the row.
	String newSerie = query.getString("SERIE");
	if (newSerie.equals(currentSerie))
	    return true;
	if (!flushSerie(target))
	    return false;
	currentSerie = newSerie;
	return true;
    }

    /** Add a query item to the layout. */

    private void addRow(TableLayout body) {
	BigDecimal deductibleBase = query.getBigDecimal("BDEDUCIBLE");
	BigDecimal nonDeductibleBase = query.getBigDecimal("BNODEDUCIBLE");
	BigDecimal totalBase = deductibleBase.add(nonDeductibleBase);
	BigDecimal deductibleVat = query.getBigDecimal("IDEDUCIBLE");
	BigDecimal nonDeductibleVat = query.getBigDecimal("INODEDUCIBLE");
	// Serie sums take every row, whatever the classification below.
	serieDeductibleBase = serieDeductibleBase.add(deductibleBase);
	serieNonDeductibleBase = serieNonDeductibleBase.add(nonDeductibleBase);
	serieDeductibleVat = serieDeductibleVat.add(deductibleVat);
	serieNonDeductibleVat = serieNonDeductibleVat.add(nonDeductibleVat);
	  // Rows with nothing on one side add to the 0% or 100% totals.
	if (deductibleBase.signum() == 0) {
	    // Only checked when assertions are enabled: a row cannot be zero on both sides.
	    assert deductibleVat.signum() == 0;
	    assert nonDeductibleBase.signum() != 0;
	    zeroRateBase = zeroRateBase.add(nonDeductibleBase);
	    zeroRateVat = zeroRateVat.add(nonDeductibleVat);
	}
	// A row with both bases non-zero feeds neither total and ends up in the Resto line of
	// writeTotals.
	if (nonDeductibleBase.signum() == 0) {
	    assert nonDeductibleVat.signum() == 0;
	    assert deductibleBase.signum() != 0;
	    fullRateBase = fullRateBase.add(deductibleBase);
	    fullRateVat = fullRateVat.add(deductibleVat);
	}
	body.setValue("SERIE", query.getString("SERIE"));
	body.setValue("NUMERO", query.get("NUMERO"));
	body.setValue("FECHAREG", query.get("FECHAREG"));
	body.setValue("TOTALBASE", totalBase);
	body.setValue("BDEDUCIBLE", deductibleBase);
	body.setValue("BNODEDUCIBLE", nonDeductibleBase);
	body.setValue("IDEDUCIBLE", deductibleVat);
	body.setValue("INODEDUCIBLE", nonDeductibleVat);
	body.setValue("PRORRATA", owner.computeProrata(totalBase, deductibleBase));
	body.updateAndUnderline("SERIE", "PRORRATA");
    }

    /** Compute the requested page. */

    @Override
    public InsetBox pageAt(int pageIndex) {
	// pageIndex is not used; content depends on how far earlier calls advanced the query.
	InsetBox page = newPage();
	TableLayout body = new TableLayout(table);
	// Height before any rows, compared at the end to see whether anything was placed.
	int oldAvail = body.getAvailableHeight();
	page.addChild(body);
	// matchesSerie may write a subtotal and switch currentSerie, so it runs last, only when a row
	// exists and space remains.
	while (query.hasNext()
	       && body.getAvailableHeight() > 0
	       && matchesSerie(body)) {
	    addRow(body);
	    // Reached only after addRow, so a row stopped by the checks stays current for the next
	    // page.
	    query.next();
	}
	if (!query.hasNext()) {
	    // Also reached again on later calls if the totals did not fit; flushSerie is then a no-op
	    // unless its subtotal was pending.
	    flushSerie(body);
	    writeTotals(body);
	}
	// Null when this call placed nothing, e.g. once totals were written on an earlier page.
	return body.getAvailableHeight() < oldAvail ? page : null;
    }

    /**
     * Supplies the query and the prorata computation.
     */
    final ProrataReport owner;

} // end VatProrataPage
