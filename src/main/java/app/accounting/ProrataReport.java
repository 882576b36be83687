/*
 * Defines the job for the input VAT proration report. The constructor opens the date-range dialog.
 * The page and row-writer factories receive this job, and it supplies buildQuery for the stored
 * procedure call and computeProrata for the percentage column.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Generates reports on the proration percentages of input VAT.
 */

public class ProrataReport extends ReportJob {
  public ProrataReport(ApplicationWindow mainWindow) {
    super(mainWindow, "Informe de prorratas de IVA soportado");
    new ProrataDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle pageSize, Connection conn, DataRow record)
      throws SQLException {
    return new VatProrataPage(this, pageSize, conn, record);
  }

  @Override
  public ReportRowWriter createDataReader(XlsxWriter writer, Connection conn, DataRow record)
      throws IOException, SQLException {
    return new ProrataRows(this, writer, conn, record);
  }

  SQLQuery buildQuery(Connection conn, DataRow record) throws SQLException {
    // Binds the start and end dates taken from the dialog's FECHAINI and FECHAFIN fields.
    SQLQuery query = new SQLQuery(conn, "CALL INF_IVASOP_PRORRATAS (?,?)");
    query.set(1, record.getValueByName("FECHAINI"));
    query.set(2, record.getValueByName("FECHAFIN"));
    query.run();
    return query;
  }

  BigDecimal computeProrata(BigDecimal totalBase, BigDecimal deductibleBase) {
    // Returns null for a zero total base, which avoids division by zero; writers then get a null
    // value.
    if (totalBase.signum() == 0) return null;
    // Computes 100 times the deductible part over the total, rounded half-up. For example, a base
    // of 150 over 200 gives 75.
    return DecimalConstants.HUNDRED.multiply(deductibleBase).divide(totalBase, RoundingMode.HALF_UP);
  }
}
