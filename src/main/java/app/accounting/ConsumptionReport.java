/*
 * Defines the consumption report job. It owns the subject classification filter panel and creates
 * the options dialog that edits it. Pages and spreadsheet rows come from the VAT register page and
 * row source classes. Data comes from the stored procedure INF_IVA_CONSUMOS, which receives all
 * filters packed positionally into a single array argument.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

public class ConsumptionReport extends ReportJob {

  CompanySettings params;
  FilterPanel typeSelector;

  public ConsumptionReport(ApplicationWindow window, CompanySettings context) {
    super(window, "Informe de consumos");
    this.params = context;

    // The filter panel starts on the client type filter, the same one the dialog sets when type C
    // is chosen.
    typeSelector = new FilterPanel(window);
    typeSelector.selectItem(8);
    typeSelector.setFilter("TIPOSCLI");

    // The dialog's constructor reads params and typeSelector from this job, so it must be created
    // after both are assigned.
    new ConsumptionOptionsDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle size, Connection con, DataRow params) throws SQLException {
    return new VatRegisterPage(this, size, con, params);
  }

  @Override
  public PageSource createDefaultPage(Rectangle size, Connection con, DataRow params) {
    // The subtitle is the report title plus a suffix for the subject type. For example, type C
    // gives "Informe de consumos de clientes" and null gives "Informe de consumos de IVA". An
    // unknown code throws AssertionError.
    String registro = getTitle();
    Object tipo = params.getValueByName("CONTIP");
    String subtitle;
    if (tipo == null) {
      subtitle = registro + " de IVA";
    }
    else if (tipo.equals("C")) {
      subtitle = registro + " de clientes";
    }
    else if (tipo.equals("P")) {
      subtitle = registro + " de proveedores";
    }
    else if (tipo.equals("A")) {
      subtitle = registro + " de acreedores";
    }
    else if (tipo.equals("S")) {
      subtitle = registro + " de proveedores y acreedores";
    }
    else {
      throw new AssertionError();
    }
    return new PageFooter(size, getOwnerName(), subtitle);
  }

  @Override
  public ReportRowWriter createDataReader(XlsxWriter writer, Connection con, DataRow params) throws IOException, SQLException {
    return new VatRegisterRowSource(this, writer, con, params);
  }

  @Override
  public SQLQuery createQuery(Connection con, DataRow params) throws SQLException {
    // The procedure receives twelve values in a fixed order, so adding or reordering an entry
    // shifts every later argument. The consumption range is not sent here.
    XArray values = new XArray();
    values.add(params.getValueByName("FECHAINI"));
    values.add(params.getValueByName("FECHAFIN"));
    values.add(params.getValueByName("CONTIP"));
    values.add(params.getValueByName("CONCOD"));

    values.add(params.getValueByName("SERIE"));

    values.add(params.getValueByName("FECHADOCINI"));
    values.add(params.getValueByName("FECHADOCFIN"));
    values.add(params.getValueByName("LIQUIDACION"));
    values.add(params.getValueByName("EFECTIVO"));
    values.add(params.getValueByName("FACTURAS"));

    // The classification panel's selected item and its values are appended last.
    values.add(typeSelector.getSelected());
    values.add(typeSelector.getValues());

    SQLQuery data = new SQLQuery(con, "CALL INF_IVA_CONSUMOS (?)");
    data.set(1, values);
    return data;
  }

  /**
   * This method sends a different four-value array (settlement, consumption range and invoice
   * detail) to the same procedure and runs it immediately, while createQuery returns its query
   * without running it.
   */
  SQLQuery createRunQuery(Connection con, DataRow params) throws SQLException {
    XArray values = new XArray();
    values.add(params.getValueByName("LIQUIDACION"));
    values.add(params.getValueByName("CONSUMOINI"));
    values.add(params.getValueByName("CONSUMOFIN"));
    values.add(params.getValueByName("FACTURAS"));

    SQLQuery data = new SQLQuery(con, "CALL INF_IVA_CONSUMOS (?)");
    data.set(1, values);
    data.run();
    return data;
  }

}
