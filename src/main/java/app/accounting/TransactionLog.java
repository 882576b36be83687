/*
 * Runs the transaction log report: the constructor creates the LogFilterPanel, and createPage
 * builds a LogResultView whose query comes from buildQuery. buildQuery reads the seven filter
 * values by name, takes the column checks from the filter window and runs INF_WALQUERY with them.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XMap;

public class TransactionLog extends ReportJob {
    @Override
    public PageSource createPage(Rectangle p_bounds, Connection p_source, DataRow p_params) throws SQLException
    {
        return new LogResultView(this, p_bounds, p_source, p_params);
    }

    public TransactionLog(final ApplicationWindow p_menuMsg) {
        super(p_menuMsg, "Registro de transacci\u00f3n");
        new LogFilterPanel(this);
    } // constructor


    SQLQuery buildQuery(Connection p_source, DataRow p_params) throws SQLException
    {
        SQLQuery query = new SQLQuery(p_source, "CALL INF_WALQUERY (?,?,?,?,?,?,?,?)");
        int idx = 1;
        query.set(idx++, p_params.getValueByName("FECHAINI"));
        query.set(idx++, p_params.getValueByName("FECHAFIN"));
        query.set(idx++, p_params.getValueByName("USUARIO"));
        query.set(idx++, p_params.getValueByName("TABLA"));
        query.set(idx++, p_params.getValueByName("INSERT"));
        query.set(idx++, p_params.getValueByName("UPDATE"));
        query.set(idx++, p_params.getValueByName("DELETE"));

        // The cast requires the job's window to be the LogFilterPanel created in the constructor.
        XMap checks = ((LogFilterPanel) getWindow()).getColumnChecks();
        query.set(idx, checks);

        // The query runs before it is returned, so LogResultView's pages read its rows directly.
        query.run();
        return query;
    } // buildQuery

}
