/*
 * Exports offset-collections data to a spreadsheet. The constructor runs the shared query and
 * writes a header row of fourteen titles. Each advance writes one query row's fourteen values in
 * the same order and steps to the next row.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 *  Data rows of the offset collections report.
 */
class OffsetCollectionsRows extends ReportRowWriter {

  private SQLQuery query;
  final OffsetCollectionsReport report;

  OffsetCollectionsRows(OffsetCollectionsReport report,
                        XlsxWriter out, Connection conn, DataRow data)
    throws IOException, SQLException {
    super(out);
    this.report = report;
    query = report.runOffsetQuery(conn, data);
    addColumn("Cliente");
    addColumn("Nombre cliente");
    addColumn("Total cobros (desfase vtos)");
    addColumn("Cobros desfasados (vtos)");
    addColumn("% (desfase vtos)");
    addColumn("Media (desfase vtos)");
    addColumn("Mínimo (desfase vtos)");
    addColumn("Máximo (desfase vtos)");
    addColumn("Total cobrados (desfase cobros)");
    addColumn("Cobros desfasados");
    addColumn("% (desfase cobros)");
    addColumn("Media (desfase cobros)");
    addColumn("Mínimo (desfase cobros)");
    addColumn("Máximo (desfase cobros)");
    endRow();
  }

  @Override
  public boolean advance() throws IOException {
    // Returns false once the query is exhausted.
    if (!query.hasNext()) return false;
    // The write order must match the header order set in the constructor.
    write(query.get("CLIENTE"));
    write(query.get("NOMBRE"));
    write(query.get("V.TOTAL"));
    write(query.get("V.DESFASADOS"));
    write(query.get("V.PORCENTAJE"));
    write(query.get("V.MEDIO"));
    write(query.get("V.MINIMO"));
    write(query.get("V.MAXIMO"));
    write(query.get("C.TOTAL"));
    write(query.get("C.DESFASADOS"));
    write(query.get("C.PORCENTAJE"));
    write(query.get("C.MEDIO"));
    write(query.get("C.MINIMO"));
    write(query.get("C.MAXIMO"));
    endRow();
    query.next();
    return true;
  }

}
