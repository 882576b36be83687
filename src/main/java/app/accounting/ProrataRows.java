package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Writes the data rows for proration reports. For each invoice, the generator
 * prints basic identification fields, the base and VAT amounts split into
 * deductible and non-deductible parts, and the resulting proration percentage.
 */

class ProrataRows extends ReportRowWriter {
  private SQLQuery query;
  // The owning proration report configuration.
  final ProrataReport owner;

  ProrataRows(ProrataReport report, XlsxWriter out, Connection conn, DataRow record)
      throws IOException, SQLException {
    super(out);
    this.owner = report;
    query = report.buildQuery(conn, record);
    write("Serie");
    write("Número");
    write("Fecha registro");
    write("Total base");
    write("Base deducible");
    write("Base no deducible");
    write("IVA deducible");
    write("IVA no deducible");
    write("% Prorrata");
    endRow();
  }

  @Override
  public boolean advance() throws IOException {
    if (!query.hasNext()) return false;
    BigDecimal deductibleBase = query.getBigDecimal("BDEDUCIBLE");
    BigDecimal nonDeductibleBase = query.getBigDecimal("BNODEDUCIBLE");
    // The total base is calculated here as deductible plus non-deductible, not read from the
    // query.
    BigDecimal totalBase = deductibleBase.add(nonDeductibleBase);
    write(query.get("SERIE"));
    write(query.get("NUMERO"));
    write(query.get("FECHAREG"));
    write(totalBase);
    write(deductibleBase);
    write(nonDeductibleBase);
    write(query.getBigDecimal("IDEDUCIBLE"));
    write(query.getBigDecimal("INODEDUCIBLE"));
    // Empty when the total base is zero. See computeProrata.
    write(owner.computeProrata(totalBase, deductibleBase));
    endRow();
    query.next();
    return true;
  }
}
