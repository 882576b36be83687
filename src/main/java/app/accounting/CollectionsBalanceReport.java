/*
 * Sets up the collections account-balance check report. The constructor opens the parameter panel,
 * createPage returns a CollectionsBalanceTable for each page source, and buildQuery runs
 * INF_SALDOS_CTAS_COBROS with four values from the parameter row.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class CollectionsBalanceReport extends ReportJob {

  public CollectionsBalanceReport(ApplicationWindow parent, CompanySettings set) {
    super(parent, "Cobros - Comprobación de saldos de cuentas");
    // Must be set before the panel is created, because the CollectionsParamsPanel constructor
    // reads settings.
    settings= set;
    new CollectionsParamsPanel(this);
  }

  @Override
  public PageSource createPage(Rectangle b, Connection cnx, DataRow r)
    throws SQLException {
    return new CollectionsBalanceTable(this, b, cnx, r);
  }
  
  SQLQuery buildQuery(Connection cnx, DataRow r) throws SQLException {
    // The four values are bound by position, so their order must match the procedure's parameter
    // order.
    SQLQuery q = new SQLQuery(cnx, "CALL INF_SALDOS_CTAS_COBROS (?,?,?,?)");
    int i = 1;
    q.set(i++, r.getValueByName("CLIENTE"));
    q.set(i++, r.getValueByName("PENDIENTES"));
    q.set(i++, r.getValueByName("IMPAGADOS"));
    q.set(i++, r.getValueByName("REMESAS"));
    q.run();
    return q;
  }
  
  CompanySettings settings;

}
