package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Writes monthly VAT summary rows into the target output format. Each line
 * contains the type of register (sales or purchases), the invoice series name,
 * and values for monthly amounts between January and December, along with the
 * yearly total.
 */

class MonthlyVatSummaryRows extends ReportRowWriter {
  private SQLQuery query;
  // The controller configured for this report.
  final MonthlyVatSummary owner;

  MonthlyVatSummaryRows(MonthlyVatSummary report, XlsxWriter out, Connection conn, DataRow record)
      throws IOException, SQLException {
    super(out);
    this.owner = report;
    query = report.buildQuery(conn, record);
    write("Tipo");
    write("Serie");
    write("Nombre de la serie");
    write("Enero");
    write("Febrero");
    write("Marzo");
    write("Abril");
    write("Mayo");
    write("Junio");
    write("Julio");
    write("Agosto");
    write("Septiembre");
    write("Octubre");
    write("Noviembre");
    write("Diciembre");
    write("Total");
    endRow();
  }

  @Override
  public boolean advance() throws IOException {
    // Returns false only when the cursor is exhausted.
    if (!query.hasNext()) return false;
    String type = query.getString("TIPO");
    String series = query.getString("SERIE");
    // Rows missing TIPO or SERIE produce no output line, but the cursor still advances and true is
    // returned.
    if (type != null && series != null) {
      write(type.equals("R") ? "Ventas" : "Compras/Gastos");
      write(series);
      write(query.get("NOMBRE"));
      // M0 to M11 map to the January to December headers.
      for (int i = 0; i <= 11; i++)
        write(query.get("M" + i));
      write(query.get("TOTAL"));
      endRow();
    }
    query.next();
    return true;
  }
}
