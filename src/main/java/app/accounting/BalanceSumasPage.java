/*
 * Builds the printed sums and balances pages. The constructor lays out a column template and has
 * SumsAndBalancesSpec run the query; pageAt then fills one page at a time from that cursor. For
 * each account it puts the difference between DEBE and HABER into one of two balance columns.
 * Running totals are kept in fields across calls, so pages must be requested in order, and every
 * page ends with a carried-forward or final total row.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XMap;

class BalanceSumasPage extends PageSource {

    final SumsAndBalancesSpec owner;

    /**
     * These are running sums over all pages printed so far. balanceDebitTotal collects the SDEU
     * column and balanceCreditTotal the SACRE column.
     */
    private BigDecimal debitTotal = DecimalConstants.zero;
    private BigDecimal creditTotal = DecimalConstants.zero;
    private BigDecimal balanceDebitTotal = DecimalConstants.zero;
    private BigDecimal balanceCreditTotal = DecimalConstants.zero;
    private SQLQuery query;

    private TableLayout table;

    BalanceSumasPage(SumsAndBalancesSpec definition, Rectangle rectangle, XMap params)
        throws SQLException {
        super(rectangle);
        this.owner = definition;

        setupTable(params);

        // The query is built after the template and is also registered with the spec through
        // setQuery.
        query = definition.runQuery(params);
        definition.setQuery(query);
    }

    private void setupTable(XMap params) {
        DecimalFormatter money = new DecimalFormatter(12, 2);

        table = new TableLayout(getSize(), FontStyle.SMALL);

        TableLayout p = table; {
            // The account code width follows NIVMOV, which the options dialog binds to the
            // movement level.
            p.addText("CODIGO", "Cuenta", new TextFormatter(params.getInteger("NIVMOV").intValue()));
            p.addNewColumnBlock();
            p.addNewColumnBlock();
            p.addText("NOMBRE", "Título");
            p.addNewColumnBlock();
            p.addText("DEBE", "Sumas debe", money);
            p.addNewColumnBlock();
            p.addText("HABER", "Sumas haber", money);
            p.addNewColumnBlock();
            p.addText("SDEU", "Saldos debe", money);
            p.addNewColumnBlock();
            p.addText("SACRE", "Saldos haber", money);

            ArrayList<?> columns = p.getColumnNames();

            p.fitWidth();

            p.addColumn("TEXTO", FontStyle.REGULAR);
            p.fitWidth();

            Rectangle rect1 = p.getBounds("NOMBRE");
            p.addColumn("TOTAL", rect1.x, rect1.width, HAlign.RIGHT);

            // FECHAFIN is read unconditionally, so the parameters must carry an end date.
            p.setText("TEXTO", "Hasta " + params.getDate("FECHAFIN").getDMY());

            if (params.getBoolean("CONSOLIDAR"))
                p.setText("TEXTO", "  -  consolidado");

            p.updateLayout();
            p.updateLayout();

            p.layoutGroupDefault(columns);
        }
    }

    @Override
    public InsetBox pageAt(int num) {
        InsetBox ib = newPage();

        boolean hasData = false;

        TableLayout p = new TableLayout(table);
        ib.addChild(p);

        // From the second page on, while rows remain, the totals so far are repeated at the top of
        // the page.
        if ((num > 1) && query.hasNext()) {
            p.setValue("TOTAL", "Suma anterior:");
            p.setValue("DEBE", debitTotal);
            p.setValue("HABER", creditTotal);
            p.setValue("SDEU", balanceDebitTotal);
            p.setValue("SACRE", balanceCreditTotal);
            p.updateAndUnderline("DEBE", "SACRE");
            p.updateLayout();
        }
        while ((p.getAvailableHeight() > 2) && query.hasNext()) {
            hasData = true;

            BigDecimal debe = (BigDecimal)query.get("DEBE");
            BigDecimal haber = (BigDecimal)query.get("HABER");

            BigDecimal dh = DecimalConstants.zero;
            BigDecimal hh = DecimalConstants.zero;

            // The balance goes to the side with the larger sum
            int res = debe.compareTo(haber);

            // For example, DEBE 100.00 and HABER 250.00 give res < 0, so SACRE shows 150.00 and
            // SDEU 0. Equal sums leave both balances at zero.
            if (res > 0)
                hh = debe.subtract(haber);
            else if (res < 0)
                dh = haber.subtract(debe);

            // Two rows (100, 250) and (300, 120) give totals of DEBE 400, HABER 370, SDEU 180 and
            // SACRE 150.
            debitTotal = debitTotal.add(debe);
            creditTotal = creditTotal.add(haber);
            balanceDebitTotal = balanceDebitTotal.add(hh);
            balanceCreditTotal = balanceCreditTotal.add(dh);

            p.setValue("CODIGO",  query.get("CODIGO"));
            p.setValue("NOMBRE",  query.get("NOMBRE"));
            p.setValue("DEBE",    debe);
            p.setValue("HABER",   haber);
            p.setValue("SDEU",    hh);
            p.setValue("SACRE",   dh);

            p.updateAndUnderline("CODIGO", "SACRE");
            // Advancing the shared cursor here lets the next call resume at the first unprinted
            // account.
            query.next();
        }
        p.updateLayout();

        if (query.hasNext()) {
            p.setValue("TOTAL", "Suma y sigue:");
        } else {
            p.setValue("TOTAL", "Total:");
        }
        p.setValue("DEBE", debitTotal);
        p.setValue("HABER", creditTotal);
        p.setValue("SDEU", balanceDebitTotal);
        p.setValue("SACRE", balanceCreditTotal);

        p.updateAndUnderline("DEBE", "SACRE");

        // Null means this page got no account row, either because the query was already exhausted
        // or because no height was available.
        return (hasData) ? ib : null;
    }
}
