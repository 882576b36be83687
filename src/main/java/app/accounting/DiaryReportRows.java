/*
 * Lays out the journal listing one page at a time from the INF_DIARIO procedure. The constructor
 * builds a column template, runs the query with five parameters taken from the option row and
 * consumes the leading carried-forward row. Each pageAt call copies the template onto a fresh page
 * and keeps reading the same cursor while height allows, so the entry and date in progress, the
 * running sums and any unprinted note lines live in fields and carry over between calls. Rows with
 * an ASIENTO value head an entry and carry its totals; the rows after them are its lines. A page
 * ends with a carried-forward or final sum, and null signals nothing left.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.XDate;

class DiaryReportRows extends PageSource {

    private SQLQuery query;
    private TableLayout table;
    private DataRow params;

    /**
     * Date and entry number of the block being printed; they decide when entry and daily totals
     * are due.
     */
    private XDate lastDate;
    private Integer lastEntry;

    /**
     * Totals from the current entry's heading row, shown on "Total Asiento".
     */
    private BigDecimal entryDebit = DecimalConstants.zero;
    private BigDecimal entryCredit = DecimalConstants.zero;
    /**
     * Daily totals, summed from entry headings and reset after each "Total diario".
     */
    private BigDecimal totalDebit = DecimalConstants.zero;
    private BigDecimal totalCredit = DecimalConstants.zero;
    /**
     * Running totals of line amounts for the whole listing, starting from the carried-forward row;
     * printed at the top and bottom of every page.
     */
    private BigDecimal sumDebit = DecimalConstants.zero;
    private BigDecimal sumCredit = DecimalConstants.zero;

    /**
     * Note text already split for the OBSERV column, waiting to be printed one piece per row,
     * possibly on the next page.
     */
    private LinkedList pendingNotes = new LinkedList();
    final JournalReport report;

    DiaryReportRows(JournalReport contextReport, Rectangle outputBounds, Connection dbConn, DataRow paramRec)
            throws SQLException {
        super(outputBounds);
        this.report = contextReport;
        this.params = paramRec;

        buildColumns();
        // The five markers are filled in this order, which must match the procedure's parameter
        // order.
        this.query = new SQLQuery(dbConn, "CALL INF_DIARIO (?,?,?,?,?)");
        int p = 1;
        this.query.set(p++, paramRec.getValueByName("FECHAINI"));
        this.query.set(p++, paramRec.getValueByName("FECHAFIN"));
        this.query.set(p++, paramRec.getValueByName("DIARIO"));
        this.query.set(p++, paramRec.getValueByName("OBSERV"));
        this.query.set(p++, paramRec.getValueByName("INDICARIO"));
        this.query.run();
        // The first row holds the amounts carried forward, without entry or line
        if (this.query.hasNext()) {
            if (this.query.get("ASIENTO") != null || this.query.get("LINEA") != null)
                throw new AssertionError();
            // With an empty result these sums stay zero and the loop never starts.
            this.sumDebit = this.query.getBigDecimal("DEBE");
            this.sumCredit = this.query.getBigDecimal("HABER");
            // Advances past the carried-forward row so pageAt starts on the first entry.
            this.query.next();
        }
    }

    private void buildColumns() {
        boolean includeDocs = this.params.getBooleanByName("DOCASIENTOS");
        // Printing the file number needs the wider column, so the normal font is used; otherwise
        // the compact one.
        FontStyle dataStyle = includeDocs ? FontStyle.NORMAL : FontStyle.COMPACT;
        DecimalFormatter amountFormat = new DecimalFormatter(11, 2);

        TableLayout layout = this.table = new TableLayout(getSize(), dataStyle);
        layout.addText("FECHA", "Fecha", new DateFormatter());
        layout.addSpacer(4);
        layout.addText("ASIENTO", "Asiento", new IntegerFormatter(6));
        layout.addSpacer(4);
        if (includeDocs) {
            layout.addText("DOCNUMERO", "Archivo", new IntegerFormatter(6));
            layout.addSpacer(4);
        }
        layout.addText("LINEA", "Línea", new IntegerFormatter(4));
        layout.addNewColumnBlock();
        layout.addText("CUENTA", "Cuenta", new TextFormatter(this.report.journalSettings.getMovementLevel()));
        layout.addNewColumnBlock();
        layout.addTextOfWidth("NOMBRE", "", -21);
        layout.addNewColumnBlock();
        layout.addTextOfWidth("CONCEP", "Concepto", -10);
        layout.addNewColumnBlock();
        layout.addTextOfWidth("DOCUM", "Documento", -11);
        layout.addText("DEBE", "Debe", amountFormat);
        layout.addNewColumnBlock();
        layout.addText("HABER", "Haber", amountFormat);
        // Names are captured before the extra rows are added, so layoutGroupDefault groups only
        // the main columns.
        ArrayList groupNames = layout.getColumnNames();
        // Fitting first fixes the column positions read just below.
        layout.fitWidth();
        Rectangle n = layout.getBounds("NOMBRE");
        Rectangle d = layout.getBounds("DOCUM");
        // OBSERV spans from the left edge of NOMBRE to the right edge of DOCUM: with n.x 100, d.x
        // 300 and d.width 60 it is 300 + 60 - 100 = 260 wide.
        layout.addColumn("OBSERV", FontStyle.REMARK, n.x, d.width + d.x - n.x);
        Rectangle conc = layout.getBounds("CONCEP");
        // TOTAL covers the same right edge but starts earlier, at CONCEP.
        layout.addColumn("TOTAL", FontStyle.REMARK, conc.x, d.width + d.x - conc.x);
        layout.addColumn("TEXTO", FontStyle.REMARK, -1);
        layout.fitWidth();
        layout.layoutGroupDefault(groupNames);
    }

    @Override
    public InsetBox pageAt(int pageIndex) throws SQLException {
        InsetBox shell = newPage();
        TableLayout layout = new TableLayout(this.table);
        shell.addChild(layout);
        boolean pageHasData = false;
        // Each page that still has rows opens with the sum carried from earlier pages.
        if (this.query.hasNext()) {
            layout.updateLayout();
            layout.setValue("OBSERV", "Suma anterior:");
            layout.setValue("DEBE", this.sumDebit);
            layout.setValue("HABER", this.sumCredit);
            layout.addRuleAcross("OBSERV", "HABER");
            layout.updateLayout();
            layout.updateLayout();
        }
        // The loop stops once available height falls to this reserve, which keeps room for the
        // closing sum lines; one more is kept when journal-type banners are printed, since each
        // heading then takes an extra row.
        int reserve = 5;
        if (this.params.getBooleanByName("INDICARIO"))
            reserve++;
        // lastEntry still set after the cursor ends means the final entry and day totals are still
        // owed, so the loop runs once more to print them.
        while (layout.getAvailableHeight() > reserve && (this.lastEntry != null || this.query.hasNext()
                || !this.pendingNotes.isEmpty())) {
            if (!this.pendingNotes.isEmpty()) {
                // At the top of a page empty note pieces are dropped, so a page never opens with
                // blank rows.
                if (!pageHasData)
                    while (!this.pendingNotes.isEmpty() && ((String) this.pendingNotes.getFirst()).length() == 0)
                        this.pendingNotes.removeFirst();
                if (!this.pendingNotes.isEmpty()) {
                    pageHasData = true;
                    layout.setValue("OBSERV", this.pendingNotes.removeFirst());
                    layout.updateLayout();
                    continue;
                }
            }
            Integer asiento = null;
            XDate fecha = null;
            if (this.query.hasNext()) {
                asiento = this.query.getInteger("ASIENTO");
                fecha = this.query.getDate("FECHA");
                if (this.lastEntry == null)
                    this.lastEntry = asiento;
                if (this.lastDate == null)
                    this.lastDate = fecha;
            }
            // Totals are due at the end of data, or at a new heading when totalizing entries or
            // when the date changed; a new entry on the same date without totalizing goes straight
            // to its heading.
            if (!this.query.hasNext() || (asiento != null && !asiento.equals(this.lastEntry)
                    && (this.params.getBooleanByName("TOTALIZAR") || !fecha.equals(this.lastDate)))) {
                pageHasData = true;
                // At the end of data asiento is null, which clears lastEntry and lets the loop end
                // after this pass.
                this.lastEntry = asiento;
                layout.updateLayout();
                layout.addRuleAcross("TOTAL", "HABER");
                if (this.params.getBooleanByName("TOTALIZAR")) {
                    layout.setValue("TOTAL", "Total Asiento");
                    layout.setValue("DEBE", this.entryDebit);
                    layout.setValue("HABER", this.entryCredit);
                    // compareTo ignores scale, so 10.0 against 10.00 is not flagged as unbalanced.
                    if (this.entryDebit.compareTo(this.entryCredit) != 0)
                        layout.setValue("OBSERV", "### DESCUADRE ###");
                    layout.updateLayout();
                }
                // A null fecha means the data ended, which always closes the last day.
                if (fecha == null || !fecha.equals(this.lastDate)) {
                    layout.setValue("TOTAL", "Total diario");
                    layout.setValue("DEBE", this.totalDebit);
                    layout.setValue("HABER", this.totalCredit);
                    layout.updateLayout();
                    this.lastDate = fecha;
                    this.totalDebit = DecimalConstants.zero;
                    this.totalCredit = DecimalConstants.zero;
                    // With one page per day the page ends right after the daily total.
                    if (this.params.getBooleanByName("SPAGDIAS"))
                        break;
                }
                // The heading that triggered the totals is read again on the next pass, now
                // matching lastEntry.
                continue;
            }
            if (asiento != null) {
                this.lastEntry = asiento;
                if (pageHasData) {
                    layout.updateLayout();
                    layout.addRuleAcross("FECHA", "HABER");
                    layout.updateLayout();
                }
                if (this.params.getBooleanByName("INDICARIO")) {
                    layout.setValue("OBSERV", "<<< " + this.query.get("DIARIO") + " >>>");
                    layout.updateLayout();
                }
                layout.setValue("FECHA", this.query.get("FECHA"));
                layout.setValue("ASIENTO", this.query.get("ASIENTO"));
                if (this.params.getBooleanByName("DOCASIENTOS"))
                    layout.setValue("DOCNUMERO", this.query.get("DOCNUMERO"));
                this.entryDebit = this.query.getBigDecimal("DEBE");
                this.entryCredit = this.query.getBigDecimal("HABER");
                this.totalDebit = this.totalDebit.add(this.entryDebit);
                this.totalCredit = this.totalCredit.add(this.entryCredit);
                // A heading must be followed by a line row; otherwise the entry has no lines and
                // the listing stops.
                this.query.next();
                if (!this.query.hasNext() || this.query.get("LINEA") == null)
                    throw new SQLException("El asiento " + this.lastEntry + " no tiene apuntes.");
            }
            layout.setValue("LINEA", this.query.get("LINEA"));
            layout.setValue("CUENTA", this.query.get("CUENTA"));
            layout.setValue("NOMBRE", this.query.get("NOMBRE"));
            layout.setValue("CONCEP", this.query.get("CONCEP"));
            layout.setValue("DOCUM", this.query.get("DOCUM"));
            layout.setValue("DEBE", this.query.get("DEBE"));
            layout.setValue("HABER", this.query.get("HABER"));
            // Only the first line after a heading has asiento set, so its underline starts at
            // FECHA to include the heading values; later lines underline from LINEA.
            if (asiento == null)
                layout.updateAndUnderline("LINEA", "HABER");
            else
                layout.updateAndUnderline("FECHA", "HABER");
            // Null amounts are skipped, so a line with only a credit adds nothing to the debit
            // sum.
            BigDecimal d = this.query.getBigDecimal("DEBE");
            if (d != null)
                this.sumDebit = this.sumDebit.add(d);
            BigDecimal h = this.query.getBigDecimal("HABER");
            if (h != null)
                this.sumCredit = this.sumCredit.add(h);
            if (this.params.getBooleanByName("OBSERV")) {
                String notes = this.query.getString("OBSERV");
                if (notes != null)
                    this.pendingNotes = layout.getColumnValues("OBSERV", notes);
            }
            pageHasData = true;
            this.query.next();
        }
        // A page with more rows left ends with "Suma y sigue:", the last one with "Total" and the
        // end date when one was given.
        if (pageHasData) {
            layout.updateLayout();
            layout.addRuleAcross("OBSERV", "HABER");
            if (this.query.hasNext()) {
                layout.setValue("OBSERV", "Suma y sigue:");
            } else {
                String period = "";
                if (!this.params.isNullByName("FECHAFIN"))
                    period = " Hasta  " + this.params.getDate("FECHAFIN").getDMY();
                layout.setValue("OBSERV", "Total " + period);
            }
            layout.setValue("DEBE", this.sumDebit);
            layout.setValue("HABER", this.sumCredit);
            layout.updateLayout();
        }
        // The selection summary prints once, after the data ends and with at least 10 height left;
        // otherwise it goes on the next call's empty page, and clearing SELECCION stops any
        // repeat.
        if (!this.query.hasNext() && layout.getAvailableHeight() >= 10 && this.params.getBooleanByName("SELECCION")) {
            pageHasData = true;
            this.params.setValueByName("SELECCION", Boolean.valueOf(false));
            layout.updateLayout();
            layout.updateLayout();
            layout.setValue("TEXTO", "SELECCIÓN:");
            if (!this.params.isNullByName("FECHAINI"))
                layout.setValue("TEXTO",
                        "                 Fecha inicio:  " + this.params.getDate("FECHAINI").getDMY());
            if (!this.params.isNullByName("FECHAFIN"))
                layout.setValue("TEXTO",
                        "                    Fecha fin:  " + this.params.getDate("FECHAFIN").getDMY());
            if (!this.params.isNullByName("NOMBRE"))
                layout.setValue("TEXTO",
                        "               Tipo de diario:  " + this.params.getValueByName("NOMBRE"));
            layout.setValue("TEXTO", "     Separar páginas por días:  "
                    + (this.params.getBooleanByName("SPAGDIAS") ? "Sí" : "No"));
            layout.setValue("TEXTO", "           Totalizar asientos:  "
                    + (this.params.getBooleanByName("TOTALIZAR") ? "Sí" : "No"));
            layout.setValue("TEXTO", "Incluir observaciones apuntes:  "
                    + (this.params.getBooleanByName("OBSERV") ? "Sí" : "No"));
            layout.setValue("TEXTO", "       Indicar tipo de diario:  "
                    + (this.params.getBooleanByName("INDICARIO") ? "Sí" : "No"));
            layout.updateLayout();
        }
        // A page where nothing was placed returns null.
        return pageHasData ? shell : null;
    }
}
