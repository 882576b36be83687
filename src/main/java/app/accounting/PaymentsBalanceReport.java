/*
 * Sets up the payments account-balance check report. The constructor stores the company settings
 * and opens a ContactFilterPanel, and createPage returns ContactBalanceReport pages. buildQuery
 * runs INF_SALDOS_CTAS_PAGOS with the contact type, contact code, pending flag and issued flag
 * from the parameter row.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class PaymentsBalanceReport extends ReportJob {

  public PaymentsBalanceReport(ApplicationWindow parent, CompanySettings set) {
    super(parent, "Pagos - Comprobación de saldos de cuentas");
    settings = set;
    new ContactFilterPanel(this);
  }

  @Override
  public PageSource createPage(Rectangle b, Connection cnx, DataRow r)
    throws SQLException {
    return new ContactBalanceReport(this, b, cnx, r);
  }

  SQLQuery buildQuery(Connection cnx, DataRow r) throws SQLException {
    // The four values are bound by position, so their order must match the procedure's parameter
    // order.
    SQLQuery q = new SQLQuery(cnx, "CALL INF_SALDOS_CTAS_PAGOS (?,?,?,?)");
    int i = 1;
    q.set(i++, r.getValueByName("CONTIP"));
    q.set(i++, r.getValueByName("CONCOD"));
    q.set(i++, r.getValueByName("PENDIENTES"));
    q.set(i++, r.getValueByName("EMITIDOS"));
    q.run();
    return q;
  }
  
  CompanySettings settings;

}
