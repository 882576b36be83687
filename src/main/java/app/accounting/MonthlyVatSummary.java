/*
 * Configures the monthly VAT summary report job. The constructor stores company settings, builds
 * two include/exclude series filter panels and then creates the parameter dialog. createPage and
 * createDataReader wrap this job in a paginated page or a spreadsheet row writer. Both of those
 * call buildQuery, which runs the stored procedure with the dialog's year, the VAT-included flag
 * and each filter's state.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Report job for the monthly VAT summary.
 */

public class MonthlyVatSummary extends ReportJob {
  /**
   * Read by the dialog to preset the year field.
   */
  CompanySettings context;
  FilterPanel issuedSeriesList;
  FilterPanel receivedSeriesList;

  public MonthlyVatSummary(ApplicationWindow mainWindow, CompanySettings cs) {
    super(mainWindow, "Resumen mensual de IVA");
    this.context = cs;
    setLandscape(false);
    issuedSeriesList = new FilterPanel(mainWindow, "Series de IVA repercutido\n", 2, 25, "Incluir", "Excluir");
    issuedSeriesList.setFilter("IVASREP");
    receivedSeriesList = new FilterPanel(mainWindow, "Series de IVA soportado\n", 2, 25, "Incluir", "Excluir");
    receivedSeriesList.setFilter("IVASSOP");
    // The dialog reads context and both filter panels from this job, so they must be assigned
    // before this line.
    new MonthlyVatSummaryDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle pageSize, Connection conn, DataRow record)
      throws SQLException {
    return new MonthlyVatSummaryPage(this, pageSize, conn, record);
  }

  @Override
  public ReportRowWriter createDataReader(XlsxWriter writer, Connection conn, DataRow record)
      throws IOException, SQLException {
    return new MonthlyVatSummaryRows(this, writer, conn, record);
  }

  SQLQuery buildQuery(Connection conn, DataRow record) throws SQLException {
    // The six placeholders are bound through the counter i, so the order of the set calls must
    // match the procedure's parameters.
    SQLQuery query = new SQLQuery(conn, "CALL INF_IVA_RESUMEN_MENSUAL (?,?,?,?,?,?)");
    int i = 1;
    query.set(i++, record.getValueByName("ANYO"));
    query.set(i++, record.getValueByName("IVAINCL"));
    query.set(i++, issuedSeriesList.getSelected());
    query.set(i++, issuedSeriesList.getValues());
    query.set(i++, receivedSeriesList.getSelected());
    query.set(i++, receivedSeriesList.getValues());
    // The query has already run when returned; callers walk it with hasNext, get and next.
    query.run();
    return query;
  }
}
