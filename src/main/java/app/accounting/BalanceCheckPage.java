/*
 * Builds the printed trial balance pages. The constructor reads the options, lays out a column
 * template and runs INF_BALANCE_COMPROBACION. Each pageAt call then fills a new TableLayout, built
 * from that template, with rows from the shared query cursor. Period totals, and fiscal-year
 * totals when EJERCICIO is set, are held in fields that keep growing across calls, so pages must
 * be requested in order starting at 1. Each call consumes the rows it prints and ends with a
 * carried-forward or final total row.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class BalanceCheckPage extends PageSource {

    final TrialBalanceReport parent;
    private boolean showFiscalYear;
    private SQLQuery query;
    private TableLayout table;
    /**
     * These hold running sums of DEBE and HABER over every row printed so far. yearDebitTotal and
     * yearCreditTotal do the same for DEBETOT and HABERTOT, even when the fiscal-year columns are
     * hidden.
     */
    private BigDecimal debitTotal;
    private BigDecimal creditTotal;
    private BigDecimal yearDebitTotal;
    private BigDecimal yearCreditTotal;

    BalanceCheckPage(TrialBalanceReport report, Rectangle rectangle, Connection connection,
        DataRow params) throws SQLException {
        super(rectangle);
        this.parent = report;

        // This flag is read before setupTable, which uses it to decide whether the three
        // fiscal-year columns and their group headers exist.
        showFiscalYear = params.getBooleanByName("EJERCICIO");

        setupTable(params);

        creditTotal = yearCreditTotal = DecimalConstants.zero;
        debitTotal = yearDebitTotal = DecimalConstants.zero;

        int j = 1;
        query = new SQLQuery(connection, "CALL INF_BALANCE_COMPROBACION (?,?,?,?,?)");

        // The five placeholders are bound by position in this order, so reordering these calls
        // changes what the procedure receives.
        query.set(j++, params.getValueByName("DESDE"));
        query.set(j++, params.getValueByName("HASTA"));
        query.set(j++, params.getValueByName("NIVEL"));
        query.set(j++, params.getValueByName("FECHAINI"));
        query.set(j++, params.getValueByName("FECHAFIN"));

        query.run();
    }

    private void setupTable(DataRow params) {
        // The fiscal-year flag also picks the base font of the whole table: bold when set, plain
        // otherwise.
        FontStyle style = showFiscalYear ? FontStyle.BOLD : FontStyle.PLAIN;

        DecimalFormatter money = new DecimalFormatter(11, 2);

        table = new TableLayout(getSize(), style);

        TableLayout p = table; {
            p.addText("CODIGO", "Cuenta", new TextFormatter(parent.settings.getMovementLevel()));
            p.addNewColumnBlock();
            p.addText("NOMBRE", "Título");
            p.addNewColumnBlock();
            p.addText("DEBE", "Debe", money);
            p.addNewColumnBlock();
            p.addText("HABER", "Haber", money);
            p.addNewColumnBlock();
            p.addText("SALDO", "Saldo", money);
            if (showFiscalYear) {
                p.addNewColumnBlock();
                p.addText("DEBETOT", "Debe", money);
                p.addNewColumnBlock();
                p.addText("HABERTOT", "Haber", money);
                p.addNewColumnBlock();
                p.addText("SALDOTOT", "Saldo", money);
            }
            ArrayList<?> columns = p.getColumnNames();

            p.fitWidth();

            // Each group header spans its three money columns. For example, with DEBE at x=200 and
            // SALDO at x=320 with width 60, PERIODO starts at 200 with width 380-200=180.
            if (showFiscalYear) {
                Rectangle rect1 = p.getBounds("DEBE");
                Rectangle rect2 = p.getBounds("SALDO");

                p.addColumnOfWidth("PERIODO", -1, HAlign.CENTER);
                p.distributeWidths(rect1.x, rect2.x + rect2.width - rect1.x);

                rect1 = p.getBounds("DEBETOT");
                rect2 = p.getBounds("SALDOTOT");

                p.addColumnOfWidth("EJERCICIO", -1, HAlign.CENTER);
                p.distributeWidths(rect1.x, rect2.x + rect2.width - rect1.x);
            }
            p.addColumn("TEXTO", FontStyle.REGULAR);
            p.fitWidth();

            Rectangle rect1 = p.getBounds("NOMBRE");
            // TOTAL takes NOMBRE's x and width and is right aligned, so the total-row label sits
            // in the name column.
            p.addColumn("TOTAL", rect1.x, rect1.width, HAlign.RIGHT);

            // The start date is optional and is shown only when FECHAINI is not null. FECHAFIN is
            // always read, so it must be present.
            if (!params.isNullByName("FECHAINI"))
                p.setText("TEXTO", "Desde  " + params.getDate("FECHAINI").getDMY() + "  ");

            p.setValue("TEXTO", "Hasta  " + params.getDate("FECHAFIN").getDMY());

            p.updateLayout();
            p.updateLayout();

            if (showFiscalYear) {
                p.setValue("PERIODO", "P e r i o d o");
                p.setValue("EJERCICIO", "E j e r c i c i o");

                p.updateLayout();

                p.addUnderline("PERIODO", "PERIODO");
                p.addUnderline("EJERCICIO", "EJERCICIO");
            }
            p.layoutGroupDefault(columns);
        }
    }

    @Override
    public InsetBox pageAt(int num) {
        InsetBox ib = newPage();

        boolean hasData = false;

        TableLayout p = new TableLayout(table);
        ib.addChild(p);

        // From the second page on, while rows remain, the totals so far are repeated at the top.
        // SALDO is debit minus credit, for example 1200.00 - 450.00 = 750.00.
        if ((num > 1) && query.hasNext()) {
            p.setValue("TOTAL", "Suma anterior:");
            p.setValue("DEBE", debitTotal);
            p.setValue("HABER", creditTotal);
            p.setValue("SALDO", debitTotal.subtract(creditTotal));

            if (showFiscalYear) {
                p.setValue("DEBETOT", yearDebitTotal);
                p.setValue("HABERTOT", yearCreditTotal);
                p.setValue("SALDOTOT", yearDebitTotal.subtract(yearCreditTotal));
            }
            p.updateLayout();
            p.updateLayout();
        }
        // Filling stops when the available height drops to 2 or below, or when the query runs out.
        // query.next() at the end of each pass moves the shared cursor, so the next page resumes
        // at the first row not yet printed.
        while ((p.getAvailableHeight() > 2) && query.hasNext()) {
            hasData = true;

            BigDecimal debe = (BigDecimal)query.get("DEBE");
            BigDecimal haber = (BigDecimal)query.get("HABER");
            BigDecimal debetot = (BigDecimal)query.get("DEBETOT");
            BigDecimal habertot = (BigDecimal)query.get("HABERTOT");

            // Amounts are added before the cells are set, so the closing row below includes this
            // page's rows. A row with DEBE 150.00 and HABER 40.00 shows SALDO 110.00.
            debitTotal = debitTotal.add(debe);
            creditTotal = creditTotal.add(haber);
            yearDebitTotal = yearDebitTotal.add(debetot);
            yearCreditTotal = yearCreditTotal.add(habertot);

            p.setValue("CODIGO", query.get("CODIGO"));
            p.setValue("NOMBRE", query.get("NOMBRE"));
            p.setValue("DEBE", debe);
            p.setValue("HABER", haber);
            p.setValue("SALDO", debe.subtract(haber));

            if (showFiscalYear) {
                p.setValue("DEBETOT", debetot);
                p.setValue("HABERTOT", habertot);
                p.setValue("SALDOTOT", debetot.subtract(habertot));
            }
            p.underlineKeys();
            query.next();
        }
        p.updateLayout();

        // The label shows whether more pages follow: "Suma y sigue:" while rows remain, "TOTAL:"
        // after the last one.
        if (query.hasNext())
            p.setValue("TOTAL", "Suma y sigue:");
        else
            p.setValue("TOTAL", "TOTAL:");

        p.setValue("DEBE", debitTotal);
        p.setValue("HABER", creditTotal);
        p.setValue("SALDO", debitTotal.subtract(creditTotal));

        if (showFiscalYear) {
            p.setValue("DEBETOT", yearDebitTotal);
            p.setValue("HABERTOT", yearCreditTotal);
            p.setValue("SALDOTOT", yearDebitTotal.subtract(yearCreditTotal));
        }
        p.updateLayout();

        // Null means this page got no account row, either because the query was already exhausted
        // or because no height was available on entry.
        return (hasData) ? ib : null;
    }
}
