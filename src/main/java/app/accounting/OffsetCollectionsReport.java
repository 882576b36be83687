/*
 * Report job for offset collections. It keeps the company settings and client-type filter panel,
 * creates its selection dialog, and hands printing to OffsetCollectionsPrinter and spreadsheet
 * export to OffsetCollectionsRows. Both of those classes get their rows from runOffsetQuery.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

public class OffsetCollectionsReport extends ReportJob {

  CompanySettings      settings;
  FilterPanel          clientTypeFilter;

  public OffsetCollectionsReport(ApplicationWindow parent, CompanySettings settings) {
    super(parent, "Listado de desfase de cobros");
    this.settings =      settings;
    this.clientTypeFilter = new FilterPanel(parent);
    this.clientTypeFilter.selectItem(10);
    this.clientTypeFilter.setFilter("TIPOSCLI");
    new OffsetCollectionsDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle pageSize, Connection conn, DataRow options)
    throws SQLException {
    return new OffsetCollectionsPrinter(this, pageSize, conn, options);
  }

  @Override
  public ReportRowWriter createDataReader(XlsxWriter writer, Connection conn, DataRow data) 
    throws IOException, SQLException {
    return new OffsetCollectionsRows(this, writer, conn, data);
  }

  /**
   * Calls the stored procedure with twelve positional parameters in fixed order. The fifth is an
   * array of the checked payment types, so giro and pagaré give [1, 4]. Each call runs a new
   * query, so the printer and the writer each read their own.
   */
  SQLQuery runOffsetQuery(Connection conn, DataRow data) throws SQLException {
    SQLQuery q = new SQLQuery(conn,
      "CALL INF_COBROS_DESFASE (?,?,?,?,?,?,?,?,?,?,?,?)");
    XArray types = new XArray();
    int i;
    for (i = 1; i <= 5; i++) {
      if (data.getBooleanByName("FPAGT" + i))
        types.add(Integer.valueOf(i));
    }
    i = 1;
    q.set(i++, data.getValueByName("CLIENTE"));
    q.set(i++, data.getValueByName("FECHAINI"));
    q.set(i++, data.getValueByName("FECHAFIN"));
    q.set(i++, data.getValueByName("FORMAPAGO"));
    q.set(i++, types);
    q.set(i++, data.getValueByName("GESTIPO"));
    q.set(i++, data.getValueByName("GESCODIGO"));
    q.set(i++, data.getValueByName("IMPORTEINI"));
    q.set(i++, data.getValueByName("IMPORTEFIN"));
    q.set(i++, data.getValueByName("DETALLAR"));
    q.set(i++, clientTypeFilter.getSelected());
    q.set(i++, clientTypeFilter.getValues());
    q.run();
    return q;
  }

}
