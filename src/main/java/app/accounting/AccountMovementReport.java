package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/********************************************************************
 Importes del debe y del haber de cada cuenta, por períodos.

 Argumentos:
 nivel:  nivel de las cuentas que se muestran. El importe de cada
         fila suma todas las filas cuyo código empieza por el de
         la cuenta.
 ********************************************************************/
public class AccountMovementReport extends RowTypedSession {

  private SQLQuery query;
  private PreparedStatement nameStatement;
  private PreparedStatement amountStatement;
  private XDate startDate;
  private XDate endDate;
  private int maxLevel;
  private int startLevel;
  private int period;
  private String zeroPadding;
  private boolean debit;
  private final SQLRow row = newRowOf(ROW_TYPE);

  @Override
  public void processArray(XArray a) throws SQLException {
    assert a.size() == 1;
    startLevel = (Integer)a.get(0);
    debit = false;
    period = -1;
    // Closes statements left from a previous run, because they were prepared for the old level and
    // padding.
    close();
    loadLevels();
    advancePeriod();
  }

  private void loadLevels() throws SQLException {
    try (
      PreparedStatement statement = prepare(
        "SELECT NIVMOV,FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1"
      )
    ) {
      ResultSet result = statement.executeQuery();
      result.next();
      maxLevel = result.getInt("NIVMOV");
      startDate = (XDate)result.getDate("FECHA0");
      endDate = (XDate)result.getDate("FECHA12");
    }
    // zeroPadding stays null at the movement level, which makes sumAdjustments match the exact
    // account instead of a code range. With startLevel 3 and maxLevel 6 it is "999", so key "430"
    // covers "430" through "430999".
    zeroPadding = null;
    if (startLevel < maxLevel) {
      StringBuilder buffer = new StringBuilder(maxLevel - startLevel);
      for (int i = startLevel; i < maxLevel; i++) buffer.append('9');
      zeroPadding = buffer.toString();
    }
  }

  /**
   * Each call moves one step through the sequence debit then credit for one period: period -1
   * becomes 0 on the first call, so the order is 0 debe, 0 haber, 1 debe, ... 14 haber. Past 14 no
   * query is made and query stays null, which ends fetchRow.
   */
  private void advancePeriod() throws SQLException {
    closeQuietly(query);
    query = null;
    debit = !debit;
    if (debit) ++period;
    if (period >= 1 && period <= 12) queryAccounts();
    else if (period <= 14) queryEntries();
  }

  /********************************************************************
   Con period entre 1 y 12 consulta el importe de ese mes en las
   cuentas del nivel pedido. En el primer mes se lee además la
   columna del mes 0.
   ********************************************************************/

  private void queryAccounts() throws SQLException {
    StringBuilder buf = new StringBuilder();
    buf.append("SELECT CODIGO,");
    buf.append((debit ? "DEBE" : "HABER") + period);
    if (period == 1) buf.append(',')
      .append(debit ? "DEBE0" : "HABER0");
    buf.append(",NOMBRE FROM CUENTAS ")
      .append("ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
    query = createQuery(buf.toString());
    query.set(1, startLevel);
    query.run();
  }

  /*******************************************************************
   Con period 0, 13 ó 14 consulta los apuntes con CONCEP 1, 2 ó 3,
   en la fecha inicial del ejercicio si period es 0 y en la final
   en los otros casos.
   *******************************************************************/

  private void queryEntries() throws SQLException {
    int concep;
    switch (period) {
    case 0: concep = 1; break;
    case 13: concep = 2; break;
    case 14: concep = 3; break;
    // advancePeriod only calls this for periods 0, 13 and 14, so any other value is an
    // inconsistent state.
    default: throw new SQLException();
    }
    StringBuilder buf = new StringBuilder();
    buf.append("SELECT CUENTA,VALOR FROM APUNTES ");
    buf.append("WHERE ESDEBE=? AND CONCEP=? ");
    buf.append("ORDER BY CUENTA,FECHA INDEX FECHA=?");
    query = createQuery(buf.toString());
    query.set(1, debit);
    query.set(2, concep);
    query.set(3, period == 0 ? startDate : endDate);
    query.run();
  }

  /*******************************************************************
   Sólo se llama cuando period es 1. Devuelve el importe del mes 0
   menos los apuntes con CONCEP 1 de la fecha inicial de la cuenta
   o, si el nivel no es el de movimientos, de todas sus subcuentas.
   *******************************************************************/

  private BigDecimal sumAdjustments(String key) throws SQLException {
    // Column 3 is DEBE0 or HABER0, which queryAccounts only selects when period is 1.
    BigDecimal sum = query.getBigDecimal(3);
    if (amountStatement == null) {
      StringBuilder buf = new StringBuilder();
      buf.append("SELECT VALOR FROM APUNTES WHERE ESDEBE=? ");
      // Movement-level accounts are matched exactly through the CUENTA index. Higher levels use
      // the range key to key+zeroPadding, and CONCEP is then fixed through the index instead.
      if (zeroPadding == null) {
        buf.append("AND CONCEP=1 ");
        buf.append("ORDER BY CUENTA,FECHA ");
        buf.append("INDEX CUENTA=?,FECHA='" + startDate + "'");
      }
      else {
        buf.append("AND CUENTA>=? AND CUENTA<=? ");
        buf.append("AND FECHA='" + startDate + "' ");
        buf.append("ORDER BY CONCEP INDEX CONCEP=1");
      }
      amountStatement = prepare(buf.toString());
    }
    int index = 1;
    amountStatement.setObject(index++, Boolean.valueOf(debit));
    amountStatement.setObject(index++, key);
    if (zeroPadding != null)
      amountStatement.setObject(index++, key + zeroPadding);
    ResultSet result = amountStatement.executeQuery();
    while (result.next()) sum = sum.subtract(result.getBigDecimal(1));
    return sum;
  }

  // Suma las filas seguidas cuyo código empieza por key y deja la
  // consulta en la primera fila que ya no empieza por key.
  private BigDecimal sumAccount(String key) throws SQLException {
    // Rows arrive ordered by code, so every account under one prefix is contiguous and a single
    // forward pass groups them.
    assert query.getString(1).startsWith(key);
    BigDecimal sum = query.getBigDecimal(2);
    // Only the first row of a group gets the month 0 adjustment, because sumAdjustments already
    // covers every subaccount of the key through the CUENTA range.
    if (period == 1) sum = sum.add(sumAdjustments(key));
    query.next();
    while (query.hasNext() && query.getString(1).startsWith(key)) {
      sum = sum.add(query.getBigDecimal(2));
      query.next();
    }
    return sum;
  }

  private String lookupName(String key) throws SQLException {
    String name;
    // Periods 1 to 12 read NOMBRE from the current CUENTAS row. The entry periods have to look the
    // name up by key, and they take it before sumAccount moves the cursor off the group.
    if (period >= 1 && period <= 12) {
      name = query.getString("NOMBRE");
    }
    else {
      if (nameStatement == null)
        nameStatement = prepare(
          "SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?"
        );
      nameStatement.setObject(1, key);
      ResultSet result = nameStatement.executeQuery();
      result.next();
      name = result.getString("NOMBRE");
    }
    // The indent and "a" mark the credit rows, matching the debe/haber layout of a journal entry.
    if (!debit) name = "  a  " + name;
    return name;
  }

  @Override
  public SQLRow fetchRow() throws SQLException {
    while (query != null && startLevel <= maxLevel) {
      while (!query.hasNext()) {
        advancePeriod();
        if (query == null) return null;
      }
      // An account code shorter than startLevel would throw here, so codes are assumed to be at
      // least that long.
      String key = query.getString(1).substring(0, startLevel);
      String name = lookupName(key);
      BigDecimal amount = sumAccount(key);
      // Groups that net to zero are skipped. The loop goes on to the next group, or to the next
      // period once this query runs out.
      if (amount.signum() == 0) continue;
      row.set("PERIODO", period);
      row.set("CUENTA", key);
      row.set("NOMBRE", name);
      if (debit) {
        row.set("DEBE", amount);
        row.setNull("HABER");
      }
      else {
        row.setNull("DEBE");
        row.set("HABER", amount);
      }
      return row;
    }
    return null;
  }

  @Override
  public void close() throws SQLException {
    closeQuietly(query);
    query = null;
    closeQuietly(nameStatement);
    nameStatement = null;
    closeQuietly(amountStatement);
    amountStatement = null;
  }

  private static final SQLRowType ROW_TYPE = new SQLRowType();
  static {
    ROW_TYPE.add("PERIODO", Types.INTEGER);
    ROW_TYPE.add("CUENTA", Types.CHAR);
    ROW_TYPE.add("NOMBRE", Types.CHAR);
    ROW_TYPE.add("DEBE", Types.DECIMAL);
    ROW_TYPE.add("HABER", Types.DECIMAL);
  }

}
