/*
 * Builds twelve monthly rows of income and expense for one year from the rows of a
 * MonthlySeriesVatReport attached to this session. processArray passes its six parameters to the
 * report's configure call and reads every report row. Rows with a TIPO and no SERIE go to the
 * income array for R or the expense array for S, and any other TIPO raises an AssertionError. The
 * twelve results are queued as rows, and fetchRow hands them out one by one.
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

/**
 * Obtiene por meses los ingresos y los gastos del ejercicio.
 */
public class MonthlyIncomeExpense
    extends RowTypedSession {

  private ArrayDeque resultQueue;
  /**
   * The static rowType hides a field of the same name inherited from the superclass, hence the
   * suppressed warning.
   */
  @SuppressWarnings("hiding")
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("MES", Types.INTEGER);
    rowType.add("INGRESOS", Types.DECIMAL);
    rowType.add("GASTOS", Types.DECIMAL);
  }
  private MonthlySeriesVatReport ledgerReport;

  public MonthlyIncomeExpense() {
    this.resultQueue = new ArrayDeque();
    setRowType(rowType);
  }

  @Override
  public void processArray(XArray params)
      throws SQLException {
    Iterator it = params.iterator();
    Integer anyo = (Integer)it.next();
    boolean compras = ((Boolean)it.next()).booleanValue();
    Boolean cop = (Boolean)it.next();
    XArray serie = (XArray)it.next();
    Boolean periodoRestringido = (Boolean)it.next();
    XArray periodoValues = (XArray)it.next();
    assert !it.hasNext();

    // Cleared so that a second run does not append its months after those of the first.
    this.resultQueue.clear();

    // Calcula los ingresos y los gastos de cada mes.
    BigDecimal[] ingresos = newMonthlyTotals();
    BigDecimal[] gastos = newMonthlyTotals();
    if (this.ledgerReport == null) {
      this.ledgerReport = new MonthlySeriesVatReport();
      this.ledgerReport.attach(this);
    }
    // The year is unboxed before configure, so a null year fails here with a NullPointerException.
    this.ledgerReport.configure(anyo.intValue(), compras, cop, serie, periodoRestringido,
        periodoValues);
    SQLRow srcRow;
    while ((srcRow = this.ledgerReport.fetchRow()) != null) {
      String tipo = srcRow.getString("TIPO");
      if (tipo != null && srcRow.isNull("SERIE")) {
        if ("R".equals(tipo)) {
          addMonthAmounts(ingresos, srcRow);
        } else if ("S".equals(tipo)) {
          addMonthAmounts(gastos, srcRow);
        } else {
          throw new AssertionError();
        }
      }
    }

    // Crea tantas filas como meses.
    for (int mi = 0; mi < 12; mi++) {
      SQLRow row = newRow();
      // MES runs from 0 to 11, matching the M0 to M11 columns of the report.
      row.set("MES", Integer.valueOf(mi));
      row.set("INGRESOS", ingresos[mi]);
      row.set("GASTOS", gastos[mi]);
      this.resultQueue.enqueue(row);
    }
  }

  private void addMonthAmounts(BigDecimal[] monthlyTotals, SQLRow srcRow) {
    for (int mi = 0; mi < 12; mi++) {
      // Stores column M<mi> of the row in slot mi, so M0 fills month 0 and M11 fills month 11.
      monthlyTotals[mi] = srcRow.getBigDecimal("M" + mi);
    }
  }

  private BigDecimal[] newMonthlyTotals() {
    BigDecimal[] result = new BigDecimal[12];
    // Months with no matching report row therefore come out as ZERO rather than null.
    Arrays.fill(result, DecimalConstants.ZERO);
    return result;
  }

  @Override
  public SQLRow fetchRow() {
    // Returns null once all twelve rows have been taken.
    return this.resultQueue.isEmpty() ? null : (SQLRow)this.resultQueue.removeFirst();
  }

  @Override
  public void close()
      throws SQLException {
    closeQuietly(this.ledgerReport);
  }
}
