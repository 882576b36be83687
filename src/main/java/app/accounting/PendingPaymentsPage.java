/*
 * Paginates the pending-payments query into a printed listing: one line per payment, optional
 * wrapped observation lines under each payment, optional subtotals whenever the grouping key
 * changes, then a grand total and an optional filter summary at the end. The constructor reads the
 * flags: TOTALIZAR enables grouping by ORDENACION, SELECCION builds the summary and OBSERV enables
 * observations; then it builds the template and runs the query. pageAt is stateful: cursor
 * position, pending observation lines, previous key and totals carry over, so pageIndex is not
 * used and each call continues where the last stopped.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Página de un documento generado por el listado de pagos pendientes.
 */
class PendingPaymentsPage extends PageSource {

    final PendingPaymentsReport report;
    private SQLQuery rows;
    /** tabla de plantillas de línea */
    private TableLayout table;
    /**
     * Null when totals are off; "C" groups by subject, "F" by due date.
     */
    private String orderingKey;
    private SummaryBuilder filterSummary;
    /**
     * Null when observations are off; otherwise holds the lines of the last payment's observation
     * still to be printed, possibly after a page break.
     */
    private LinkedList observationLines;
    private Object previousGroupKey;
    /**
     * Both totals are set to null once printed, so the closing lines are written only once even if
     * pageAt is called again.
     */
    private BigDecimal groupTotal = DecimalConstants.zero;
    private BigDecimal grandTotal = DecimalConstants.zero;

    /**
     * @param report listado de pagos pendientes
     * @param dest espacio destinado a esta página
     * @param c conexión
     * @param filter selección seleccionada
     * @throws SQLException error SQL
     */
    PendingPaymentsPage(PendingPaymentsReport report, Rectangle dest, Connection c,
            DataRow filter) throws SQLException {

    	super(dest);
    	this.report = report;
    	
    	if(filter.getBooleanByName("TOTALIZAR"))
    		orderingKey = filter.getStringByName("ORDENACION");
    	if(filter.getBooleanByName("SELECCION"))
    		buildFilterSummary(filter);
    	if(filter.getBooleanByName("OBSERV"))
    		observationLines = new LinkedList<>();
    	buildTable();
        rows = report.buildQuery(c, filter);
    }

    private void buildFilterSummary(DataRow prefs) {

        filterSummary = new SummaryBuilder();
        Object contip;
        // Only P and A are accepted; any other value raises AssertionError.
        if (null != (contip = prefs.getValueByName("CONTIP"))) {
            String s;
            if (contip.equals("P"))
                s = "proveedor";
            else if (contip.equals("A"))
                s = "acreedor";
            else
                throw new AssertionError();
            filterSummary.addEntry("Tipo de sujeto", s);
        }
        filterSummary.addRangeEntry("Sujeto pasivo",
        		prefs.getValueByName("CONCOD"), prefs.getValueByName("CONNOM"));
        filterSummary.addFromToEntry("Vencimiento", prefs.getValueByName("FECHAINI"),
        		prefs.getValueByName("FECHAFIN"));

        Object formapago;
        if (null != (formapago = prefs.getValueByName("FORMAPAGO")))
            filterSummary.addRangeEntry("Forma de pago", formapago, prefs.getValueByName("FORMAPAGO_NOM"));
        else {
            // Builds a list such as ", recibo, pagaré" (boxes 2 and 4) and strips the leading ", "
            // to get "recibo, pagaré"; with no box ticked all five are named, since the query then
            // applies no type condition.
            String s = "";
            if (prefs.getBooleanByName("FPAGT1"))
                s += ", giro";
            if (prefs.getBooleanByName("FPAGT2"))
                s += ", recibo";
            if (prefs.getBooleanByName("FPAGT3"))
                s += ", reposición";
            if (prefs.getBooleanByName("FPAGT4"))
                s += ", pagaré";
            if (prefs.getBooleanByName("FPAGT5"))
            	s += ", contado";

            if (s.length() == 0)
                s = "giro, recibo, reposición, pagaré, contado";
            else
                s = s.substring(2);

            filterSummary.addEntry("Tipos de formas de pago", s);
        }

        Object ordenacion;
        if (null != (ordenacion = prefs.getValueByName("ORDENACION"))) {
            String s;
            if (ordenacion.equals("C"))
                s = "sujeto";
            else if (ordenacion.equals("F"))
                s = "fecha";
            else
                throw new AssertionError();
            filterSummary.addEntry("Ordenación por", s);
        }

        Object gestipo;
        if (null != (gestipo = prefs.getValueByName("GESTIPO"))) {
        	String s;
            if(gestipo.equals("#"))
            	s = "caja";
            else if(gestipo.equals("B"))
            	s = "banco";
            else
                throw new AssertionError();
            filterSummary.addEntry("Tipo de gestión", s);
        }

        filterSummary.addRangeEntry("Gestión", prefs.getValueByName("GESCODIGO"),
        		prefs.getValueByName("GESNOMBRE"));
        filterSummary.addFilterOf(report.subjectClassifier, "sujeto");
        filterSummary.addSelectionHeader();
    }

    private void buildTable() {

    	DateFormatter df = new DateFormatter(false);
    	IntegerFormatter cf = new IntegerFormatter(report.dataSource.getYearStartLevel());
    	// The template holds the payment row, then a total row, an observation row and a summary
    	// text row.
    	TableLayout t = table = new TableLayout(getSize(), FontStyle.TITLE);
    	
    	t.addPair("CONTIP", "", "X");
    	t.addSpacer(4);
    	t.addText("CONCOD", "", cf);
    	t.addNewColumnBlock();
    	t.addTextOfWidth("NOMBRE", "Sujeto pasivo", -11);
    	t.addNewColumnBlock();
    	t.addText("FECHAVEN", "Vencim.", df);
    	t.addNewColumnBlock();
    	t.addTextOfWidth("DOCUMENTO", "Documento", -6);
    	t.addNewColumnBlock();
    	t.addText("FECHADOC", "F. doc.", df);
    	t.addNewColumnBlock();
    	t.addText("FORMAPAGO", "", new IntegerFormatter(2));
    	t.addNewColumnBlock();
    	t.addTextOfWidth("F.NOMBRE", "Forma pago", -5);
    	t.addNewColumnBlock();
    	t.addText("GESCODIGO", "", cf);
    	t.addNewColumnBlock();
    	t.addTextOfWidth("GESTION", "Gestión", -4);
    	t.addNewColumnBlock();
    	t.addText("IMPORTE", "Importe", new DecimalFormatter(9, 2));
    	// Only the payment-row columns, taken before the total and text columns are added.
    	ArrayList grupo = t.getColumnNames();
        t.fitWidth();
        t.layoutGroupDefault(grupo);

        // The total label and value share the width from 0 to IMPORTE's right edge, so the total
        // lines up with the amount column.
        t.addColumnOfWidth("TTOTAL", -1, HAlign.RIGHT);
        t.addNewColumnBlock();
        t.addColumn("TOTAL", new DecimalFormatter(12, 2));
        Rectangle b = t.getBounds("IMPORTE");
        t.distributeWidths(0, b.x + b.width);
        // Observations are indented to the NOMBRE column's x position, with a spacer of IMPORTE's
        // width after them.
        t.addSpacer(t.getBounds("NOMBRE").x);
        t.addColumn("OBSERV", FontStyle.PLAIN);
        t.addSpacer(b.width);
        t.fitWidth();
        t.addColumn("TEXTO", FontStyle.PLAIN, -1);
        t.fitWidth();
    }

	@Override
	public InsetBox pageAt(int pageIndex) {

		// Set to 1 whenever something is written; staying 0 makes the page null.
		int lines = 0;
		InsetBox info = newPage();
		TableLayout layout = new TableLayout(table);
		info.addChild(layout);

		// Continues while there is room and either payments or pending observation lines remain.
		while(layout.getAvailableHeight() > 0 && (rows.hasNext() ||
				observationLines != null && !observationLines.isEmpty())) {

			// observaciones del registro anterior
			if(observationLines != null && !observationLines.isEmpty()) {
				String l = (String)observationLines.removeFirst();
				// A blank line is dropped when nothing has been written on this page yet, so a
				// page never starts with an empty observation line.
				if(lines != 0 || l.length() > 0) {
	                lines = 1;
		            layout.setValue("OBSERV", l);
		            layout.updateLayout();
				}
	            continue;
			}

			// comprobar totalización registro
			if(orderingKey != null) {
				Object key = null;
				if(orderingKey.equals("C"))
					key = rows.get("CONTIP") + ":" + rows.get("CONCOD");
				else if(orderingKey.equals("F"))
					key = rows.get("FECHAVEN");
				else
					throw new AssertionError();

				// On a key change the previous group's subtotal is printed instead of a payment;
				// the row is not consumed, so the next pass prints it with previousGroupKey
				// already matching. With no room, both move to the next page.
				if(previousGroupKey != null && !previousGroupKey.equals(key)) {
					if(layout.getAvailableHeight() < 1)
						break;
					layout.setValue("TOTAL", groupTotal);
		        	layout.setValue("TTOTAL", "Total:");
		            layout.updateAndUnderline("TOTAL", "TOTAL");
		            groupTotal = DecimalConstants.zero;
	                lines = 1;
					previousGroupKey = key;
		        	if(layout.getAvailableHeight() > 0)
		        		layout.updateLayout();
		            continue;
				}

				previousGroupKey = key;
			}

			// Total registro
			BigDecimal importe = CollectionListing.computeAmount(rows);
            grandTotal = grandTotal.add(importe);
            groupTotal = groupTotal.add(importe);

            layout.setValue("CONTIP", rows.get("CONTIP"));
            layout.setValue("CONCOD", rows.get("CONCOD"));
            layout.setValue("NOMBRE", rows.get("C.NOMBREF"));
            layout.setValue("FECHAVEN", rows.get("FECHAVEN"));
            layout.setValue("DOCUMENTO", rows.get("DOCUMENTO"));
            layout.setValue("FECHADOC", rows.get("FECHADOC"));
            layout.setValue("FORMAPAGO", rows.get("FORMAPAGO"));
            layout.setValue("F.NOMBRE", rows.get("F.NOMBRE"));
            // The management code column shows the BANCO value.
            layout.setValue("GESCODIGO", rows.get("BANCO"));
            layout.setValue("GESTION", PendingPaymentsReport.describeBank(rows));
            layout.setValue("IMPORTE", importe);
            layout.updateAndUnderline("CONTIP", "IMPORTE");
            // Replaces the queue with this payment's observation split to fit the OBSERV column;
            // the lines are printed on the following passes.
            if(observationLines != null)
            	observationLines = layout.getColumnValues("OBSERV",
            		rows.getString("OBSERV"));
            lines = 1;
            rows.next();
		}

        // After the last payment: last group subtotal, grand total, then summary, each only if
        // there is room and not yet printed; anything that does not fit leaves lines at 1 so
        // another page is requested.
        if (!rows.hasNext()) {
            if (orderingKey != null && groupTotal != null &&
            		layout.getAvailableHeight() > 0) {
                layout.setValue("TTOTAL", "Total:");
                layout.setValue("TOTAL", groupTotal);
                layout.updateAndUnderline("TOTAL", "TOTAL");
                layout.updateLayout();
                groupTotal = null;
                lines = 1;
            }
            if (grandTotal != null &&
                    layout.getAvailableHeight() > 0) {
                layout.setValue("TTOTAL", "Total general:");
                layout.setValue("TOTAL", grandTotal);
                layout.updateAndUnderline("TOTAL", "TOTAL");
                grandTotal = null;
                lines = 1;
            }
            // The summary is printed only if all of it fits; otherwise it waits for the next page.
            if (filterSummary != null &&
                    layout.getAvailableHeight() >= filterSummary.size()) {
                while(!filterSummary.isEmpty()) {
                    layout.setValue("TEXTO", filterSummary.removeFirstLine());
                    layout.updateLayout();
                }
                filterSummary = null;
                lines = 1;
            }
        }
        
        // Null means no line was added, ending the document.
        return lines != 0 ? info : null;
	}
}
