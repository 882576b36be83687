/*
 * Paginates the printed summary of the 303 query, run with the detail flag on. The constructor
 * builds a column template and then runs the query. Each pageAt call copies the template and
 * consumes rows until the page is full or the rows run out. Rows with neither base nor quota print
 * as group titles, and rows with a TOTAL label print as underlined totals, except a "Total:" row
 * whose amounts are both zero or null. Other rows print a concept line whose amounts appear only
 * when one is non-zero. The query is shared across calls, so pages must be requested in order.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class VatSummaryPage extends PageSource {
	private SQLQuery query;
	private TableLayout table;
	final VatReturn303Report owner;

	VatSummaryPage(VatReturn303Report owner, Rectangle pageSize, Connection conn, DataRow args) throws SQLException {
		super(pageSize);
		this.owner = owner;
		buildTable(args);
		query = owner.createQuery(conn, args, true);
	}

	private void buildTable(DataRow args) {
		table = new TableLayout(getSize(), FontStyle.DEFAULT);

		table.addText("TITULO", FontStyle.TITLE, "Concepto");
		table.addNewColumnBlock();
		table.addNewColumnBlock();

		table.addText("BASE", "Base imponible", new DecimalFormatter(12, 2));
		table.addNewColumnBlock();
		table.addNewColumnBlock();

		table.addText("PORCENT", "Tipo %", new DecimalFormatter(4, 2));
		table.addNewColumnBlock();
		table.addNewColumnBlock();

		table.addText("IMPORTE", "Cuota", new DecimalFormatter(12, 2));
		// Captures the four amount and title columns before CONCEPTO, TOTAL and TEXTO are added;
		// they are grouped by layoutGroupDefault below.
		ArrayList<String> names = table.getColumnNames();
		table.fitWidth();
		for (int i = 0; i < 4; i++)
			table.addNewColumnBlock();
		table.addColumn("CONCEPTO", FontStyle.DEFAULT);

		Rectangle r = table.getBounds("TITULO");
		table.fitToBounds(r);

		r = table.getBounds("CONCEPTO");
		// TOTAL shares CONCEPTO's horizontal bounds, right-aligned, so total labels sit under the
		// concepts.
		table.addColumn("TOTAL", r.x, r.width, HAlign.RIGHT);

		table.addColumn("TEXTO", FontStyle.TEXT);
		table.fitWidth();
		table.setText("TEXTO", "Desde  " + args.getDate("FECHAINI").getDMY() + "  ");
		table.setText("TEXTO", "Hasta  " + args.getDate("FECHAFIN").getDMY());

		table.updateLayout();
		table.updateLayout();
		table.layoutGroupDefault(names);
		table.updateLayout();
	}

	@Override
	public InsetBox pageAt(int pageIndex) {
		InsetBox page = newPage();
		TableLayout layout = new TableLayout(table);
		// Baseline used at the end to tell whether anything was placed on this page.
		int availHeight = layout.getAvailableHeight();
		page.addChild(layout);

		while (query.hasNext() && layout.getAvailableHeight() > 0) {
			String title = query.getString("TIPO");
			String total = query.getString("TOTAL");
			BigDecimal base = query.getBigDecimal("BASE");
			BigDecimal percent = query.getBigDecimal("PORCENT");
			BigDecimal quota = query.getBigDecimal("IMPORTE");
			query.next();

			if (base == null && quota == null) {
				layout.setValue("TITULO", title);
				layout.updateLayout();
			} else if (total != null) {
				if (!total.equals("Total:") || (base != null && base.signum() != 0) || (quota != null && quota.signum() != 0)) {
					layout.setValue("TOTAL", total);
					layout.setValue("BASE", base);
					layout.setValue("IMPORTE", quota);
					layout.updateAndUnderline("BASE", "IMPORTE");
				}
				// Looks ahead at the next row: when it has at least one amount and all its amounts
				// are zero, the row break after the total is skipped.
				if (layout.getAvailableHeight() > 0 && query.hasNext()) {
					base = query.getBigDecimal("BASE");
					quota = query.getBigDecimal("IMPORTE");
					if ((base != null || quota != null) && (base == null || base.signum() == 0) && (quota == null || quota.signum() == 0))
						continue;

					layout.updateLayout();
				}
			} else {
				layout.setValue("CONCEPTO", title);
				if ((base != null && base.signum() != 0) || (quota != null && quota.signum() != 0)) {
					layout.setValue("BASE", base);
					layout.setValue("PORCENT", percent);
					layout.setValue("IMPORTE", quota);
				}

				// A row without a title underlines only the amount columns.
				if (title != null)
					layout.updateAndUnderline("CONCEPTO", "IMPORTE");
				else
					layout.updateAndUnderline("BASE", "IMPORTE");
			}
		}

		// Returns null when no row was added, which signals that there are no more pages.
		return layout.getAvailableHeight() < availHeight ? page : null;
	}
}
