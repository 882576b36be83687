package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/// Listado de amortizaciones.
///
public class AmortizationReport extends ReportJob {

  CompanySettings config;


  public AmortizationReport(final ApplicationWindow mainWindow, final CompanySettings config) {
    super(mainWindow, "Listado de amortizaciones");
    this.config = config;
    new AmortizationListForm(this);
  }


  /// Crea y completa el detalle del informe.
  ///
  @Override
  public PageSource createPage(final Rectangle bounds, final Connection conn, final DataRow params)
      throws SQLException {
    return new AmortizationDetailBand(this, bounds, conn, params);
  }

  //------------------------------------------------------------------
  // Creación del lector de datos.

  /// Crea el lector de datos del informe.
  ///
  @Override
  public ReportRowWriter createDataReader(final XlsxWriter cursor, final Connection conn, final DataRow params) throws IOException, SQLException {
    return new AmortizationRowReader(this, cursor, conn, params);
  }


  /// Crea la plantilla para la página de este informe.
  ///
  @Override
  public PageSource createDefaultPage(final Rectangle bounds, final Connection conn, final DataRow params) {
    // Footer values come from the report params; PAGINI and MARGENIZQ are read as integers.
    return new PageFooter(bounds, getOwnerName(),
        params.getStringByName("TITULO"), params.getDate("FECHAINF"),
        params.getIntByName("PAGINI"), params.getIntByName("MARGENIZQ"));
  }


  //------------------------------------------------------------------
  // Operaciones sobre la base de datos.

  /// Ejecuta el procedimiento del informe con los parámetros dados.
  ///
  SQLQuery buildQuery(final Connection conn, final DataRow params) throws SQLException {
    // Parameter order must match the procedure: type, method, start date, end date, situation.
    final SQLQuery opInv = new SQLQuery(conn, "CALL INF_AMORTIZ (?,?,?,?,?)");
    int ix = 1;
    opInv.set(ix++, params.getValueByName("TIPO"));
    opInv.set(ix++, params.getValueByName("METODO"));
    opInv.set(ix++, params.getValueByName("FECHAINI"));
    opInv.set(ix++, params.getValueByName("FECHAFIN"));
    opInv.set(ix++, params.getValueByName("SITUACION"));
    // The query is run before being returned; callers read an already run query.
    opInv.run();
    return opInv;
  }
}
