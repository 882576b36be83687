/*
 * Lays out and prints the pages of a collection listing, one page per pageAt call, from a query
 * built by the owning CollectionListing. The constructor reads the selection flags, fixes the
 * column layout and runs the query. Each pageAt call then copies the column layout, prints pending
 * observation lines, group subtotals and detail rows until the page is full, and moves the shared
 * cursor forward. Totals, the group key and queued observation lines live in fields, so state
 * carries over from one page to the next. Pages must therefore be requested in order. After the
 * last row, the group total, the grand total and the filter summary are printed once each, on
 * whichever pages have room.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class CollectionListingPage extends PageSource {

/**
 * Supplies the query, the status label, the year parameters and the client-type filter used by
 * this page source.
 */
final CollectionListing factory;
private SQLQuery resultSet;
private TableLayout table;
/**
 * Set only when TOTALIZAR is checked; "C" groups subtotals by client and "F" by due date, and null
 * disables subtotals.
 */
private String orderBy;
/**
 * Non-null only when SELECCION is checked; it is printed whole after the last row, then set to
 * null so it is not printed again.
 */
private SummaryBuilder filterSummary;
/**
 * Null means observations are off; otherwise it holds the wrapped lines of the last row's OBSERV
 * text that are still waiting to be printed.
 */
private LinkedList observations;

/**
 * Grouping value of the previous detail row; null until the first row is read, so no subtotal is
 * printed before it.
 */
private Object groupKey;
/**
 * Set to null once the final group total is printed, which stops later pages from printing it
 * again.
 */
private BigDecimal subtotal = DecimalConstants.zero;
private BigDecimal grandTotal = DecimalConstants.zero;

CollectionListingPage (CollectionListing factory, Rectangle pageSize,
		Connection conn, DataRow par) throws SQLException {
	super(pageSize);
	this.factory = factory;

	if (par.getBooleanByName("TOTALIZAR"))
		orderBy = par.getStringByName("ORDENACION");
	if (par.getBooleanByName("SELECCION"))
		addFilterSummary(par);
	if (par.getBooleanByName("OBSERV"))
		observations = new LinkedList();

	// The layout depends only on the page bounds from the superclass, not on the query, so it can
	// be built before the query runs.
	defineColumns();

	resultSet = factory.buildQuery(conn, par);
	}

/**
 * Builds the lines that describe the chosen filters; the order of the add calls is the order in
 * which the lines are printed.
 */
private void addFilterSummary (DataRow par) {
	filterSummary = new SummaryBuilder();

	// Filtros de rango y de conjuntos.
	filterSummary.addRangeEntry("Cliente", par.getValueByName("CLIENTE"),
		par.getValueByName("CLIENTE_NOM"));
	filterSummary.addRangeEntry("Representante", par.getValueByName("REPRESENTANTE"),
		par.getValueByName("REPRESENTANTE_NOM"));
	filterSummary.addFromToEntry("Vencimiento",
		par.getValueByName("FVENINI"), par.getValueByName("FVENFIN"));

	// Resumen de la situación de las facturas.
	String status = "";
	// Each checked status adds ", name"; substring(2) drops the leading separator, e.g. PENDIENTE
	// and PAGADO give "pendiente, pagado", and no checks list every status.
	if (par.getBooleanByName("PENDIENTE")) status += ", pendiente";
	if (par.getBooleanByName("IMPAGADO")) status += ", impagado";
	if (par.getBooleanByName("REMESADO")) status += ", remesado";
	if (par.getBooleanByName("PAGADO")) status += ", pagado";
	if (status.length() == 0)
		status = "pendiente, impagado, remesado, pagado";
	else
		status = status.substring(2);
	filterSummary.addEntry("Situaci\u00f3n", status);

	// Resumen de las formas de pago.
	if (!par.isNullByName("FORMAPAGO"))
		filterSummary.addRangeEntry("Forma de pago", par.getValueByName("FORMAPAGO"),
			par.getValueByName("FORMAPAGO_NOM"));
	else {
		String tipos = "";
		if (par.getBooleanByName("FPAGT1")) tipos += ", giro";
		if (par.getBooleanByName("FPAGT2")) tipos += ", recibo";
		if (par.getBooleanByName("FPAGT3")) tipos += ", reposici\u00f3n";
		if (par.getBooleanByName("FPAGT4")) tipos += ", pagar\u00e9";
		if (par.getBooleanByName("FPAGT5")) tipos += ", contado";
		if (tipos.length() == 0)
			tipos = "giro, recibo, reposici\u00f3n, pagar\u00e9, contado";
		else
			tipos = tipos.substring(2);
		filterSummary.addEntry("Tipos de formas de pago", tipos);
		}

	// Resumen de la ordenación del listado.
	String s;
	// Only "C" and "F" are accepted; any other non-null value raises AssertionError.
	if (null != (s = par.getStringByName("ORDENACION"))) {
		if ("C".equals(s))
			s = "cliente";
		else if ("F".equals(s))
			s = "fecha";
		else 
			throw new AssertionError();
		filterSummary.addEntry("Ordenaci\u00f3n por", s);
		}

	// Resumen del tipo de gestión, y que se haya seleccionado.
	Object o;
	// Each accepted GESTIPO code maps to a readable name; an unknown code raises AssertionError
	// and a null value skips the entry.
	if (null != (o = par.getValueByName("GESTIPO"))) {
		if (o.equals("#"))
			s = "caja";
		else if (o.equals("B"))
			s = "banco";
		else if (o.equals("R"))
			s = "cobrador";
		else if (o.equals("A"))
			s = "reembolso";
		else
			throw new AssertionError();
		filterSummary.addEntry("Tipo de gesti\u00f3n", s);
		}
	filterSummary.addRangeEntry("Gesti\u00f3n", par.getValueByName("GESCODIGO"),
		par.getValueByName("GESNOMBRE"));

	// Filtros de fechas y de importe.
	filterSummary.addFromToEntry("Fecha documento",
		par.getValueByName("FDOCINI"), par.getValueByName("FDOCFIN"));
	filterSummary.addFromToEntry("Fecha pago",
		par.getValueByName("FPAGINI"), par.getValueByName("FPAGFIN"));
	filterSummary.addFromToEntry("Fecha reg. IVA",
		par.getValueByName("FIVAINI"), par.getValueByName("FIVAFIN"));
	filterSummary.addFromToEntry("Importe",
		par.getValueByName("IMPORTEINI"), par.getValueByName("IMPORTEFIN"));

	// Resumen del filtro de tipos de cliente.
	filterSummary.addFilterOf(factory.clientTypeLookup, "cliente");
	filterSummary.addSelectionHeader();
	}

private void defineColumns () {
	IntegerFormatter f = new IntegerFormatter(factory.parameters.getYearStartLevel());
	DateFormatter d = new DateFormatter(false);

	TableLayout table = this.table = new TableLayout(
		getBounds(), FontStyle.M);
	table.addPair("SITUACION", "S.", "Rem");
	table.addSpacer(4);
	table.addText("CLIENTE", "", f);
	table.addSpacer(4);
	table.addTextOfWidth("NOMBRE", "Cliente", -10);
	table.addSpacer(6);
	table.addText("FECHAVEN", "Vencim.", d);
	table.addSpacer(4);
	table.addTextOfWidth("DOCUMENTO", "Documento", -6);
	table.addSpacer(6);
	table.addText("FECHADOC", "F. doc.", d);
	table.addSpacer(4);
	table.addText("FECHAPAG", "F. pago", d);
	table.addSpacer(4);
	table.addTextOfWidth("F.NOMBRE", "Forma pago", -5);
	table.addSpacer(6);
	table.addPair("GESTIPO", "Tipo", "XXX");
	table.addSpacer(4);
	table.addTextOfWidth("TG.NOMBREF", "Gestión", -5);
	table.addSpacer(6);
	table.addText("REMESA", "Rem.", new IntegerFormatter(6));
	table.addSpacer(4);
	table.addPair("TIPOREM", "", "X");
	table.addSpacer(4);
	table.addText("IMPORTE", "Importe",
		new DecimalFormatter(9, 2));

	// The names are captured before the totals columns are added, so the group layout covers only
	// the detail columns.
	ArrayList columns = table.getColumnNames();

	table.fitWidth();
	table.layoutGroupDefault(columns);
	// The totals line is a right-aligned label column followed, in its own block, by the TOTAL
	// amount.
	table.addColumnOfWidth("TTOTAL", -1, HAlign.RIGHT);
	table.addNewColumnBlock();
	table.addColumn("TOTAL", new DecimalFormatter(12, 2));

	Rectangle r = table.getBounds("IMPORTE");
	// Spreads the totals block over the width from the left edge to the right edge of IMPORTE, so
	// TOTAL lines up under the amounts.
	table.distributeWidths(0, r.x + r.width);
	// A spacer as wide as NOMBRE's x offset makes observation lines start under the client name.
	table.addSpacer(table.getBounds("NOMBRE").x);
	table.addColumn("OBSERV", FontStyle.R);
	table.addSpacer(r.width);
	table.fitWidth();
	// TEXTO is a separate full-width row used only for the filter summary lines.
	table.addColumn("TEXTO", FontStyle.R);
	table.fitWidth();
	}

@Override
public InsetBox pageAt (int page) {
	// Tracks whether anything reached this page; an empty page makes the method return null.
	InsetBox box = newPage();
	boolean done = false;

	// Each page works on its own copy of the layout, so filling it leaves the template untouched.
	TableLayout pageTable = new TableLayout(table);
	box.addChild(pageTable);

	while (pageTable.getAvailableHeight() > 0
	&& (resultSet.hasNext()
	 || (observations != null && !observations.isEmpty()))) {
		// Queued observation lines of the previous row are drained before the next row is read,
		// even when this carries them onto a new page.
		if (observations != null && !observations.isEmpty()) {
			String line = (String) observations.removeFirst();

			// No imprimir líneas vacías mientras no se haya
			// impreso nada en esta página.
			if (!done && line.length() <= 0)
				continue;

			done = true;
			pageTable.setValue("OBSERV", line);
			pageTable.updateLayout();
			continue;
			}

		// Si hay totalización, imprimir el subtotal al cambiar
		// de grupo.
		if (orderBy != null) {
			Object current = null;
			if (orderBy.equals("C"))
				current = resultSet.get("CLIENTE");
			else if (orderBy.equals("F"))
				current = resultSet.get("FECHAVEN");
			else 
				throw new AssertionError();
			// On a change of group key the subtotal line is printed and the loop continues without
			// consuming the row; on the next pass the keys match and the row itself is printed.
			if (groupKey != null && !groupKey.equals(current)) {
				// With no room left, the loop stops and leaves the subtotal and row pending, so
				// the next page starts with the subtotal.
				if (pageTable.getAvailableHeight() < 1)
					break;

				pageTable.setValue("TOTAL", subtotal);
				pageTable.setValue("TTOTAL", "Total:");
				pageTable.updateAndUnderline("TOTAL", "TOTAL");
				subtotal = DecimalConstants.zero;
				done = true;
				groupKey = current;

				if (pageTable.getAvailableHeight() > 0)
					pageTable.updateLayout();
				continue;
				}
			groupKey = current;
			}

		// The amount is added to both running totals before it is printed, so a subtotal always
		// includes every row of its group.
		BigDecimal amount = CollectionListing.computeAmount(resultSet);
		grandTotal = grandTotal.add(amount);
		subtotal = subtotal.add(amount);
		pageTable.setValue("SITUACION", factory.statusLabel(resultSet, true));
		pageTable.setValue("CLIENTE", resultSet.get("CLIENTE"));
		pageTable.setValue("NOMBRE", resultSet.get("C.NOMBREF"));
		pageTable.setValue("FECHAVEN", resultSet.get("FECHAVEN"));
		pageTable.setValue("DOCUMENTO", resultSet.get("DOCUMENTO"));
		pageTable.setValue("FECHADOC", resultSet.get("FECHADOC"));
		pageTable.setValue("FECHAPAG", resultSet.get("FECHAPAG"));
		pageTable.setValue("F.NOMBRE", resultSet.get("F.NOMBRE"));
		pageTable.setValue("GESTIPO", CollectionListing.managementLabel(resultSet, true));
		pageTable.setValue("TG.NOMBREF", resultSet.get("TG.NOMBREF"));
		pageTable.setValue("REMESA", resultSet.get("R.CODIGO"));
		pageTable.setValue("TIPOREM", resultSet.get("R.TIPO"));
		pageTable.setValue("IMPORTE", amount);
		pageTable.updateAndUnderline("SITUACION", "IMPORTE");

		// Obtener las líneas de texto que tendrá la columna OBSERV.
		if (observations != null)
			observations = pageTable.getColumnValues(
				"OBSERV", resultSet.getString("OBSERV"));

		done = true;
		// The cursor moves forward only after the row has been fully printed.
		resultSet.next();
		}

	// The trailer lines run only once the rows are exhausted; each prints only if it fits, and is
	// otherwise left for the next page.
	if (!resultSet.hasNext()) {
		// Imprimir si es necesario el total del último grupo.
		if (orderBy != null && subtotal != null && 
			pageTable.getAvailableHeight() > 0) {
			pageTable.setValue("TTOTAL", "Total:");
			pageTable.setValue("TOTAL", subtotal);
			pageTable.updateAndUnderline("TOTAL", "TOTAL");
			pageTable.updateLayout();
			subtotal = null;
			done = true;
			}

		// Imprimir si es necesario el total general.
		if (grandTotal != null &&
			pageTable.getAvailableHeight() > 0) {
			pageTable.setValue("TTOTAL", "Total general:");
			pageTable.setValue("TOTAL", grandTotal);
			pageTable.updateAndUnderline("TOTAL", "TOTAL");
			grandTotal = null;
			done = true;
			}

		// Imprimir el resumen de filtros, si es procedente.
		if (filterSummary != null &&
			pageTable.getAvailableHeight() >= filterSummary.size()) {
			while (!filterSummary.isEmpty()) {
				pageTable.setValue("TEXTO",
					filterSummary.removeFirstLine());
				pageTable.updateLayout();
				}
			filterSummary = null;
			done = true;
			}
		}

	// Returning null for a page with nothing on it marks the end of the listing.
	return (done ? box : null);
	}

}
