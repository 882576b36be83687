/*
 * Turns the monthly amounts that MonthlySeriesVatReport produces for type R or S into twelve
 * queued rows, with an optional previous-year column. fillSeries configures one shared reader per
 * year and copies the amounts, and fetchRow hands the rows out after processArray has filled them.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;

import lib.util.ArrayDeque;
import lib.util.XArray;

/*************************************************************************
 Importes mensuales del tipo "R" o "S" leídos de MonthlySeriesVatReport, y
 opcionalmente los del ejercicio anterior.
 *************************************************************************/
public class SeriesBalanceReport extends RowTypedSession {

  /**
   * Created on first use and attached to this session, then reused across years and calls until
   * close.
   */
  private MonthlySeriesVatReport rowReader;
  protected ArrayDeque output = new ArrayDeque();

  @Override
  public void processArray(XArray a) throws SQLException {
    Iterator i = a.iterator();
    int year = ((Integer)i.next()).intValue();
    String key = (String)i.next();
    boolean real = ((Boolean)i.next()).booleanValue();
    boolean comp = ((Boolean)i.next()).booleanValue();
    Boolean recargo = (Boolean)i.next();
    XArray series = (XArray)i.next();
    assert !i.hasNext();
    output.clear();
    BigDecimal[] v = new BigDecimal[13];
    // Without comp these slots stay null, so ANTERIOR is null in every row.
    BigDecimal[] w = new BigDecimal[13];
    fillSeries(year, key, real, recargo.booleanValue(), series, v);
    if (comp) fillSeries(year - 1, key, real, recargo.booleanValue(), series, w);
    for (int j = 1; j < 13; ++j) {
      final SQLRow row = newRow();
      row.set("PERIODO", j);
      row.set("SALDO", v[j]);
      row.set("ANTERIOR", w[j]);
      output.enqueue(row);
    }
  }

  private void fillSeries(
    int year, String key, boolean real, boolean recargo,
    XArray series, BigDecimal[] v
  ) throws SQLException {
    if (rowReader == null) {
      rowReader = new MonthlySeriesVatReport();
      rowReader.attach(this);
    }
    Boolean deducir = null, devengar = null;
    XArray ded = null, dev = null;
    // R fills deducir and ded, S fills devengar and dev, and the other pair stays null; any other
    // key throws.
    switch (key) {
    case "R": deducir = recargo; ded = series; break;
    case "S": devengar = recargo; dev = series; break;
    default: throw new AssertionError();
    }
    // Starting from zero means a year with no qualifying row reports zero for each month.
    Arrays.fill(v, DecimalConstants.ZERO);
    rowReader.configure(
      year, real, deducir, ded, devengar, dev
    );
    for (SQLRow row; (row = rowReader.fetchRow()) != null; ) {
      final String type = row.getString("TIPO");
      // Only rows with a TIPO and a null SERIE are copied; each such row overwrites all twelve
      // months rather than adding to them.
      if (type == null) continue;
      if (!row.isNull("SERIE")) continue;
      assert key.equals(type);
      for (int m = 1; m < 13; m++) {
        // Column M0 holds month 1, so M11 lands in slot 12.
        String id = "M" + (m - 1);
        v[m] = row.getBigDecimal(id);
      }
    }
  }

  @Override
  public SQLRow fetchRow() {
    return output.isEmpty() ? null : (SQLRow)output.removeFirst();
  }

  @Override
  public void close() throws SQLException {
    closeQuietly(rowReader);
  }

  { setRowType(ROW_TYPE); }

  private static final SQLRowType ROW_TYPE = new SQLRowType();
  static {
    ROW_TYPE.add("PERIODO", Types.INTEGER);
    ROW_TYPE.add("SALDO", Types.DECIMAL);
    ROW_TYPE.add("ANTERIOR", Types.DECIMAL);
  }

}
