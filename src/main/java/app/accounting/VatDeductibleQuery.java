/*
 * Lists the deductible and non-deductible VAT bases and amounts of received invoices within a date
 * range. It returns one row per invoice, grouped by series. processArray checks the dates, runs
 * the series query and prepares the invoice query. fetchRow then walks the series and reruns the
 * invoice query for each series until one has rows. Amounts are converted with the invoice's
 * exchange rate. The totals are negated for series of type "X".
 */
package app.accounting;

import static app.accounting.DecimalConstants.HUNDRED;
import static app.accounting.DecimalConstants.ONE;
import static app.accounting.DecimalConstants.ZERO;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class VatDeductibleQuery extends RowTypedSession {

  /**
   * headerQuery walks the series in code order, and lineQuery is rerun for each series.
   */
  private SQLQuery headerQuery, lineQuery;
  private FiscalYearCalculator totals;
  /**
   * Set for each series in nextInvoice. Tells fetchRow to negate the totals.
   */
  private boolean negated;
  /**
   * One row object is reused for every result, so a caller must read a row before calling fetchRow
   * again. SERIE keeps its value for all invoices of the same series.
   */
  private final SQLRow resultRow = newRowOf(resultRowType);
  private static final SQLRowType resultRowType = new SQLRowType();

  static {
    resultRowType.add("SERIE",java.sql.Types.CHAR);
    resultRowType.add("NUMERO",java.sql.Types.INTEGER);
    resultRowType.add("FECHAREG",java.sql.Types.DATE);
    resultRowType.add("BDEDUCIBLE",java.sql.Types.DECIMAL);
    resultRowType.add("BNODEDUCIBLE",java.sql.Types.DECIMAL);
    resultRowType.add("IDEDUCIBLE",java.sql.Types.DECIMAL);
    resultRowType.add("INODEDUCIBLE",java.sql.Types.DECIMAL);
  }

  @Override
  public void processArray(XArray parms) throws SQLException {
    Iterator iter = parms.iterator();
    XDate desde = XDate.get(iter.next());
    XDate hasta = XDate.get(iter.next());
    assert(!iter.hasNext());
    close();
    VatBookQuery.checkDateRange(desde,hasta);
    queryHeaders();
    queryLines(desde,hasta);
  }

  private void queryHeaders() throws SQLException {
    headerQuery = createQuery(
"SELECT CODIGO,TIPOFAC FROM IVASSOP WHERE "+
"TIPOFAC<>'D' AND TIPOPER='N' "+
"ORDER BY CODIGO");
    headerQuery.run();
  }

  /**
   * Builds the invoice query but does not run it. Its first parameter, the series, is bound in
   * nextInvoice. The dates enter the SQL text as strict bounds, FECHAREG>desde and FECHAREG<hasta.
   */
  private void queryLines(XDate desde, XDate hasta) throws SQLException {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT NUMERO,FECHAREG,CAMBIO");
    for (int i = 1; i <= 4; i++) {
      sql.append(",IVABIM"+i+",IVAPOR"+i+",IVAIMP"+i);
      sql.append(",RECBIM"+i+",RECPOR"+i+",RECIMP"+i);
    }
    sql.append(" FROM IVASOP WHERE");
    sql.append(" IVABIM1<>0 OR IVABIM2<>0 OR IVABIM3<>0 OR IVABIM4<>0 OR");
    sql.append(" RECBIM1<>0 OR RECBIM2<>0 OR RECBIM3<>0 OR RECBIM4<>0");
    sql.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO");
    sql.append(" INDEX SERIE=?");
    sql.append(",FECHAREG>'"+desde+"'");
    sql.append(",FECHAREG<'"+hasta+"'");
    lineQuery = createQuery(sql.toString());
  }

  /**
   * With an exchange rate equal to one (compareTo ignores scale, so 1.000 counts), returns the
   * stored base. Otherwise it converts the base and rounds half up to two places. For example,
   * 100.00 × 1.1 = 110.00.
   */
  private BigDecimal amountOf(BigDecimal cambio, String col) {
    BigDecimal bim = lineQuery.getBigDecimal(col);
    return cambio.compareTo(ONE) == 0 ? bim :
           bim.multiply(cambio).setScale(2,RoundingMode.HALF_UP);
  }

  /**
   * With a rate of one, returns the stored tax. Otherwise it recomputes the tax from the converted
   * base. For example, 110.00 × 21 / 100 = 23.10.
   */
  private BigDecimal taxOf(
      BigDecimal cambio, BigDecimal bim, String porCol, String impCol) {
    if (cambio.compareTo(ONE) == 0) {
      return lineQuery.getBigDecimal(impCol);
    } else {
      return bim.multiply(lineQuery.getBigDecimal(porCol)).
                 divide(HUNDRED,2,RoundingMode.HALF_UP);
    }
  }

  /**
   * Skips series whose invoice query returns no rows. For each series, it records the series and
   * its negation flag, moves to the next series, and reruns lineQuery. It returns null when no
   * series is left.
   */
  private SQLQuery nextInvoice() throws SQLException {
    while (!lineQuery.hasNext()) {
      if (headerQuery.hasNext()) {
        String serie = headerQuery.getString("CODIGO");
        resultRow.set("SERIE",serie);
        negated = headerQuery.getString("TIPOFAC").equals("X");
        headerQuery.next();
        lineQuery.set(1,serie);
        lineQuery.run();
      } else {
        return null;
      }
    }
    return lineQuery;
  }

  @Override
  public SQLRow fetchRow() throws SQLException {
    SQLQuery s = nextInvoice();
    if (s == null)
      return null;
    BigDecimal cambio = s.getBigDecimal("CAMBIO");
    BigDecimal bDeducible = ZERO;
    BigDecimal bNoDeducible = ZERO;
    BigDecimal iDeducible = ZERO;
    BigDecimal iNoDeducible = ZERO;
    // Se desglosa el IVA por tipo
    for (int i = 1; i <= 4; i++) {
      // IVA Deducible
      BigDecimal bim = amountOf(cambio,"IVABIM"+i);
      // Each of the four VAT rate slots adds to the deductible totals.
      BigDecimal imp = taxOf(cambio,bim,"IVAPOR"+i,"IVAIMP"+i);
      bDeducible = bDeducible.add(bim);
      iDeducible = iDeducible.add(imp);
      // Recargo de equivalencia (se considera todo No Deducible)
      bim = amountOf(cambio,"RECBIM"+i);
      // The equivalence surcharge of each slot goes entirely to the non-deductible totals.
      imp = taxOf(cambio,bim,"RECPOR"+i,"RECIMP"+i);
      bNoDeducible = bNoDeducible.add(bim);
      iNoDeducible = iNoDeducible.add(imp);
    }
    if (negated) {
      bDeducible = bDeducible.negate();
      bNoDeducible = bNoDeducible.negate();
      iDeducible = iDeducible.negate();
      iNoDeducible = iNoDeducible.negate();
    }
    // Se genera el registro
    resultRow.set("NUMERO",s,"NUMERO");
    resultRow.set("FECHAREG",s,"FECHAREG");
    resultRow.set("BDEDUCIBLE",bDeducible);
    resultRow.set("BNODEDUCIBLE",bNoDeducible);
    resultRow.set("IDEDUCIBLE",iDeducible);
    resultRow.set("INODEDUCIBLE",iNoDeducible);
    // Moves the cursor past the invoice just returned, so the next fetchRow reads the following
    // invoice or moves to the next series.
    s.next();
    return resultRow;
  }

  @Override
  public void close() throws SQLException {
    // Both queries are set to null after closing, so a later close() does not act on them again.
    closeQuietly(headerQuery);
    headerQuery = null;
    closeQuietly(lineQuery);
    lineQuery = null;
    closeQuietly(totals);
  }
}
