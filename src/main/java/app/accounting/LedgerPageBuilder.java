/*
 * Lays out the pages of the monthly journal, grouping rows by period. The constructor builds a
 * template table and runs the journal query. Each pageAt call then copies the template and
 * consumes query rows until the page fills, the period changes or the rows run out. The query
 * cursor, the current period and the running sums live in fields, so pages must be requested in
 * order, one after another. A page that interrupts a period ends with "Suma y sigue:" and the next
 * page opens with "Suma anterior:". A page that closes a period prints the period total and the
 * cumulative total.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class LedgerPageBuilder extends PageSource {

    final MonthlyJournalReport report;

    private DataRow params;

    private SQLQuery query;

    /**
     * Period being printed. It starts at 0 and takes the period of the row that ends a page, so
     * that row is printed on the next page.
     */
    private int periodIndex = 0;

    /**
     * Subtotals are cleared at each period change; totals keep adding across the whole report.
     */
    private BigDecimal totalDebit = DecimalConstants.zero,
        totalCredit = DecimalConstants.zero,
        subtotalDebit = DecimalConstants.zero,
        subtotalCredit = DecimalConstants.zero;

    private TableLayout table;

    /**
     * Captured before TITULO and TOTAL are added, so only the detail columns are filled from query
     * rows.
     */
    private ArrayList pageRows;

    LedgerPageBuilder(MonthlyJournalReport report, Rectangle bounds,
        Connection con, DataRow params) throws SQLException {
        super(bounds);
        this.report = report;
        this.params = params;
        buildColumns();
        query = report.queryMonthlyJournal(con, params);
    }

    private void buildColumns() {
        DecimalFormatter numberFormat
            = new DecimalFormatter(15, 2);
        // This table is only a template: each page works on a copy.
        TableLayout lay = table = new TableLayout(getSize(), FontStyle.BODY);
        lay.addSpacer(-1);
        lay.addText("CUENTA", "Cuenta", new TextFormatter(
            report.levelSettings.getMovementLevel()));
        lay.addNewColumnBlock();
        lay.addNewColumnBlock();
        lay.addTextOfWidth("NOMBRE", "Nombre", -5);
        lay.addNewColumnBlock();
        lay.addNewColumnBlock();
        lay.addText("DEBE", "Debe", numberFormat);
        lay.addNewColumnBlock();
        lay.addNewColumnBlock();
        lay.addText("HABER", "Haber", numberFormat);
        lay.addSpacer(-1);
        pageRows = lay.getColumnNames();
        lay.fitWidth();
        Rectangle b1 = lay.getBounds("CUENTA");
        Rectangle b2 = lay.getBounds("HABER");
        // The title spans from the left edge of CUENTA to the right edge of HABER. For example,
        // CUENTA at x = 10 and HABER at x = 150 with width 40 give a width of 180. It is measured
        // after fitWidth, so the bounds are final.
        lay.addColumn("TITULO", FontStyle.TITLE, b1.x, b2.x
            + b2.width - b1.x);
        lay.addColumnOfWidth("TOTAL", -1, HAlign.RIGHT);
        lay.addNewColumnBlock();
        // Widths are distributed between 0 and the x position of DEBE, so the total label fills
        // the space to the left of the amounts.
        lay.distributeWidths(0, lay.getBounds("DEBE").x);
    }

    @Override
    public InsetBox pageAt(int page) {
        boolean status = false;
        InsetBox pagebox = newPage();
        TableLayout layout = new TableLayout(table);
        pagebox.addChild(layout);
        // If no row is read, period stays equal to periodIndex, which means no period change.
        int period = periodIndex;

        layout.setValue("TITULO", report.levelNames[periodIndex]);
        layout.updateLayout();
        layout.updateLayout();
        layout.layoutGroupDefault(pageRows);

        // Nonzero subtotals mean this page continues a period begun on an earlier one. A period
        // whose amounts sum to zero gets no carried line.
        if (subtotalDebit
            .signum() != 0 || subtotalCredit.signum() != 0) {
            layout.setValue("TOTAL", "Suma anterior:");
            layout.setValue("DEBE", subtotalDebit);
            layout.setValue("HABER", subtotalCredit);
            layout.updateAndUnderline("DEBE", "HABER");
            layout.updateLayout();
        }

        // Rows are added while at least 4 units of height remain and the query still has rows.
        while (layout.getAvailableHeight() >= 4 && query.hasNext()) {
            period = (Integer) query.get("PERIODO");
            // a new period starts on the next page
            if (periodIndex != period) {
                status = true;
                break;
            }
            ReportJob.fillFromQuery(query, pageRows, layout);
            status = true;
            // Null amounts are skipped, so they count as zero in both sums.
            BigDecimal debit = (BigDecimal) query.get("DEBE");
            if (debit != null) {
                subtotalDebit = subtotalDebit.add(debit);
                totalDebit = totalDebit.add(debit);
            }
            BigDecimal credit = (BigDecimal) query.get("HABER");
            if (credit != null) {
                subtotalCredit = subtotalCredit.add(credit);
                totalCredit = totalCredit.add(credit);
            }
            query.next();
        }

        layout.updateLayout();
        // The same period with more rows left means the page only interrupts the period. Otherwise
        // the period has ended, or the query is exhausted, and both totals are printed.
        if (periodIndex == period && query.hasNext()) {
            layout.setValue("TOTAL", "Suma y sigue:");
            layout.setValue("DEBE", subtotalDebit);
            layout.setValue("HABER", subtotalCredit);
            layout.updateAndUnderline("DEBE", "HABER");
        } else {
            layout.setValue("TOTAL", "Total " + report.levelNames[periodIndex]
                + ":");
            layout.setValue("DEBE", subtotalDebit);
            layout.setValue("HABER", subtotalCredit);
            layout.updateAndUnderline("DEBE", "HABER");

            layout.setValue("TOTAL", "Total hasta "
                + report.levelNames[periodIndex] + ":");
            layout.setValue("DEBE", totalDebit);
            layout.setValue("HABER", totalCredit);
            layout.updateAndUnderline("DEBE", "HABER");
        }

        // After a period change the subtotals are cleared, so the next page starts without a "Suma
        // anterior:" line.
        if (periodIndex != period) {
            subtotalDebit = subtotalCredit = DecimalConstants.zero;
            periodIndex = period;
        }
        // Null is returned only when nothing was read and no period change happened, which tells
        // the caller there are no more pages.
        return status ? pagebox : null;
    }

}
