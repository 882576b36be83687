/*
 * Produces a per-period balance of one account over a fiscal year, optionally with the previous
 * year's figures beside it. The constructor keeps the company's fiscal calendar and opens the
 * parameter dialog. The base report then calls computeMonthly to fill its arrays, and getCaption
 * to label the result.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AccountEvolutionReport extends AbstractBalanceReport {

    CompanySettings fiscalCalendar;

    public AccountEvolutionReport(ApplicationWindow mainWindow,
        CompanySettings info) {
        super(mainWindow, "Evoluci\u00f3n anual de una cuenta");
        this.fiscalCalendar = info;
        new AccountEvolutionDialog(this);
    }

    /**
     * The stored procedure receives the dialog's ANYO, CUENTA, NEGAR and ANTERIOR values in that
     * positional order. Each result row's PERIODO is used directly as the index into months,
     * values and prevValues, so the arrays must be longer than the highest period returned.
     * months[i] holds the zero-based Calendar month (January = 0) of that period's date.
     */
    @Override
    protected void computeMonthly(Connection con, DataRow params,
        int[] months, BigDecimal[] values, BigDecimal[] prevValues)
        throws SQLException {
        GregorianCalendar calendar = new GregorianCalendar();
        try (SQLQuery query = new SQLQuery(con,
            "CALL INF_EVOLUCION_CUENTA (?,?,?,?)")) {
            int k = 1;
            query.set(k++, params.getValueByName("ANYO"));
            query.set(k++, params.getValueByName("CUENTA"));
            query.set(k++, params.getValueByName("NEGAR"));
            query.set(k++, params.getValueByName("ANTERIOR"));
            query.run();
            while (query.hasNext()) {
                int i = query.getInt("PERIODO");
                calendar.setTime(fiscalCalendar.getDate(i));
                months[i] = calendar.get(Calendar.MONTH);
                values[i] = query.getBigDecimal("SALDO");
                prevValues[i] = query.getBigDecimal("ANTERIOR");
                query.next();
            }
        }
    }

    /**
     * Builds a caption such as "700 : Ventas" from the account code and name columns.
     */
    @Override
    protected String getCaption(DataRow ds) {
        return ds.getValueByName("CUENTA") + " : "
            + ds.getValueByName("NOMBRE");
    }
}
