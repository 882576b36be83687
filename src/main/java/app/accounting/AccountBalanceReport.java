/*
 * Builds a twelve-row report of one account's monthly balances, with an optional column for the
 * previous year. processArray reads the arguments, then fillYear opens the database for the chosen
 * year, prepares the CUENTAS query and lets accumulate add each month's signed difference into a
 * 13-slot array. The rows are queued in output and fetchRow hands them out one by one, so
 * processArray must run first; a later processArray discards any rows not yet fetched.
 */
package app.accounting;

import client.jdbc.ResourceHolder;
import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

import lib.util.ArrayDeque;
import lib.util.XArray;

/******************************************************************
 Importe de cada mes de una cuenta.

 Argumentos:
 ejercicio   ejercicio actual
 cuenta      código de la cuenta
 debe        si es true considera los saldos deudores, si es false
             los acreedores
 compara     si es true muestra en otra columna los saldos del
             año anterior
 ******************************************************************/
public class AccountBalanceReport extends RowTypedSession {

  protected ArrayDeque output = new ArrayDeque();

  @Override
  public void processArray(XArray a) throws SQLException {
    Iterator i = a.iterator();
    int year = ((Integer)i.next()).intValue();
    String key = (String)i.next();
    boolean debit = ((Boolean)i.next()).booleanValue();
    boolean comp = ((Boolean)i.next()).booleanValue();
    assert !i.hasNext();
    // Drops rows left from an earlier call so each call yields only its own twelve rows.
    output.clear();
    BigDecimal[] v = newTotals();
    // Without comp this array stays all zero, so ANTERIOR is zero in every row.
    BigDecimal[] w = newTotals();
    fillYear(year, key, debit, v);
    if (comp) fillYear(year - 1, key, debit, w);
    for (int j = 1; j < 13; ++j) {
      final SQLRow row = newRow();
      row.set("PERIODO", j);
      row.set("SALDO", v[j]);
      row.set("ANTERIOR", w[j]);
      output.enqueue(row);
    }
  }

  private void fillYear(int year, String key, boolean debit, BigDecimal[] v)
    throws SQLException
  {
    // Both holders close on exit, taking the statement and, for another year, the extra
    // connection; the session's own connection is never added, so it stays open.
    try (
      ResourceHolder r1 = new ResourceHolder();
      ResourceHolder r2 = new ResourceHolder()
    ) {
      PreparedStatement s = prepareQuery(openConnection(Integer.valueOf(year), r1), r2);
      accumulate(s, v, key, debit);
    }
  }

  protected void accumulate(
    PreparedStatement s, BigDecimal[] v, String key,
    boolean debit
  ) throws SQLException {
    s.setObject(1, key);
    ResultSet r1 = s.executeQuery();
    while (r1.next()) {
      // Slot 0 is never filled here; each of slots 1 to 12 gets its month, and several matching
      // rows add up.
      for (int j = 1; j < 13; j++)
        v[j] = v[j].add(
          difference(debit, r1, "DEBE" + j, "HABER" + j)
        );
      // El mes 0 se suma al primer mes.
      v[1] = v[1].add(difference(debit, r1, "DEBE0", "HABER0"));
    }
  }

  // El nombre de la base de datos tiene la forma prefijo_ejercicio_número;
  // para otro ejercicio se abre la base con ese ejercicio.
  protected Connection openConnection(Integer year, ResourceHolder holder)
    throws SQLException
  {
    // The database name is the text after the last slash of the URL; a name such as acc_2023_5
    // asked for 2022 opens acc_2022_5, while a name without exactly three underscore-separated
    // parts fails.
    String url = getConnection().getMetaData().getURL();
    String dbName = url.substring(url.lastIndexOf('/') + 1);
    StringTokenizer tokenizer = new StringTokenizer(dbName, "_");
    String prefix = tokenizer.nextToken();
    Integer dbYear = Integer.valueOf(tokenizer.nextToken());
    Integer current = Integer.valueOf(tokenizer.nextToken());
    if (tokenizer.hasMoreTokens()) throw new AssertionError();
    if (dbYear.equals(year)) return getConnection();
    Connection c = openConnection(prefix + '_' + year + '_' + current);
    holder.add(c);
    return c;
  }

  protected PreparedStatement prepareQuery(Connection c, ResourceHolder h) throws SQLException {
    StringBuilder buf = new StringBuilder();
    buf.append("SELECT ");
    for (int j = 0; j < 13; j++)
      buf.append("DEBE" + j + ",HABER" + j + ",");
    // Removes the trailing comma so the column list ends at HABER12.
    buf.setLength(buf.length() - 1);
    buf.append(" FROM CUENTAS WHERE CODIGO=?");
    PreparedStatement s = c.prepareStatement(buf.toString());
    h.add(s);
    return s;
  }

  protected BigDecimal[] newTotals() {
    BigDecimal[] v = new BigDecimal[13];
    Arrays.fill(v, DecimalConstants.ZERO);
    return v;
  }

  /**
   * With multi true returns debit minus credit, so a debit of 150 and a credit of 40 give 110;
   * with multi false the same row gives -110.
   */
  private BigDecimal difference(boolean multi, ResultSet result, String debe, String haber)
    throws SQLException
  {
    BigDecimal debit = result.getBigDecimal(debe);
    BigDecimal credit = result.getBigDecimal(haber);
    return multi ? debit.subtract(credit) : credit.subtract(debit);
  }

  @Override
  public SQLRow fetchRow() {
    return output.isEmpty() ? null : (SQLRow)output.removeFirst();
  }

  { setRowType(ROW_TYPE); }

  private static final SQLRowType ROW_TYPE = new SQLRowType();
  static {
    ROW_TYPE.add("PERIODO", Types.INTEGER);
    ROW_TYPE.add("SALDO", Types.DECIMAL);
    ROW_TYPE.add("ANTERIOR", Types.DECIMAL);
  }

}
