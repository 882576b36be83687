package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Paged printing of the listing, with optional group totals, wrapped observation lines and a
 * trailing summary of the selection.
 */
class PaymentReportPages extends PageSource {

	private SQLQuery rows;
	private TableLayout table;
	private String orderKey;
	private SummaryBuilder summary;
	private LinkedList observations;
	private Object currentGroup;
	private HashMap rowContext = new HashMap();
	private BigDecimal groupTotal = DecimalConstants.zero;
	private BigDecimal grandTotal = DecimalConstants.zero;

	final PaymentListing owner;

	PaymentReportPages(PaymentListing x, Rectangle rect, Connection connection, DataRow parameters) throws SQLException {
		super(rect);
		owner = x;
		// orderKey stays null unless totals are requested; a null key turns off both grouping and
		// group totals.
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
				throw new AssertionError();
			}
			summary.addEntry("Tipo de sujeto", subjectTypeName);
		}
		summary.addRangeEntry("Sujeto pasivo", parameters.getValueByName("CONCOD"), parameters.getValueByName("CONNOM"));
		summary.addFromToEntry("Vencimiento", parameters.getValueByName("FVENINI"), parameters.getValueByName("FVENFIN"));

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

		summary.addFilterOf(owner.lookup, "sujeto");

		summary.addSelectionHeader();
	}

	private void buildTable() {
		DateFormatter dateFormatter = new DateFormatter(false);
		IntegerFormatter accountFormatter = new IntegerFormatter(owner.context.getYearStartLevel());
		TableLayout table2 = table = new TableLayout(getSize(), FontStyle.N);

		table2.addPair("SITUACION", "S.", "XXX");
		table2.addSpacer(4);
		table2.addPair("CONTIP", "", "X");
		table2.addSpacer(4);
		table2.addText("CONCOD", "", accountFormatter);
		table2.addSpacer(6);
		table2.addTextOfWidth("NOMBRE", "Sujeto pasivo", -9);
		table2.addSpacer(6);
		table2.addText("FECHAVEN", "Vencim.", dateFormatter);
		table2.addSpacer(6);
		table2.addTextOfWidth("DOCUMENTO", "Documento", -6);
		table2.addSpacer(6);
		table2.addText("FECHADOC", "F. doc.", dateFormatter);
		table2.addSpacer(6);
		table2.addText("FECHAPAG", "F. pago", dateFormatter);
		table2.addSpacer(6);
		table2.addText("FORMAPAGO", "", new IntegerFormatter(2));
		table2.addSpacer(4);
		table2.addTextOfWidth("F.NOMBRE", "Forma pago", -5);
		table2.addSpacer(4);
		table2.addText("GESCODIGO", "", accountFormatter);
		table2.addSpacer(4);
		table2.addTextOfWidth("GESTION", "Gestión", -4);
		table2.addSpacer(4);
		table2.addText("IMPORTE", "Importe", new DecimalFormatter(9, 2));

		ArrayList names = table2.getColumnNames();
		// The main columns are fitted first so the later total and observation columns can line up
		// against their positions.
		table2.fitWidth();
		table2.layoutGroupDefault(names);
		table2.addColumnOfWidth("TALONARIO", -1, HAlign.RIGHT);
		// "Total:" labels are placed to end where the management name column starts.
		table2.distributeWidths(0, table2.getBounds("GESTION").x);
		table2.addColumnOfWidth("TTOTAL", -1, HAlign.RIGHT);
		table2.addNewColumnBlock();
		table2.addColumn("TOTAL", new DecimalFormatter(12, 2));
		java.awt.Rectangle bounds = table2.getBounds("IMPORTE");
		// The TOTAL column is stretched to end at the right edge of IMPORTE, so totals sit under
		// the amounts.
		table2.distributeWidths(0, bounds.x + bounds.width);

		// Observations are indented to start under the subject name column.
		table2.addSpacer(table2.getBounds("NOMBRE").x);
		table2.addColumn("OBSERV", FontStyle.R);
		table2.addSpacer(bounds.width);
		table2.fitWidth();
		table2.addColumn("TEXTO", FontStyle.R, -1);
		table2.fitWidth();
	}

	private boolean writeObservations(TableLayout table2, int maxLines) {
		if (observations != null && !observations.isEmpty()) {
			// When less room is left than a full empty page, blank observation lines are still
			// written, so the leftover lines are not dropped.
			boolean updateEmpty = table2.getAvailableHeight() < maxLines;
			String observation = (String) observations.removeFirst();
			// Blank lines are skipped on a fresh page so a page does not begin with empty space.
			if (updateEmpty || observation.length() > 0) {
				table2.setValue("OBSERV", observation);
				table2.updateLayout();
			}
			return true;
		}
		return false;
	}

	private Object groupKey() {
		if (orderKey.equals("C")) {
			// Subject groups are keyed by type and code, for example "P:1234", so equal codes of
			// different types fall into separate groups.
			return rows.get("CONTIP") + ":" + rows.get("CONCOD");
		}
		else if (orderKey.equals("F")) {
			return rows.get("FECHAVEN");
		}
		else {
			throw new AssertionError();
		}
	}

	private boolean writeGroupTotal(TableLayout table2, BigDecimal newGroup) {
		// A null groupTotal means the last group's total has already been printed.
		if (orderKey == null || groupTotal == null) {
			return true;
		}
		if (table2.getAvailableHeight() < 1) {
			return false;
		}
		table2.setValue("TTOTAL", "Total:");
		table2.setValue("TOTAL", groupTotal);
		table2.updateAndUnderline("TOTAL", "TOTAL");
		// The running total is reset only after the total line is placed; passing null marks the
		// end of the report.
		groupTotal = newGroup;
		if (table2.getAvailableHeight() > 0) {
			table2.updateLayout();
		}
		return true;
	}

	private boolean writeGrandTotal(TableLayout table2) {
		if (grandTotal == null) {
			return true;
		}
		if (table2.getAvailableHeight() < 1) {
			return false;
		}
		table2.setValue("TTOTAL", "Total general:");
		table2.setValue("TOTAL", grandTotal);
		table2.updateAndUnderline("TOTAL", "TOTAL");
		// Set to null so the grand total is printed once, even when pageAt runs again.
		grandTotal = null;
		return true;
	}

	private void writeRow(TableLayout table2) {
		String fechaproc = owner.describeVoucher(rows);
		BigDecimal amount = PaymentListing.amountOf(rows, fechaproc);
		grandTotal = grandTotal.add(amount);
		groupTotal = groupTotal.add(amount);
		table2.setValue("SITUACION", owner.situationLabel(rows, true));
		table2.setValue("CONTIP", rows.get("CONTIP"));
		table2.setValue("CONCOD", rows.get("CONCOD"));
		table2.setValue("NOMBRE", rows.get("C.NOMBREF"));
		table2.setValue("FECHAVEN", rows.get((fechaproc == null) ? "FECHAVEN" : "T.FECHAVEN"));
		table2.setValue("DOCUMENTO", (fechaproc == null) ? rows.get("DOCUMENTO") : (Object) fechaproc);
		table2.setValue("FECHADOC", rows.get((fechaproc == null) ? "FECHADOC" : "T.FECHA"));
		table2.setValue("FECHAPAG", rows.get((fechaproc == null) ? "FECHAPAG" : "T.FCARGO"));
		table2.setValue("FORMAPAGO", rows.get("FORMAPAGO"));
		table2.setValue("F.NOMBRE", rows.get("F.NOMBRE"));
		table2.setValue("GESCODIGO", rows.get((fechaproc == null) ? "BANCO" : "T.BANCO"));
		table2.setValue("GESTION", PaymentListing.bankName(rows, fechaproc));
		table2.setValue("IMPORTE", amount);
		table2.updateAndUnderline("SITUACION", "IMPORTE");
		if (observations != null) {
			// The observation is split into lines that fit the column; pageAt writes them before
			// moving to the next row.
			observations = table2.getColumnValues("OBSERV", rows.getString("OBSERV"));
		}
	}

	private void writeRemainingText(TableLayout table2) {
		// The summary is printed only when it all fits; otherwise it moves to a later page.
		if (summary == null || table2.getAvailableHeight() < summary.size()) {
			return;
		}
		while (!summary.isEmpty()) {
			table2.setValue("TEXTO", summary.removeFirstLine());
			table2.updateLayout();
		}
		summary = null;
	}

	@Override
	public InsetBox pageAt(int index) {
		InsetBox page = newPage();
		TableLayout table2 = new TableLayout(table);
		int availHeight0 = table2.getAvailableHeight();
		page.addChild(table2);
		// Leftover observation lines keep the loop going after the last query row.
		while (table2.getAvailableHeight() > 0 && (rows.hasNext() || observations != null && !observations.isEmpty())) {
			if (writeObservations(table2, availHeight0)) {
				continue;
			}
			if (orderKey != null) {
				Object object = groupKey();
				if (currentGroup != null && !currentGroup.equals(object)) {
					// a new group starts: print the previous group's total first
					if (!writeGroupTotal(table2, DecimalConstants.zero)) {
						break;
					}
					currentGroup = object;
					// The row that started the new group has not been written yet; continue writes
					// it on the next pass, which may be on a new page.
					continue;
				}
				else {
					currentGroup = object;
				}
			}
			writeRow(table2);
			owner.skipMatches(rowContext, rows);
		}
		// Closing totals are written in order: the last group total, then the grand total, then
		// the summary, each only if the one before fit.
		if (!rows.hasNext()) {
			boolean inserted = writeGroupTotal(table2, null);
			if (inserted) {
				inserted = writeGrandTotal(table2);
			}
			if (inserted) {
				writeRemainingText(table2);
			}
		}
		// A page with nothing written on it returns null, which ends the report.
		return (table2.getAvailableHeight() < availHeight0) ? page : null;
	}

}
