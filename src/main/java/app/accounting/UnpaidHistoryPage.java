package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Builds the query text by appending the dialog values directly, so the date and client values go
 * into the SQL exactly as their text.
 */
class UnpaidHistoryPage extends PageSource {

	private SQLQuery query;
	private TableLayout template;
	private DecimalFormatter amountFormat;
	private BigDecimal sectionTotal;
	private BigDecimal grandTotal;

	final UnpaidHistoryReport owner;

	UnpaidHistoryPage(UnpaidHistoryReport unpaidhistoryreport, Rectangle rectangle, Connection connection, DataRow dataRow)
	 throws SQLException {
		super(rectangle);
		amountFormat = new DecimalFormatter(12, 2);
		sectionTotal = DecimalConstants.ZERO;
		grandTotal = DecimalConstants.ZERO;
		owner = unpaidhistoryreport;
		buildColumns();
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append("SELECT CLIENTE,C.NOMBREF,FECHAVEN,DOCUMENTO,");
		stringbuilder.append("FECHADOC,FORMAPAGO,F.NOMBRE,GESTIPO,GESCODIGO,");
		stringbuilder.append("B.NOMBREF,R.REMESA,CAMBIO,IMPORTE ");
		stringbuilder.append("FROM COBROS,CLIENTES L,CONTACTOS C,");
		stringbuilder.append("FORMASPAGO F,CONTACTOS B,COBROSREM R ");
		stringbuilder.append("WHERE CLIENTE=L.CODIGO AND L.TIPO=C.TIPO ");
		stringbuilder.append("AND L.CODIGO=C.CODIGO AND FORMAPAGO=F.CODIGO ");
		stringbuilder.append("AND GESTIPO=B.TIPO AND GESCODIGO=B.CODIGO ");
		stringbuilder.append("AND CODIGO=R.COBRO");
		Object startDate;
		if ((startDate = dataRow.getValueByName("FECHAINI")) != null)
			stringbuilder.append(" AND FECHAVEN>='" + startDate + "'");
		Object endDate;
		if ((endDate = dataRow.getValueByName("FECHAFIN")) != null)
			stringbuilder.append(" AND FECHAVEN<='" + endDate + "'");
		stringbuilder.append(" ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO");
		// The INDEX clause repeats the client and date limits as index keys, using strict bounds
		// there.
		stringbuilder.append(" INDEX SITUACION='3'");
		Object client;
		if ((client = dataRow.getValueByName("CLIENTE")) != null) {
			stringbuilder.append(",CLIENTE=" + client);
			Object indexStart;
			if ((indexStart = dataRow.getValueByName("FECHAINI")) != null)
				stringbuilder.append(",FECHAVEN>'" + indexStart + "'");
			Object indexEnd;
			if ((indexEnd = dataRow.getValueByName("FECHAFIN")) != null)
				stringbuilder.append(",FECHAVEN<'" + indexEnd + "'");
		}
		query = new SQLQuery(connection, stringbuilder.toString());
		query.run();
	}

	private void buildColumns() {
		IntegerFormatter integerformatter = new IntegerFormatter(owner.config.getYearStartLevel());
		DateFormatter dateformatter = new DateFormatter(false);
		template = new TableLayout(getSize(), FontStyle.TABLE);
		template.addText("CLIENTE", "", integerformatter);
		template.addNewColumnBlock();
		template.addTextOfWidth("C.NOMBREF", "Cliente", -9);
		template.addNewColumnBlock();
		template.addText("FECHAVEN", "Vencim.", dateformatter);
		template.addNewColumnBlock();
		template.addTextOfWidth("DOCUMENTO", "Documento", -6);
		template.addNewColumnBlock();
		template.addText("FECHADOC", "F. doc.", dateformatter);
		template.addNewColumnBlock();
		template.addText("FORMAPAGO", "", new IntegerFormatter(2));
		template.addNewColumnBlock();
		template.addTextOfWidth("F.NOMBRE", "Forma pago", -5);
		template.addNewColumnBlock();
		template.addText("GESCODIGO", "", integerformatter);
		template.addNewColumnBlock();
		template.addTextOfWidth("GESNOMBRE", "Banco", -4);
		template.addNewColumnBlock();
		template.addText("REMESA", "Rem.", new IntegerFormatter(6));
		template.addNewColumnBlock();
		template.addText("IMPORTE", "Importe", new DecimalFormatter(9, 2));
		ArrayList arraylist = template.getColumnNames();
		template.fitWidth();
		template.layoutGroupDefault(arraylist);
		// TOTAL spans up to the right edge of IMPORTE, so subtotals align with the amounts.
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
		InsetBox insetbox = newPage();
		TableLayout tablelayout = new TableLayout(template);
		insetbox.addChild(tablelayout);
		// A row needs four free lines while more follow, or three when the one read here is the
		// last.
		while (tablelayout.getAvailableHeight() > 3 && query.hasNext() || tablelayout.getAvailableHeight() > 2 && query.hasFollowing()) {
			BigDecimal rate = query.getBigDecimal("CAMBIO");
			// Amounts are converted with CAMBIO and rounded to cents before summing, so the totals
			// match the printed rows. Example: 10.005 × 1 gives 10.01.
			BigDecimal amount = query.getBigDecimal("IMPORTE").multiply(rate).setScale(2, RoundingMode.HALF_UP);
			grandTotal = grandTotal.add(amount);
			sectionTotal = sectionTotal.add(amount);
			tablelayout.setValue("CLIENTE", query.get("CLIENTE"));
			tablelayout.setValue("C.NOMBREF", query.get("C.NOMBREF"));
			tablelayout.setValue("FECHAVEN", query.get("FECHAVEN"));
			tablelayout.setValue("DOCUMENTO", query.get("DOCUMENTO"));
			tablelayout.setValue("FECHADOC", query.get("FECHADOC"));
			tablelayout.setValue("FORMAPAGO", query.get("FORMAPAGO"));
			tablelayout.setValue("F.NOMBRE", query.get("F.NOMBRE"));
			tablelayout.setValue("GESCODIGO", query.get("GESCODIGO"));
			tablelayout.setValue("GESNOMBRE", query.get("B.NOMBREF"));
			tablelayout.setValue("REMESA", query.get("R.REMESA"));
			tablelayout.setValue("IMPORTE", amount);
			tablelayout.updateAndUnderline("CLIENTE", "IMPORTE");
			flag = true;
			Object obj = query.get("CLIENTE");
			query.next();
			// client changed: print the subtotal of the previous one
			if (query.hasNext() && !obj.equals(query.get("CLIENTE"))) {
				tablelayout.setValue("TOTAL", (Object) ("Total:    " + amountFormat.format(sectionTotal)));
				tablelayout.updateLayout();
				// The second update leaves a blank line after the subtotal.
				tablelayout.updateLayout();
				sectionTotal = DecimalConstants.ZERO;
			}
		}

		// At the end, the last client's subtotal is printed, then the grand total.
		if (!query.hasNext()) {
			tablelayout.setValue("TOTAL", (Object) ("Total:    " + amountFormat.format(sectionTotal)));
			tablelayout.updateLayout();
			tablelayout.updateLayout();
			tablelayout.setValue("TOTAL", (Object) ("Total general:    " + amountFormat.format(grandTotal)));
			tablelayout.updateLayout();
		}
		return !flag ? ((InsetBox) (null)) : insetbox;
	}
}
