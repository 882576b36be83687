/*
 * Report definition for sums and balances. Printed output goes through BalanceSumasPage with a
 * PageFooter and spreadsheet output through BalanceSumasRows; both get their rows from runQuery.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.SQLException;

import lib.util.XMap;

public class SumsAndBalancesSpec extends ReportBuilder {

    @Override
    public PageSource buildResult(Rectangle rect, XMap params) throws SQLException {
        return new BalanceSumasPage(this, rect, params);
    }

    @Override
    public PageSource newResult(Rectangle rect, XMap params) {
        // PAGINI and MARGENIZQ must be present, because intValue is called on them directly.
        return new PageFooter(rect, getName(),
            params.getString("TITULO"),
            params.getDate("FECHAINF"),
            params.getInteger("PAGINI").intValue(),
            params.getInteger("MARGENIZQ").intValue()
         );
    }

    @Override
    public ReportRowWriter buildReport(XlsxWriter out, XMap params) throws IOException, SQLException {
        return new BalanceSumasRows(this, out, params);
    }

    /**
     * Binds six parameters in procedure order and runs the call before returning, so callers can
     * read rows at once. Each call creates a new query.
     */
    SQLQuery runQuery(XMap params) throws SQLException {
        SQLQuery query = createQuery("CALL INF_BALANCE_SUMAS_Y_SALDOS (?,?,?,?,?,?)");

        int j = 1;
        query.set(j++, params.get("DESDE"));
        query.set(j++, params.get("HASTA"));
        query.set(j++, params.get("NIVEL"));
        query.set(j++, params.get("FECHAFIN"));
        query.set(j++, params.get("CONCEPTO"));
        query.set(j++, params.get("CONSOLIDAR"));
        query.run();

        return query;
    }
}
