/*
 * Paginates the payment listing for printing. The constructor reads the report parameters, builds
 * a column template once and gets the row query from the owner; pageAt then fills one page at a
 * time from that shared cursor. Between rows it may emit queued observation lines and, when
 * totalizing, a subtotal each time the group key changes. After the last row it writes the last
 * group total, the grand total and an optional selection summary, each only if the page still has
 * room, so a later page picks up whatever did not fit. The cursor, totals, queue and summary carry
 * over between calls, so pages must be requested in order.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

class PaymentReportPages extends PageSource {

	private SQLQuery rows;
	private TableLayout table;
	private String orderKey;
	private SummaryBuilder summary;
	/**
	 * Null unless OBSERV is set; otherwise it holds the remaining observation lines of the last
	 * written row, split for the OBSERV column.
	 */
	private LinkedList observations;
	/**
	 * Group key of the last row handled; null before the first row.
	 */
	private Object currentGroup;
	private HashMap rowContext = new HashMap();
	/**
	 * Both totals start at zero and add every written amount; null marks a total that was already
	 * printed, so it is not printed again.
	 */
	private BigDecimal groupTotal = DecimalConstants.zero;
	private BigDecimal grandTotal = DecimalConstants.zero;

	final PaymentListing owner;

	PaymentReportPages(PaymentListing x, Rectangle rect, Connection connection, DataRow parameters) throws SQLException {
		super(rect);
		owner = x;
		// orderKey stays null unless totalizing, which turns off group keys in pageAt and makes
		// writeGroupTotal print nothing.
		if (parameters.getBooleanByName("TOTALIZAR")) {
			orderKey = parameters.getStringByName("ORDENACION");
		}
		if (parameters.getBooleanByName("SELECCION")) {
			buildSummary(parameters);
		}
		if (parameters.getBooleanByName("OBSERV")) {
			observations = new LinkedList();
		}
		buildTable();
		// The same rowContext map is passed to buildQuery here and to skipMatches after every
		// written row.
		rows = owner.buildQuery(connection, parameters, rowContext);
	}

	private void buildSummary(DataRow parameters) {
		summary = new SummaryBuilder();

		Object subjectTypeObject, orderValue, managementTypeObject;

		if (null != (subjectTypeObject = parameters.getValueByName("CONTIP"))) {
			String subjectTypeName;
			if (subjectTypeObject.equals("P")) {
				subjectTypeName = "proveedor";
			}
			else if (subjectTypeObject.equals("A")) {
				subjectTypeName = "acreedor";
			}
			else {
				// These AssertionError branches assume the option groups produce only "P"/"A",
				// "C"/"F" and "#"/"B".
				throw new AssertionError();
			}
			summary.addEntry("Tipo de sujeto", subjectTypeName);
		}
		summary.addRangeEntry("Sujeto pasivo", parameters.getValueByName("CONCOD"), parameters.getValueByName("CONNOM"));
		summary.addFromToEntry("Vencimiento", parameters.getValueByName("FVENINI"), parameters.getValueByName("FVENFIN"));

		// Each checked status appends ", name", and substring(2) drops the leading comma and
		// space. For example, EMITIDO and PAGADO give ", emitido, pagado", which prints as
		// "emitido, pagado". When no box is checked, all three statuses are listed.
		String situation = "";
		if (parameters.getBooleanByName("PENDIENTE")) {
			situation += ", pendiente";
		}
		if (parameters.getBooleanByName("EMITIDO")) {
			situation += ", emitido";
		}
		if (parameters.getBooleanByName("PAGADO")) {
			situation += ", pagado";
		}
		if (situation.length() == 0) {
			situation = "pendiente, emitido, pagado";
		}
		else {
			situation = situation.substring(2);
		}
		summary.addEntry("Situación", situation);

		Object paymentFormCode = parameters.getValueByName("FORMAPAGO");
		// A specific payment form code replaces the type checkboxes in the summary; the types are
		// listed only when no code is given, with the same comma trimming as the status line.
		if (paymentFormCode != null) {
			summary.addRangeEntry("Forma de pago", paymentFormCode, parameters.getValueByName("FORMAPAGO_NOM"));
		}
		else {
			String types = "";
			if (parameters.getBooleanByName("FPAGT1")) {
				types += ", giro";
			}
			if (parameters.getBooleanByName("FPAGT2")) {
				types += ", recibo";
			}
			if (parameters.getBooleanByName("FPAGT3")) {
				types += ", reposición";
			}
			if (parameters.getBooleanByName("FPAGT4")) {
				types += ", pagaré";
			}
			if (parameters.getBooleanByName("FPAGT5")) {
				types += ", contado";
			}
			if (types.length() == 0) {
				types = "giro, recibo, reposición, pagaré, contado";
			}
			else {
				types = types.substring(2);
			}
			summary.addEntry("Tipos de formas de pago", types);
		}

		if (null != (orderValue = parameters.getValueByName("ORDENACION"))) {
			String order;
			if (orderValue.equals("C")) {
				order = "sujeto";
			}
			else if (orderValue.equals("F")) {
				order = "fecha";
			}
			else {
				throw new AssertionError();
			}
			summary.addEntry("Ordenación por", order);
		}

		if (null != (managementTypeObject = parameters.getValueByName("GESTIPO"))) {
			String managementType;
			if (managementTypeObject.equals("#")) {
				managementType = "caja";
			}
			else if (managementTypeObject.equals("B")) {
				managementType = "banco";
			}
			else {
				throw new AssertionError();
			}
			summary.addEntry("Tipo de gestión", managementType);
		}
		summary.addRangeEntry("Gestión", parameters.getValueByName("GESCODIGO"), parameters.getValueByName("GESNOMBRE"));
		summary.addFromToEntry("Fecha documento", parameters.getValueByName("FDOCINI"), parameters.getValueByName("FDOCFIN"));
		summary.addFromToEntry("Fecha pago", parameters.getValueByName("FPAGINI"), parameters.getValueByName("FPAGFIN"));
		summary.addFromToEntry("Fecha reg. IVA", parameters.getValueByName("FIVAINI"), parameters.getValueByName("FIVAFIN"));
		summary.addFromToEntry("Importe", parameters.getValueByName("IMPORTEINI"), parameters.getValueByName("IMPORTEFIN"));

		// The subject classification lookup adds its own filter description under "sujeto".
		summary.addFilterOf(owner.lookup, "sujeto");

		summary.addSelectionHeader();
	}

	private void buildTable() {
		DateFormatter dateFormatter = new DateFormatter(false);
		IntegerFormatter accountFormatter = new IntegerFormatter(owner.context.getYearStartLevel());
		// layout and table are the same template; pageAt copies it for each page.
		TableLayout layout = table = new TableLayout(getSize(), FontStyle.N);

		layout.addPair("SITUACION", "S.", "XXX");
		layout.addSpacer(4);
		layout.addPair("CONTIP", "", "X");
		layout.addSpacer(4);
		layout.addText("CONCOD", "", accountFormatter);
		layout.addSpacer(6);
		layout.addTextOfWidth("NOMBRE", "Sujeto pasivo", -9);
		layout.addSpacer(6);
		layout.addText("FECHAVEN", "Vencim.", dateFormatter);
		layout.addSpacer(6);
		layout.addTextOfWidth("DOCUMENTO", "Documento", -6);
		layout.addSpacer(6);
		layout.addText("FECHADOC", "F. doc.", dateFormatter);
		layout.addSpacer(6);
		layout.addText("FECHAPAG", "F. pago", dateFormatter);
		layout.addSpacer(6);
		layout.addText("FORMAPAGO", "", new IntegerFormatter(2));
		layout.addSpacer(4);
		layout.addTextOfWidth("F.NOMBRE", "Forma pago", -5);
		layout.addSpacer(4);
		layout.addText("GESCODIGO", "", accountFormatter);
		layout.addSpacer(4);
		layout.addTextOfWidth("GESTION", "Gestión", -4);
		layout.addSpacer(4);
		layout.addText("IMPORTE", "Importe", new DecimalFormatter(9, 2));

		// The row's column names are captured before the total columns are added, so
		// layoutGroupDefault covers only the row columns. TTOTAL's width is spread up to the start
		// of GESTION, and TOTAL goes on a new block sized to end at the right edge of IMPORTE.
		ArrayList names = layout.getColumnNames();
		layout.fitWidth();
		layout.layoutGroupDefault(names);
		layout.addColumnOfWidth("TALONARIO", -1, HAlign.RIGHT);
		layout.distributeWidths(0, layout.getBounds("GESTION").x);
		layout.addColumnOfWidth("TTOTAL", -1, HAlign.RIGHT);
		layout.addNewColumnBlock();
		layout.addColumn("TOTAL", new DecimalFormatter(12, 2));
		java.awt.Rectangle bounds = layout.getBounds("IMPORTE");
		layout.distributeWidths(0, bounds.x + bounds.width);

		// The observation column starts at the x of NOMBRE and is followed by a spacer as wide as
		// IMPORTE; TEXTO, used for the selection summary, gets a line of its own.
		layout.addSpacer(layout.getBounds("NOMBRE").x);
		layout.addColumn("OBSERV", FontStyle.R);
		layout.addSpacer(bounds.width);
		layout.fitWidth();
		layout.addColumn("TEXTO", FontStyle.R, -1);
		layout.fitWidth();
	}

	private boolean writeObservations(TableLayout pageTable, int maxLines) {
		if (observations != null && !observations.isEmpty()) {
			// maxLines is the free height of an empty page, so a blank observation line is printed
			// unless the page is still empty. The method returns true even when the line is
			// skipped, so pageAt loops again without writing a row.
			boolean updateEmpty = pageTable.getAvailableHeight() < maxLines;
			String observation = (String) observations.removeFirst();
			if (updateEmpty || observation.length() > 0) {
				pageTable.setValue("OBSERV", observation);
				pageTable.updateLayout();
			}
			return true;
		}
		return false;
	}

	private Object groupKey() {
		// Subject grouping joins type and code with ":", so "P:120" and "A:120" are separate
		// groups; date grouping uses the due date value itself.
		if (orderKey.equals("C")) {
			return rows.get("CONTIP") + ":" + rows.get("CONCOD");
		}
		else if (orderKey.equals("F")) {
			return rows.get("FECHAVEN");
		}
		else {
			throw new AssertionError();
		}
	}

	private boolean writeGroupTotal(TableLayout pageTable, BigDecimal newGroup) {
		// Returns true when there is nothing to print (not totalizing, or already printed) or
		// after printing, and false only when the page is full, so the caller retries on the next
		// page. After printing, groupTotal becomes newGroup: zero to start the next group, or null
		// at the end so a repeat call prints nothing.
		if (orderKey == null || groupTotal == null) {
			return true;
		}
		if (pageTable.getAvailableHeight() < 1) {
			return false;
		}
		pageTable.setValue("TTOTAL", "Total:");
		pageTable.setValue("TOTAL", groupTotal);
		pageTable.updateAndUnderline("TOTAL", "TOTAL");
		groupTotal = newGroup;
		if (pageTable.getAvailableHeight() > 0) {
			pageTable.updateLayout();
		}
		return true;
	}

	private boolean writeGrandTotal(TableLayout pageTable) {
		if (grandTotal == null) {
			return true;
		}
		if (pageTable.getAvailableHeight() < 1) {
			return false;
		}
		pageTable.setValue("TTOTAL", "Total general:");
		pageTable.setValue("TOTAL", grandTotal);
		pageTable.updateAndUnderline("TOTAL", "TOTAL");
		// Setting grandTotal to null makes later calls return true without printing, so the grand
		// total appears once.
		grandTotal = null;
		return true;
	}

	private void writeRow(TableLayout pageTable) {
		// describeVoucher returns null for a plain row. Otherwise its text replaces the document,
		// and the T.-prefixed fields supply the due, document and payment dates and the bank; the
		// amount and bank name are derived from the same result.
		String fechaproc = owner.describeVoucher(rows);
		BigDecimal amount = PaymentListing.amountOf(rows, fechaproc);
		// Both totals are updated before the row is printed, so a subtotal always includes every
		// row already on paper.
		grandTotal = grandTotal.add(amount);
		groupTotal = groupTotal.add(amount);
		pageTable.setValue("SITUACION", owner.situationLabel(rows, true));
		pageTable.setValue("CONTIP", rows.get("CONTIP"));
		pageTable.setValue("CONCOD", rows.get("CONCOD"));
		pageTable.setValue("NOMBRE", rows.get("C.NOMBREF"));
		pageTable.setValue("FECHAVEN", rows.get((fechaproc == null) ? "FECHAVEN" : "T.FECHAVEN"));
		pageTable.setValue("DOCUMENTO", (fechaproc == null) ? rows.get("DOCUMENTO") : (Object) fechaproc);
		pageTable.setValue("FECHADOC", rows.get((fechaproc == null) ? "FECHADOC" : "T.FECHA"));
		pageTable.setValue("FECHAPAG", rows.get((fechaproc == null) ? "FECHAPAG" : "T.FCARGO"));
		pageTable.setValue("FORMAPAGO", rows.get("FORMAPAGO"));
		pageTable.setValue("F.NOMBRE", rows.get("F.NOMBRE"));
		pageTable.setValue("GESCODIGO", rows.get((fechaproc == null) ? "BANCO" : "T.BANCO"));
		pageTable.setValue("GESTION", PaymentListing.bankName(rows, fechaproc));
		pageTable.setValue("IMPORTE", amount);
		pageTable.updateAndUnderline("SITUACION", "IMPORTE");
		if (observations != null) {
			// Replaces the queue with this row's observation text split into OBSERV column lines,
			// which pageAt writes before the next row.
			observations = pageTable.getColumnValues("OBSERV", rows.getString("OBSERV"));
		}
	}

	private void writeRemainingText(TableLayout pageTable) {
		// The summary is printed only if all its lines fit on the current page; otherwise it is
		// kept for a later page. Setting it to null afterwards stops it printing twice.
		if (summary == null || pageTable.getAvailableHeight() < summary.size()) {
			return;
		}
		while (!summary.isEmpty()) {
			pageTable.setValue("TEXTO", summary.removeFirstLine());
			pageTable.updateLayout();
		}
		summary = null;
	}

	@Override
	public InsetBox pageAt(int index) {
		InsetBox page = newPage();
		// Each page gets a copy of the template; emptyHeight records its free lines, which shows
		// at the end whether anything was written.
		TableLayout pageTable = new TableLayout(table);
		int emptyHeight = pageTable.getAvailableHeight();
		page.addChild(pageTable);
		// The loop runs while there is room and either rows remain or observation lines are
		// queued, so a row's observations finish before the next row or before the closing totals.
		while (pageTable.getAvailableHeight() > 0 && (rows.hasNext() || observations != null && !observations.isEmpty())) {
			if (writeObservations(pageTable, emptyHeight)) {
				continue;
			}
			if (orderKey != null) {
				Object object = groupKey();
				// On a group change the row itself is not written: continue rechecks the same row,
				// which now matches currentGroup. If the subtotal does not fit, break leaves both
				// the subtotal and the row for the next page.
				if (currentGroup != null && !currentGroup.equals(object)) {
					// a new group starts: print the previous group's total first
					if (!writeGroupTotal(pageTable, DecimalConstants.zero)) {
						break;
					}
					currentGroup = object;
					continue;
				}
				else {
					currentGroup = object;
				}
			}
			writeRow(pageTable);
			owner.skipMatches(rowContext, rows);
		}
		// The closing steps run in a fixed order, each only if the one before it fit: group total,
		// grand total, then summary; anything left over is retried on the next call.
		if (!rows.hasNext()) {
			boolean inserted = writeGroupTotal(pageTable, null);
			if (inserted) {
				inserted = writeGrandTotal(pageTable);
			}
			if (inserted) {
				writeRemainingText(pageTable);
			}
		}
		// A page with nothing written is returned as null; otherwise the filled page is returned.
		return (pageTable.getAvailableHeight() < emptyHeight) ? page : null;
	}

}
