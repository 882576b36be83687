/*
 * Lays out the printed VAT register one page at a time from a single query. The constructor builds
 * a template table once. Each pageAt call copies that table, writes the period and headings, then
 * consumes query rows until the page is full or a summary row is reached. Running totals are
 * fields that grow as rows are consumed, so pages must be requested in ascending order.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;

class VatReportPages extends PageSource {
	final VatRegisterReport owner;
	private SQLQuery query;
	private TableLayout table;
	private XDate fromDate, toDate;
	private String regime;
	private ArrayList columns;
	private boolean ivaNonDeductible;
	private BigDecimal sumIvaBase = DecimalConstants.zero, sumRecBase = DecimalConstants.zero;
	private BigDecimal sumIvaAmount = DecimalConstants.zero, sumRecAmount = DecimalConstants.zero;
	private BigDecimal sumTotal = DecimalConstants.zero;

	VatReportPages(VatRegisterReport report, Rectangle size, Connection con, DataRow filter) throws SQLException {
		super(size);
		owner = report;
		fromDate = filter.getDate("FECHAINI");
		toDate = filter.getDate("FECHAFIN");
		regime = report.registryType(filter);
		// The second amount block is headed "IVA no deducible" instead of "Recargo de
		// equivalencia" only for the IVASOP regime when the settings do not require equivalence.
		ivaNonDeductible = regime.equals("IVASOP") && !report.vatRegistry.getVatSettings().isRequiresEquivalence();
		buildTable();
		query = report.runRegisterQuery(con, filter, true);
	}

	private void buildTable() {
		DateFormatter dateFormatter = new DateFormatter(false);
		DecimalFormatter summaryFormat = new DecimalFormatter(12, 2);
		DecimalFormatter baseFormat = new DecimalFormatter(9, 2);
		DecimalFormatter quotaFormat = new DecimalFormatter(8, 2);
		DecimalFormatter rateFormat = new DecimalFormatter(2, -1);

		table = new TableLayout(getSize(), FontStyle.BODY);

		TableLayout t = table;
		t.addColumn("NUMERO", new IntegerFormatter(6));
		t.addNewColumnBlock();
		t.addColumn("FECHA", dateFormatter);
		t.addNewColumnBlock();
		t.addText("FECHAOPE", "Operación", dateFormatter);
		t.addNewColumnBlock();
		t.addColumnOfWidth("NOMBRE", -1);
		t.addNewColumnBlock();
		t.addColumn("DNICIF", FontStyle.ID_COLUMN, new TextFormatter(17));
		t.addNewColumnBlock();
		t.addColumn("CODIGO", new TextFormatter("WW.123456"));
		t.addNewColumnBlock();
		t.addColumn("IVABIM", baseFormat);
		t.addNewColumnBlock();
		t.addColumn("IVAPOR", rateFormat);
		t.addNewColumnBlock();
		t.addColumn("IVAIMP", quotaFormat);
		t.addNewColumnBlock();
		t.addColumn("RECBIM", baseFormat);
		t.addNewColumnBlock();
		t.addColumn("RECPOR", rateFormat);
		t.addNewColumnBlock();
		t.addColumn("RECIMP", quotaFormat);
		t.addNewColumnBlock();
		t.addColumn("TOTAL", baseFormat);
		// Column names are captured after the detail row only, so fillFromQuery fills just these
		// cells and leaves out the heading, total and summary columns added below.
		columns = t.getColumnNames();
		t.fitWidth();

		// DNICIF is dropped from that list because pageAt fills it from VatBookQuery.getTaxId
		// instead.
		columns.remove("DNICIF");
		t.addColumn("TEXTO", FontStyle.TEXT, -1);
		t.fitWidth();

		t.addColumn("TITULO", FontStyle.TITLE, -1, HAlign.RIGHT);
		t.fitWidth();

		// The heading cells reuse detail-column geometry: TTOTAL sits over TOTAL, IVA and RECARGO
		// each span three columns, and SUMA runs from the left edge to where IVABIM starts, so
		// subtotal labels end just before the amounts.
		Rectangle r = t.getBounds("TOTAL");
		t.addColumn("TTOTAL", r.x, r.width, HAlign.CENTER);

		r = t.getSpanBounds("IVABIM", "IVAIMP");
		t.addColumn("IVA", r.x, r.width, HAlign.CENTER);

		r = t.getSpanBounds("RECBIM", "RECIMP");
		t.addColumn("RECARGO", r.x, r.width, HAlign.CENTER);

		t.addColumn("SUMA", 0, t.getBounds("IVABIM").x, HAlign.RIGHT);
		t.addColumnOfWidth("IVANUL", -1, HAlign.RIGHT);
		t.fitWidth();

		t.addSpacer(-1);

		t.addColumn("RESUMEN_BIM", summaryFormat);
		t.addNewColumnBlock();
		t.addColumn("RESUMEN_AL", new TextFormatter("al"));
		t.addNewColumnBlock();
		t.addColumn("RESUMEN_POR", rateFormat);
		t.addNewColumnBlock();
		t.addColumn("RESUMEN_NOM", new TextFormatter(" % de recargo de equivalencia "));
		t.addNewColumnBlock();
		t.addColumn("RESUMEN_IMP", summaryFormat);
		t.addSpacer(-1);
		t.fitWidth();
	}

	private BigDecimal getDecimal(String column) {
		BigDecimal b = query.getBigDecimal(column);
		// A missing amount counts as zero, so the running sums never add a null.
		return b == null ? DecimalConstants.zero : b;
	}

	private void addSubtotal(TableLayout t, String text) {
		t.setValue("SUMA", text + ":  ");
		t.setValue("IVABIM", sumIvaBase);
		t.setValue("IVAIMP", sumIvaAmount);
		t.setValue("RECBIM", sumRecBase);
		t.setValue("RECIMP", sumRecAmount);
		t.setValue("TOTAL", sumTotal);
		t.updateAndUnderline("IVABIM", "TOTAL");
	}

	@Override
	public InsetBox pageAt(int pageno) {
		if (!query.hasNext())
			return null;
		InsetBox page = newPage();
		TableLayout t = new TableLayout(table);
		// This is the height before any content is added; comparing against it at the end shows
		// whether the page received anything.
		int totalHeight = t.getAvailableHeight();
		page.addChild(t);

		t.setText("TEXTO", "Desde  " + fromDate.getDMY() + "  ");
		t.setText("TEXTO", "Hasta  " + toDate.getDMY());

		t.addRuleAcross("NUMERO", "TOTAL");

		t.setValue("IVA", "IVA");
		if (ivaNonDeductible)
			t.setValue("RECARGO", "IVA no deducible");
		else
			t.setValue("RECARGO", "Recargo de equivalencia");
		t.addUnderline("IVA", "IVA");
		t.addUnderline("RECARGO", "RECARGO");

		t.setText("NUMERO", "\nNº");
		t.setText("CODIGO", "\nArchivo");
		t.setText("FECHA", "\nFecha");
		t.setText("FECHAOPE", "\nOperación");
		t.setText("NOMBRE", "\nSujeto pasivo");
		t.setText("DNICIF", "\nNIF");
		t.setText("IVABIM", "\nB.imponible");
		t.setText("IVAPOR", "\n%");
		t.setText("IVAIMP", "\nImporte");
		t.setText("RECBIM", "\nB.imponible");
		t.setText("RECPOR", "\n%");
		t.setText("RECIMP", "\nImporte");
		t.setText("TTOTAL", "Total\nfactura");
		t.addRuleAcross("NUMERO", "TOTAL");

		// From page 2 onward, the totals accumulated by earlier calls open the page as "Suma
		// anterior".
		if (pageno > 1) {
			addSubtotal(t, "Suma anterior");
			t.updateLayout();
		}

		// A detail row is placed only if RESTO plus 2 still fits, so RESTO 3 needs an available
		// height of at least 5. A row with a NOMBRE but no NUMERO ends the detail rows and begins
		// the summary.
		while (query.hasNext() && t.getAvailableHeight() >= query.getInt("RESTO") + 2 && !(query.get("NOMBRE") != null && query.get("NUMERO") == null)) {

			// Rows whose RECC is P are printed but left out of the totals.
			if (!"P".equals(query.getString("RECC"))) {
				sumIvaBase = sumIvaBase.add(getDecimal("IVABIM"));
				sumIvaAmount = sumIvaAmount.add(getDecimal("IVAIMP"));
				sumRecBase = sumRecBase.add(getDecimal("RECBIM"));
				sumRecAmount = sumRecAmount.add(getDecimal("RECIMP"));
				sumTotal = sumTotal.add(getDecimal("TOTAL"));
			}

			t.setValue("DNICIF", VatBookQuery.getTaxId(query));
			if (query.getBoolean("IVANUL"))
				t.setValue("IVANUL", "Registro anulado");
			ReportJob.fillFromQuery(query, columns, t);
			// Advancing only here leaves a row that failed the height test current for the next
			// page.
			query.next();
		}

		if (query.hasNext()) {
			// Rows remain here because the page is full or a summary row is current. The total and
			// summary print only if the height exceeds RESTO plus 4 (8 for RESTO 4); otherwise
			// "Suma y sigue" carries the totals to the next page.
			if (t.getAvailableHeight() > query.getInt("RESTO") + 4) {
				t.updateLayout();
				if (t.getAvailableHeight() < totalHeight)
					t.addRuleAcross("NUMERO", "TOTAL");
				t.updateLayout();

				addSubtotal(t, "Total");
				t.updateLayout();

				do {
					t.setValue("RESUMEN_BIM", query.get("IVABIM"));
					t.setValue("RESUMEN_AL", "al");
					t.setValue("RESUMEN_POR", query.get("IVAPOR"));
					t.setValue("RESUMEN_NOM", query.get("NOMBRE"));
					t.setValue("RESUMEN_IMP", query.get("IVAIMP"));
					t.addUnderline("RESUMEN_BIM", "RESUMEN_IMP");
					t.updateLayout();
					query.next();
				} while (query.hasNext());

			} else if (t.getAvailableHeight() >= 2) {
				t.updateLayout();
				addSubtotal(t, "Suma y sigue");
			}

		}

		// A page that received no content returns null.
		return t.getAvailableHeight() < totalHeight ? page : null;
	}
}
