/*
 * Defines the VAT tax-authority requirement report, which is written to Excel through
 * IvaRequirementRows. createQuery packs the year and the registry's tax type into one array for
 * the single parameter of INF_IVA_REQUERIMIENTO. runEmptyQuery runs the same call with an empty
 * array. getDocumentName builds the file name from the year, the company tax ID, a registry letter
 * and the company name.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

public class IvaRequirementReport extends ReportJob {

  public IvaRequirementReport(ApplicationWindow parent, CompanySettings set) {
    super(parent, "IVA - requerimiento de gestión tributaria");
    settings = set;
    new InvoiceReportDialog(this);
  }

  @Override
  public ReportRowWriter createDataReader(XlsxWriter writer, Connection cnx, DataRow r)
    throws IOException, SQLException {
    return new IvaRequirementRows(this, writer, cnx, r);
  }

  @Override
  public String getDestination() {
    return "Excel";
  }

  @Override
  public SQLQuery createQuery(Connection cnx, DataRow r) throws SQLException {
    XArray a = new XArray();
    a.add(r.getValueByName("ANYO"));
    a.add(registryType(r));
    SQLQuery q = prepareQuery(cnx);
    // Unlike runEmptyQuery, createQuery returns the query without running it.
    q.set(1, a);
    return q;
  }

  // Runs the procedure with an empty parameter list.
  SQLQuery runEmptyQuery(Connection cnx) throws SQLException {
    SQLQuery q = prepareQuery(cnx);
    XArray vals = new XArray();
    q.set(1, vals);
    q.run();
    return q;
  }

  private SQLQuery prepareQuery(Connection cnx) throws SQLException {
    return new SQLQuery(cnx, "CALL INF_IVA_REQUERIMIENTO (?)");
  }

  /**
   * Maps the REGISTRO option text: issued invoices give IVAREP, received invoices give IVASOP, and
   * any other text fails.
   */
  final String registryType(DataRow r) {
    String s = r.getStringByName("REGISTRO");
    if (s.equals("Facturas expedidas")) {
      return "IVAREP";
    } else if (s.equals("Facturas recibidas")) {
      return "IVASOP";
    } else {
      throw new AssertionError();
    }
  }

  @Override
  public String getDocumentName(DataRow r) {
    // The parts are joined with no separators: year, tax ID, E or R, then company name.
    StringBuilder b = new StringBuilder();
    b.append(r.getValueByName("ANYO"));
    b.append(settings.getTaxId());
    String s = r.getStringByName("REGISTRO");
    if (s.equals("Facturas expedidas")) {
      b.append("E");
    } else if (s.equals("Facturas recibidas")) {
      b.append("R");
    } else {
      throw new AssertionError();
    }
    b.append(settings.getName());
    return b.toString();
  }

  CompanySettings settings;

}
