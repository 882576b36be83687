/*
 * Lays out the entry-selection report as printed pages from the same stored-procedure query the
 * spreadsheet export uses. Each pageAt call fills one page from a copy of the column template. It
 * prints the optional filter summary, then account headings, movement rows with a running balance,
 * and per-account totals. State carries over between calls: the current account, running debit,
 * credit and balance sums, grand totals, and observation lines still to print. A page that ends
 * inside an account closes with a carry-forward line, and the next page reopens with the previous
 * sums. A null result means there are no more pages.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

class EntrySelectionPager extends PageSource {

	private SQLQuery q;
	private TableLayout table;
	private ArrayList columns;
	private ArrayList detailColumns;
	private boolean obs;
	private boolean separatePages;
	private String cuenta;
	/**
	 * dSum, hSum and sSum are the debit, credit and balance for the current account. dTotal and
	 * hTotal gather the grand totals, and both become null once the grand total line has been
	 * printed.
	 */
	private BigDecimal dSum= DecimalConstants.zero;
	private BigDecimal dTotal= DecimalConstants.zero;
	private BigDecimal hSum= DecimalConstants.zero;
	private BigDecimal hTotal= DecimalConstants.zero;
	private BigDecimal sSum= DecimalConstants.zero;
	private SummaryBuilder items= new SummaryBuilder();
	/**
	 * Holds observation lines that didn't fit on the previous page. They are printed before any
	 * new query row.
	 */
	private LinkedList remainingObservations= new LinkedList();

	final EntrySelectionReport report;

	EntrySelectionPager(EntrySelectionReport parent, Rectangle bnd, Connection con, DataRow r) throws SQLException {
		super(bnd);
		report = parent;
		obs = r.getBooleanByName("OBSERV");
		separatePages = r.getBooleanByName("SPAGCUE");
		addFilterSummary(r);
		defineColumns(r);
		q = parent.buildQuery(con, r);
	}

	private void addFilterSummary(DataRow r) {
		// The summary is filled only once, in the constructor, and addFilterLines drains it, so it
		// appears on the first page only.
		if(!r.getBooleanByName("SELECCION")) return;
		SummaryBuilder i= items;
		Object o;
		i.addRangeEntry("Cuenta inicio", r.getValueByName("CUENTAINI"), r.getValueByName("CUENTAINI_NOM"));
		i.addRangeEntry("Cuenta fin", r.getValueByName("CUENTAFIN"), r.getValueByName("CUENTAFIN_NOM"));
		i.addRangeEntry("Contrapartida", r.getValueByName("CONTRAP"), r.getValueByName("CONTRAP_NOM"));
		i.addRangeEntry("Imputaci\u00f3n", r.getValueByName("IMPUTACION"), r.getValueByName("IMPUTACION_NOM"));
		i.addFromToEntry("Fecha", r.getValueByName("FECHAINI"), r.getValueByName("FECHAFIN"));
		i.addFromToEntry("Importe", r.getValueByName("IMPORTEINI"), r.getValueByName("IMPORTEFIN"));
		i.addRangeEntry("Concepto", r.getValueByName("CONCEP"), r.getValueByName("CONCEP_NOM"));
		if((o = r.getValueByName("REPASO")) != null) i.addEntry("Marca de repaso", ((Boolean) o).booleanValue() ? "S\u00ed" : "No");
		if((o = r.getValueByName("ESDEBE")) != null) i.addEntry("Tipo de apunte", ((Boolean) o).booleanValue() ? "debe" : "haber");
		if(r.getBooleanByName("EXCLSINMOV")) i.addEntry("", "Excluir cuentas sin movimiento");
		i.addSeparator();
	}

	private void defineColumns(DataRow r) {
		boolean files= r.getBooleanByName("DOCASIENTOS");
		// Compact fonts are used when the file number column is added, to make room for the extra
		// column.
		FontStyle head= files ? FontStyle.TABLE_COMPACT : FontStyle.TABLE;
		FontStyle headObs= files ? FontStyle.NOTE_COMPACT : FontStyle.NOTE;
		DecimalFormatter decFmt = new DecimalFormatter(12, 2);

		table = new TableLayout(getSize(), head);
		table.addText("FECHA", "Fecha", new DateFormatter(false));
		table.addSpacer(4);
		table.addText("ASIENTO", "Asiento", new IntegerFormatter(6));
		table.addSpacer(4);
		if(files) {
			table.addText("DOCNUMERO", "Archivo", new IntegerFormatter(6));
			table.addSpacer(4);
		}
		table.addText("LINEA", "Ap.", new IntegerFormatter(4));

		table.addNewColumnBlock();
		table.addTextOfWidth("CONCEP", "Concepto", -7);
		table.addSpacer(4);
		table.addTextOfWidth("DOCUM", "Documento", -9);
		table.addSpacer(4);
		table.addText("DEBE", "Debe", decFmt);
		table.addSpacer(4);
		table.addText("HABER", "Haber", decFmt);
		table.addSpacer(4);
		table.addText("SALDO", "Saldo", decFmt);

		table.addNewColumnBlock();
		if(r.getBooleanByName("IMPUTACIONES")) {
			table.addText("IMPUTACION", FontStyle.NOTE, "Impu.", "1234");
			table.addSpacer(4);
		}
		table.addPair("REPASO", "R", "X");
		table.addSpacer(4);
		table.addText("CONTRAP", "Contrap.", new TextFormatter(report.parameters.getMovementLevel()));
		table.addSpacer(4);
		table.addText("CONTRNOM", FontStyle.TABLE_COMPACT, "", -5);

		// The names are captured before the overlay columns TEXTO, CUENTA, TOTAL and OBSERV are
		// added, so the group layout and the detail row cover only the real table columns.
		columns = table.getColumnNames();

		table.fitWidth();
		table.addColumn("TEXTO", FontStyle.SUMMARY, -1);

		table.fitWidth();
		// The spacer equals the x position of ASIENTO, so account titles start under the Asiento
		// column.
		table.addSpacer(table.getBounds("ASIENTO").x);
		table.addColumn("CUENTA", FontStyle.ACCOUNT_TITLE, -1);

		table.fitWidth();
		Rectangle r1= table.getBounds("DOCUM");
		// The total label is right-aligned to end at the right edge of DOCUM, which puts it just
		// left of the Debe amounts.
		table.addColumn("TOTAL", FontStyle.TOTAL_LABEL, 0, r1.x + r1.width, HAlign.RIGHT);

		r1 = table.getBounds("CONCEP");
		Rectangle r2 = table.getBounds("HABER");
		// Observation lines span from the start of CONCEP to the right edge of HABER.
		table.addColumn("OBSERV", headObs, r1.x, r2.width + r2.x - r1.x, HAlign.LEFT);

		// SALDO, CONTRAP and CONTRNOM are left out because addDetailRow fills them itself: from
		// the running balance, from CUENTA and from NOMBRE.
		detailColumns= new ArrayList(columns);
		detailColumns.remove("SALDO");
		detailColumns.remove("CONTRAP");
		detailColumns.remove("CONTRNOM");
	}

	private void addFilterLines(TableLayout r) {
		while(!items.isEmpty()) {
			r.setValue("TEXTO", items.removeFirstLine());
			r.updateLayout();
		}
		r.layoutGroupDefault(columns);
	}

	/**
	 * Each movement has either a debit or a credit. Both null throws an AssertionError even when
	 * assertions are disabled. For example, a debit of 100 then a credit of 30 leaves sSum at 70.
	 */
	private void accumulateAmounts() {
		BigDecimal d = (BigDecimal) q.get("DEBE");
		BigDecimal h = (BigDecimal) q.get("HABER");
		if(d != null) {
			assert h == null;
			dSum = dSum.add(d);
		}
		else {
			if(h == null) throw new AssertionError();
			assert d == null;
			hSum = hSum.add(h);
		}
		sSum = dSum.subtract(hSum);
	}

	private void addTotalRow(TableLayout r, String title) {
		r.setValue("TOTAL", title + "  " + cuenta + ":");
		r.setValue("DEBE", dSum);
		r.setValue("HABER", hSum);
		r.setValue("SALDO", sSum);
		r.updateAndUnderline("DEBE", "SALDO");
	}

	private void addSubtotalRow(TableLayout lay) {
		// If the next row is another movement of the same account, the page ends with a "Suma y
		// sigue" carry line. Otherwise the account is finished: its sums go into the grand totals
		// and cuenta is cleared.
		if(q.hasNext() && q.get("FECHA") != null) {
			addTotalRow(lay, "Suma y sigue");
		}
		else {
			dTotal = dTotal.add(dSum);
			hTotal = hTotal.add(hSum);
			addTotalRow(lay, "Total");
			cuenta= null;
		}
	}

	private void addObservations(TableLayout lay) {
		LinkedList list= remainingObservations;
		if(list.isEmpty()) return;
		while(!list.isEmpty() && ((String) list.getFirst()).length() == 0) list.removeFirst();
		while(!list.isEmpty() && ((String) list.getLast()).length() == 0)  list.removeLast();
		while(!list.isEmpty() && lay.getAvailableHeight() > 1) {
			lay.setValue("OBSERV", list.removeFirst());
			lay.updateLayout();
		}
	}

	private void addDetailRow(TableLayout r) {
		Iterator it = detailColumns.iterator();
		while(it.hasNext()) {
			String name = (String) it.next();
			r.setValue(name, q.get(name));
		}
		r.setValue("SALDO", sSum);
		r.setValue("CONTRAP", q.get("CUENTA"));
		r.setValue("CONTRNOM", q.get("NOMBRE"));
		r.updateAndUnderline("FECHA", "CONTRNOM");
		String s;
		if(obs) {
			// The observation text is turned into lines for the OBSERV column. These are printed
			// on the next pass of the pageAt loop, possibly on a later page.
			if((s= q.getString("OBSERV")) != null) remainingObservations= r.getColumnValues("OBSERV", s);
		}
	}

	@Override
	public InsetBox pageAt(int offset) {
		InsetBox page= newPage();
		TableLayout lay= new TableLayout(table);
		addFilterLines(lay);
		page.addChild(lay);
		// hasSums starts true when an account is still open from the previous page, so the page
		// closes with that account's subtotal.
		boolean hasContent= false, hasSums = cuenta != null;

		// Looping continues while more than one line is free and there are query rows or pending
		// observations left.
		while(lay.getAvailableHeight() > 1 && (q.hasNext() || !remainingObservations.isEmpty())) {
			addObservations(lay);
			// Observations used up the page, and the page counts as having content.
			if(lay.getAvailableHeight() < 2) {
				hasContent = true;
				break;
			}
			if(!q.hasNext()) break;
			if(q.get("FECHA") == null) {
				// A new account heading first closes the open account with its Total line. With
				// separatePages set, the page ends there so each account starts on a fresh page.
				if(cuenta != null) {
					dTotal = dTotal.add(dSum);
					hTotal = hTotal.add(hSum);
					addTotalRow(lay, "Total");
					cuenta = null;
					hasSums = false;
					hasContent = true;
					if(separatePages) break;
				}
				// A heading needs at least four free lines. Otherwise the row is left unread and
				// the heading moves to the next page.
				if(lay.getAvailableHeight() < 4) break;
				cuenta = q.getString("CUENTA");
				sSum = dSum = hSum = DecimalConstants.zero;
				lay.updateLayout();
				lay.setValue("CUENTA", "Cuenta:   " + cuenta + "   " + q.get("NOMBRE"));
				lay.updateLayout();
				q.next();
				hasContent = true;
				continue;
			}
			// The first movement on a page with nothing printed yet is an account continued from
			// the previous page. It is preceded by "Sumas anteriores", showing the carried sums.
			if(!hasContent) {
				lay.updateLayout();
				addTotalRow(lay, "Sumas anteriores");
				hasContent= true;
			}
			accumulateAmounts();
			addDetailRow(lay);
			hasSums = true;
			q.next();
		}
		if(hasSums) addSubtotalRow(lay);
		// The grand total is printed once, after the last row, when it fits. Setting dTotal and
		// hTotal to null afterwards stops it being printed again.
		if(!q.hasNext() && dTotal != null && lay.getAvailableHeight() > 1) {
			lay.updateLayout();
			lay.setValue("TOTAL", "Total general:");
			lay.setValue("DEBE", dTotal);
			lay.setValue("HABER", hTotal);
			lay.setValue("SALDO", dTotal.subtract(hTotal));
			lay.updateAndUnderline("DEBE", "SALDO");
			hTotal = dTotal = null;
			hasContent = true;
		}
		// Returning null tells the caller there are no more pages.
		return hasContent ? page : null;
	}
}
