/*
 * Prints the unpaid collections history as one table: each payment with its client, due date,
 * document, payment method, bank and remittance, followed by per-client subtotals and a grand
 * total. The constructor assembles and runs a single SELECT whose date and client filters appear
 * only when the dialog supplied them. pageAt then reads the result in client order across calls.
 * It converts each amount with its exchange rate and adds it to sectionTotal and grandTotal,
 * fields that persist between pages, so pages must be produced in order.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class UnpaidHistoryPage extends PageSource {

	private SQLQuery query;
	private TableLayout template;
	/**
	 * Formats the totals, which are wider than the per-row amount column.
	 */
	private DecimalFormatter amountFormat;
	/**
	 * Running total of the current client, reset whenever the client changes.
	 */
	private BigDecimal sectionTotal;
	/**
	 * Running total of every printed row, shown once at the end.
	 */
	private BigDecimal grandTotal;

	final UnpaidHistoryReport owner;

	UnpaidHistoryPage(UnpaidHistoryReport report, Rectangle rectangle, Connection connection, DataRow dataRow)
	 throws SQLException {
		super(rectangle);
		amountFormat = new DecimalFormatter(12, 2);
		sectionTotal = DecimalConstants.ZERO;
		grandTotal = DecimalConstants.ZERO;
		owner = report;
		buildColumns();
		// Joins collections with client contacts, payment methods, bank contacts and remittances.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT CLIENTE,C.NOMBREF,FECHAVEN,DOCUMENTO,");
		sql.append("FECHADOC,FORMAPAGO,F.NOMBRE,GESTIPO,GESCODIGO,");
		sql.append("B.NOMBREF,R.REMESA,CAMBIO,IMPORTE ");
		sql.append("FROM COBROS,CLIENTES L,CONTACTOS C,");
		sql.append("FORMASPAGO F,CONTACTOS B,COBROSREM R ");
		sql.append("WHERE CLIENTE=L.CODIGO AND L.TIPO=C.TIPO ");
		sql.append("AND L.CODIGO=C.CODIGO AND FORMAPAGO=F.CODIGO ");
		sql.append("AND GESTIPO=B.TIPO AND GESCODIGO=B.CODIGO ");
		sql.append("AND CODIGO=R.COBRO");
		Object startDate;
		// Date bounds are added only when present, as quoted literals on the due date.
		if ((startDate = dataRow.getValueByName("FECHAINI")) != null)
			sql.append(" AND FECHAVEN>='" + startDate + "'");
		Object endDate;
		if ((endDate = dataRow.getValueByName("FECHAFIN")) != null)
			sql.append(" AND FECHAVEN<='" + endDate + "'");
		// Ordering by client keeps each client's rows together, which the subtotal logic in pageAt
		// relies on.
		sql.append(" ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO");
		sql.append(" INDEX SITUACION='3'");
		Object client;
		// When a client is chosen, it and any date bounds are appended to the INDEX clause after
		// SITUACION.
		if ((client = dataRow.getValueByName("CLIENTE")) != null) {
			sql.append(",CLIENTE=" + client);
			Object indexStart;
			if ((indexStart = dataRow.getValueByName("FECHAINI")) != null)
				sql.append(",FECHAVEN>'" + indexStart + "'");
			Object indexEnd;
			if ((indexEnd = dataRow.getValueByName("FECHAFIN")) != null)
				sql.append(",FECHAVEN<'" + indexEnd + "'");
		}
		query = new SQLQuery(connection, sql.toString());
		query.run();
	}

	private void buildColumns() {
		IntegerFormatter codeFormat = new IntegerFormatter(owner.config.getYearStartLevel());
		DateFormatter dateFormat = new DateFormatter(false);
		template = new TableLayout(getSize(), FontStyle.TABLE);
		template.addText("CLIENTE", "", codeFormat);
		template.addNewColumnBlock();
		template.addTextOfWidth("C.NOMBREF", "Cliente", -9);
		template.addNewColumnBlock();
		template.addText("FECHAVEN", "Vencim.", dateFormat);
		template.addNewColumnBlock();
		template.addTextOfWidth("DOCUMENTO", "Documento", -6);
		template.addNewColumnBlock();
		template.addText("FECHADOC", "F. doc.", dateFormat);
		template.addNewColumnBlock();
		template.addText("FORMAPAGO", "", new IntegerFormatter(2));
		template.addNewColumnBlock();
		template.addTextOfWidth("F.NOMBRE", "Forma pago", -5);
		template.addNewColumnBlock();
		template.addText("GESCODIGO", "", codeFormat);
		template.addNewColumnBlock();
		template.addTextOfWidth("GESNOMBRE", "Banco", -4);
		template.addNewColumnBlock();
		template.addText("REMESA", "Rem.", new IntegerFormatter(6));
		template.addNewColumnBlock();
		template.addText("IMPORTE", "Importe", new DecimalFormatter(9, 2));
		ArrayList columnNames = template.getColumnNames();
		template.fitWidth();
		template.layoutGroupDefault(columnNames);
		// TOTAL is a single right-aligned column sized from 0 to the right edge of IMPORTE, so the
		// totals end under the amounts.
		template.addColumnOfWidth("TOTAL", -1, HAlign.RIGHT);
		Rectangle rectangle = template.getBounds("IMPORTE");
		template.distributeWidths(0, rectangle.x + rectangle.width);
		template.addColumn("TEXTO", FontStyle.TEXT, -1);
		template.fitWidth();
	}

	@Override
	public InsetBox pageAt(int i)
	 throws SQLException {
		boolean flag = false;
		InsetBox page = newPage();
		TableLayout table = new TableLayout(template);
		page.addChild(table);
		while (table.getAvailableHeight() > 3 && query.hasNext() || table.getAvailableHeight() > 2 && query.hasFollowing()) {
			BigDecimal rate = query.getBigDecimal("CAMBIO");
			// Amounts are converted with CAMBIO and rounded half up to cents: 12.50 at 1.1666
			// gives 14.5825, stored as 14.58, and that rounded value feeds both totals.
			BigDecimal amount = query.getBigDecimal("IMPORTE").multiply(rate).setScale(2, RoundingMode.HALF_UP);
			grandTotal = grandTotal.add(amount);
			sectionTotal = sectionTotal.add(amount);
			table.setValue("CLIENTE", query.get("CLIENTE"));
			table.setValue("C.NOMBREF", query.get("C.NOMBREF"));
			table.setValue("FECHAVEN", query.get("FECHAVEN"));
			table.setValue("DOCUMENTO", query.get("DOCUMENTO"));
			table.setValue("FECHADOC", query.get("FECHADOC"));
			table.setValue("FORMAPAGO", query.get("FORMAPAGO"));
			table.setValue("F.NOMBRE", query.get("F.NOMBRE"));
			table.setValue("GESCODIGO", query.get("GESCODIGO"));
			table.setValue("GESNOMBRE", query.get("B.NOMBREF"));
			table.setValue("REMESA", query.get("R.REMESA"));
			table.setValue("IMPORTE", amount);
			table.updateAndUnderline("CLIENTE", "IMPORTE");
			flag = true;
			// The client is read before next so it can be compared with the following row.
			Object obj = query.get("CLIENTE");
			query.next();
			// client changed: print the subtotal of the previous one
			if (query.hasNext() && !obj.equals(query.get("CLIENTE"))) {
				table.setValue("TOTAL", (Object) ("Total:    " + amountFormat.format(sectionTotal)));
				table.updateLayout();
				table.updateLayout();
				// Reset after printing so the next client starts from zero.
				sectionTotal = DecimalConstants.ZERO;
			}
		}

		// After the last row, the final client's subtotal and the grand total are printed on the
		// same page without checking free height.
		if (!query.hasNext()) {
			table.setValue("TOTAL", (Object) ("Total:    " + amountFormat.format(sectionTotal)));
			table.updateLayout();
			table.updateLayout();
			table.setValue("TOTAL", (Object) ("Total general:    " + amountFormat.format(grandTotal)));
			table.updateLayout();
		}
		// A page with no payment row yields null, so an empty result prints no totals.
		return !flag ? ((InsetBox) (null)) : page;
	}
}
