/*
 * Moves everything booked on a source account to a target account, as a long-running session
 * driven by repeated fetchRow calls. processArray reads the two codes and checks that both have
 * the movement-level length. It creates the target under its nearest existing ancestor if it is
 * missing, posts the source's DEBEANT, HABERANT, DEBEANT2 and HABERANT2 amounts negated on the
 * source and unchanged on the target through an AccountLedger, and takes an exclusive lock on all
 * tables. After that, cascadeIndex steers fetchRow: at -1 each step mirrors one APUNTES entry
 * through an EntryAccumulator, and from 0 each step rewrites one row of the table named by the
 * current cascadeTargets entry. Prepared statements, open cursors and both writers are fields
 * shared across calls and released by close.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.StringTokenizer;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Transfiere el saldo de una cuenta a otra y reemplaza sus referencias en apuntes y otras tablas.
 */
public class AccountBalanceMove
    extends RowTypedSession {

  private String sourceAccount;
  private String targetAccount;
  /**
   * Progress number put in the PASO column; close resets it to 1, and each fetchRow that returns a
   * row takes the current value and then increments it.
   */
  private int stepCounter;
  /**
   * Phase selector for fetchRow: -1 is the APUNTES pass, 0 to cascadeTargets.length - 1 is the
   * entry being rewritten, and any value outside that range ends the run.
   */
  private int cascadeIndex;
  private PreparedStatement accountStmt;
  private PreparedStatement insertAccountStmt;
  private PreparedStatement ledgerStmt;
  private PreparedStatement linkStmt;
  private PreparedStatement linkUpdateStmt;
  /**
   * Cursor over the source's APUNTES entries, opened on the first nextLedgerEntry call and kept
   * between calls so that each call consumes one row.
   */
  private ResultSet ledgerResult;
  /**
   * Cursor over the rows of the current cascade table that still hold the source code; it is set
   * back to null when a table is finished, so the next table opens its own.
   */
  private ResultSet linkResult;
  private EntryAccumulator ledgerWriter;
  private AccountLedger balanceWriter;

  /**
   * Each entry is {table, column holding an account code, comma-separated columns that identify
   * one row of that table}; cascadeUpdate walks them in this order, one row per call.
   */
  private static final String[][] cascadeTargets = new String[][] {
      {"ACREEDORES", "CONTRAP", "CODIGO"},
      {"ACREEDORES", "RETCUENTA", "CODIGO"},
      {"AMORTIP", "CUAMACU", "CODIGO"},
      {"AMORTIP", "CUDOTAC", "CODIGO"},
      {"AMORTIP", "CUINMOV", "CODIGO"},
      {"AMORTIZ", "CUAMACU", "TIPO,CODIGO"},
      {"AMORTIZ", "CUDOTAC", "TIPO,CODIGO"},
      {"AMORTIZ", "CUINMOV", "TIPO,CODIGO"},
      {"APUNTES", "CONTRAP", "ASIENTO,LINEA"},
      {"APUNTES", "CUENTA", "ASIENTO,LINEA"},
      {"ARTICULOS", "ABCOMPRAS", "CODIGO"},
      {"ARTICULOS", "ABVENTAS", "CODIGO"},
      {"ARTICULOS", "COMPRAS", "CODIGO"},
      {"ARTICULOS", "VENTAS", "CODIGO"},
      {"BANTARJETAS", "CUENTA", "CODIGO"},
      {"CAJASPV", "CUDFCAJA", "ALMACEN,NUMERO"},
      {"CAJASPV", "CUENTACAJA", "ALMACEN,NUMERO"},
      {"CAJASPV", "CUENTACPV", "ALMACEN,NUMERO"},
      {"CLIENTES", "CUABONOS", "CODIGO"},
      {"CLIENTES", "CUDPPAGO", "CODIGO"},
      {"CLIENTES", "CUGASFIN", "CODIGO"},
      {"CLIENTES", "CURETFIS", "CODIGO"},
      {"CLIENTES", "CUVENTAS", "CODIGO"},
      {"CONTACTOS", "CUENTA", "TIPO,CODIGO"},
      {"DEPARTAMENTOS", "VENTAS", "CODIGO"},
      {"FAMILIAS", "ABCOMPRAS", "CODIGO"},
      {"FAMILIAS", "ABVENTAS", "CODIGO"},
      {"FAMILIAS", "COMPRAS", "CODIGO"},
      {"FAMILIAS", "VENTAS", "CODIGO"},
      {"GCOBROS", "CONTRAP", "CODIGO"},
      {"GPAGOS", "CONTRAP", "CODIGO"},
      {"INVENCAB", "CUENTA", "CUENTA"},
      {"IVADREP", "CUENTA", "ANYO,SERIE,NUMERO,CODIGO"},
      {"IVADSOP", "CUENTA", "ANYO,SERIE,NUMERO,CODIGO"},
      {"IVASREP", "CONTRAP", "CODIGO"},
      {"IVASSOP", "CONTRAP", "CODIGO"},
      {"IVATIPOS", "CIVAR", "CODIGO"},
      {"IVATIPOS", "CIVARD", "CODIGO"},
      {"IVATIPOS", "CIVAS", "CODIGO"},
      {"IVATIPOS", "CIVASD", "CODIGO"},
      {"IVATIPOS", "CRECR", "CODIGO"},
      {"IVATIPOS", "CRECS", "CODIGO"},
      {"PARCOMPRAS", "CUEMBAL", "CODIGO"},
      {"PARCOMPRAS", "CUPORTES", "CODIGO"},
      {"PARCYP", "CUENTACAJA", "CODIGO"},
      {"PARCYP", "RCUDEFDES", "CODIGO"},
      {"PARCYP", "RCUEFDES", "CODIGO"},
      {"PARCYP", "RCUEFIMP", "CODIGO"},
      {"PARCYP", "RCUENTACOM", "CODIGO"},
      {"PARCYP", "RCUENTACOR", "CODIGO"},
      {"PARCYP", "RCUENTARET", "CODIGO"},
      {"PARCYP", "TCUEACR", "CODIGO"},
      {"PARCYP", "TCUEPRO", "CODIGO"},
      {"PARIVA", "DPPAGOR", "CODIGO"},
      {"PARIVA", "DPPAGOS", "CODIGO"},
      {"PARIVA", "GASFINR", "CODIGO"},
      {"PARIVA", "GASFINS", "CODIGO"},
      {"PARIVA", "RETFISR", "CODIGO"},
      {"PARIVA", "RETFISS", "CODIGO"},
      {"PARIVA", "IVARECC", "CODIGO"},
      {"PARIVA", "IVAIMPORT", "CODIGO"},
      {"PARIVA", "INTRAREP", "CODIGO"},
      {"PARIVA", "INTRASOP", "CODIGO"},
      {"PARIVA", "ISPRNACION", "CODIGO"},
      {"PARIVA", "ISPRIMPORT", "CODIGO"},
      {"PARIVA", "ISPRINTRA", "CODIGO"},
      {"PARIVA", "ISPSNACION", "CODIGO"},
      {"PARIVA", "ISPSIMPORT", "CODIGO"},
      {"PARIVA", "ISPSINTRA", "CODIGO"},
      {"PARVENTAS", "CUEMBAL", "CODIGO"},
      {"PARVENTAS", "CUPORTES", "CODIGO"},
      {"PROVEEDORES", "CONTRAP", "CODIGO"},
      {"PROVEEDORES", "RETCUENTA", "CODIGO"},
      {"REMESAS", "RCUDEFDES", "CODIGO"},
      {"REMESAS", "RCUEFDES", "CODIGO"},
      {"REMESAS", "RCUEFIMP", "CODIGO"},
      {"TALONARIO", "CONTRAP", "TIPO,BANCO,SERIE,NUMERO"},
      {"TALONARIO", "CUENTAEMI", "TIPO,BANCO,SERIE,NUMERO"},
      {"TIPOSRET", "CUENTA", "CODIGO"}
  };

  /**
   * rowType is initialized after this field, so the row is built while rowType is still null.
   */
  private final SQLRow row = newRowOf(rowType);
  private static final SQLRowType rowType = new SQLRowType();
  static {
    // The single integer column PASO carries the stepCounter value of each progress row.
    rowType.add("PASO", Types.INTEGER);
  }

  @Override
  public void processArray(XArray params)
      throws SQLException {
    // Parameters are the source and target account codes, in that order, both cast to String.
    Iterator it = params.iterator();
    sourceAccount = (String)it.next();
    targetAccount = (String)it.next();
    assert !it.hasNext();
    // Releases statements and writers from an earlier run and resets stepCounter to 1, so a reused
    // session starts fresh.
    close();
    validateLevels();
    transferBalances();
    lockTables();
    // Starts fetchRow on the APUNTES pass; the cascades begin only once that pass runs out of
    // rows.
    cascadeIndex = -1;
  }

  private void validateLevels()
      throws SQLException {
    try (Statement stmt = createStatement()) {
      // NIVMOV of the PARCONT row with CODIGO 1 is the length of a movement account code; with
      // NIVMOV 8, both codes must be exactly 8 characters, or the move is rejected before anything
      // is written.
      ResultSet rset = stmt.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
      rset.next();
      int maxLevel = rset.getInt(1);
      if (sourceAccount.length() != maxLevel || targetAccount.length() != maxLevel) {
        throw new SQLException("Las cuentas origen y destino deben ser de movimiento.");
      }
    }
  }

  private void transferBalances()
      throws SQLException {

    // Obtiene el saldo actual de la cuenta origen.
    if (accountStmt == null) {
      // Kept after the first use because createParentAccount reuses it to look up the target and
      // its ancestors.
      accountStmt = prepare(
          "SELECT NOMBRE,DEBEANT,HABERANT,DEBEANT2,HABERANT2 FROM CUENTAS WHERE CODIGO=?");
    }
    accountStmt.setObject(1, sourceAccount);
    ResultSet rset = accountStmt.executeQuery();
    // All five values are read into locals before createParentAccount re-executes this statement,
    // which under JDBC closes this result set.
    rset.next();
    String sourceName = rset.getString(1);
    BigDecimal debit = rset.getBigDecimal("DEBEANT");
    BigDecimal credit = rset.getBigDecimal("HABERANT");
    BigDecimal debit2 = rset.getBigDecimal("DEBEANT2");
    BigDecimal credit2 = rset.getBigDecimal("HABERANT2");

    // Garantiza que exista la cuenta destino.
    createParentAccount(sourceName);

    // Da el saldo con el signo invertido a la cuenta origen, lo que la pone a 0.
    postBalance(sourceAccount, debit.negate(), credit.negate(), debit2.negate(), credit2.negate());

    // Agrega el saldo a la cuenta destino.
    postBalance(targetAccount, debit, credit, debit2, credit2);
  }

  /**
   * Ensures the target account row exists, inserting it with zero amounts under its nearest
   * existing ancestor when it is missing; it relies on accountStmt having been prepared by
   * transferBalances first.
   */
  private void createParentAccount(String sourceName)
      throws SQLException {

    // Si la cuenta destino existe, no hay nada que hacer.
    accountStmt.setObject(1, targetAccount);
    if (accountStmt.executeQuery().next()) {
      return;
    }

    // Mira la cuenta acumuladora más cercana existente.
    String parentId = targetAccount;
    // Drops one trailing character per pass: for target 43000012 it tries 4300001, 430000, 43000
    // and 4300 and stops at the first that exists; it throws once a 4-character prefix has been
    // checked without a match.
    do {
      if (parentId.length() <= 4) {
        throw new SQLException("No se ha encontrado una cuenta acumuladora"
            + " para " + targetAccount);
      }
      parentId = parentId.substring(0, parentId.length() - 1);
      accountStmt.setObject(1, parentId);
    } while (!accountStmt.executeQuery().next());

    // Crea una insert preparada de cuenta, la primera vez que sea necesario.
    if (insertAccountStmt == null) {
      StringBuilder buf = new StringBuilder();
      buf.append("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM");
      buf.append(",DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
      // The column list gets DEBE0,HABER0 through DEBE13,HABER13, and the VALUES side gets
      // fourteen matching pairs of zeros, so only code, name, level and parent stay as parameters.
      for (int i = 0; i < 14; i++) {
        buf.append(",DEBE" + i + ",HABER" + i);
      }
      buf.append(") VALUES (?,?,?,?,0,0,0,0,0,0");
      for (int i = 0; i < 14; i++) {
        buf.append(",0,0");
      }
      buf.append(')');
      insertAccountStmt = prepare(buf.toString());
    }

    int pi = 1;
    insertAccountStmt.setObject(pi++, targetAccount);
    insertAccountStmt.setObject(pi++, sourceName);
    // NIVEL is the length of the target code and CACUM the ancestor found above; the name is
    // copied from the source account.
    insertAccountStmt.setObject(pi++, Integer.valueOf(targetAccount.length()));
    insertAccountStmt.setObject(pi++, parentId);
    if (insertAccountStmt.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  /**
   * Creates one AccountLedger attached to this session on first use, and hands it the four amounts
   * for the given account.
   */
  private void postBalance(String account, BigDecimal debit, BigDecimal credit,
      BigDecimal debit2, BigDecimal credit2)
      throws SQLException {
    if (balanceWriter == null) {
      balanceWriter = new AccountLedger();
      balanceWriter.attach(this);
    }
    balanceWriter.accumulateBalances(account, debit, credit, debit2, credit2);
  }

  private void lockTables()
      throws SQLException {
    // Bloquea las tablas.
    try (Statement stmt = createStatement()) {
      // Taken before fetchRow touches any APUNTES entry or cascade row.
      stmt.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
    }
  }

  /**
   * Handles one APUNTES entry of the source per call. It books the value negated on the source and
   * unchanged on the target, with the same entry number, date, concept, side and REPASO flag, so
   * an entry of 100 yields -100 on the source and 100 on the target. When the cursor is exhausted,
   * it moves cascadeIndex from -1 to 0.
   */
  public void nextLedgerEntry()
      throws SQLException {
    if (this.ledgerStmt == null) {
      this.ledgerStmt = prepare(
          "SELECT ASIENTO,FECHA,CONCEP,ESDEBE,VALOR,REPASO FROM APUNTES"
              + " ORDER BY CUENTA INDEX CUENTA=?");
    }
    if (ledgerResult == null) {
      ledgerStmt.setObject(1, sourceAccount);
      ledgerResult = ledgerStmt.executeQuery();
    }
    if (ledgerWriter == null) {
      ledgerWriter = new EntryAccumulator();
      ledgerWriter.attach(this);
    }
    if (!ledgerResult.next()) {
      cascadeIndex++;
      return;
    }
    Integer asiento = (Integer)ledgerResult.getObject("ASIENTO");
    XDate fecha = (XDate)ledgerResult.getObject("FECHA");
    Integer concep = (Integer)ledgerResult.getObject("CONCEP");
    boolean esDebe = ledgerResult.getBoolean("ESDEBE");
    BigDecimal valor = ledgerResult.getBigDecimal("VALOR");
    boolean repaso = ledgerResult.getBoolean("REPASO");
    ledgerWriter.accumulate(asiento, fecha, sourceAccount, concep, esDebe, valor.negate(), repaso,
        false);
    ledgerWriter.accumulate(asiento, fecha, targetAccount, concep, esDebe, valor, repaso, false);
  }

  /**
   * Rewrites one row per call of the table in the current cascadeTargets entry, changing its
   * account column from the source to the target and finding the row by its key columns. A table
   * that does not exist, or one with no rows left holding the source, advances cascadeIndex to the
   * next entry.
   */
  private void cascadeUpdate()
      throws SQLException {
    String tabla = cascadeTargets[cascadeIndex][0];
    String columna = cascadeTargets[cascadeIndex][1];
    String camposClave = cascadeTargets[cascadeIndex][2];
    if (!tableExists(tabla)) {
      cascadeIndex++;
      return;
    }

    // Separa los campos que forman la clave primaria.
    boolean esClavePrincipal = false;
    StringTokenizer st = new StringTokenizer(camposClave, ",");
    String[] clave = new String[st.countTokens()];
    for (int i = 0; i < clave.length; i++) {
      clave[i] = st.nextToken();
      // When the rewritten column is itself a key column, as in {INVENCAB, CUENTA, CUENTA}, the
      // update becomes UPDATE CASCADE INVENCAB SET CUENTA=? WHERE CUENTA=?.
      if (clave[i].equals(columna)) {
        esClavePrincipal = true;
      }
    }

    // Actualiza la referencia en cada registro.
    if (linkStmt == null) {
      // Both statements serve the current table only; they are nulled when the table is finished,
      // so the next entry rebuilds them. For {IVADREP, CUENTA, ANYO,SERIE,NUMERO,CODIGO}, the
      // update is UPDATE IVADREP SET CUENTA=? WHERE ANYO=? AND SERIE=? AND NUMERO=? AND CODIGO=?.
      linkStmt = prepare("SELECT " + camposClave + " FROM " + tabla + " ORDER BY " + columna
          + " INDEX " + columna + "=?");
    }
    if (linkUpdateStmt == null) {
      StringBuilder buf = new StringBuilder();
      buf.append("UPDATE ");
      if (esClavePrincipal) {
        buf.append("CASCADE ");
      }
      buf.append(tabla + " SET " + columna + "=?");
      buf.append(" WHERE " + clave[0] + "=?");
      for (int i = 1; i < clave.length; i++) {
        buf.append(" AND " + clave[i] + "=?");
      }
      linkUpdateStmt = prepare(buf.toString());
    }
    if (linkResult == null) {
      linkStmt.setObject(1, sourceAccount);
      // Parameter 1 of the update is the target and stays bound for the whole table; key values
      // take parameters 2 onward.
      linkUpdateStmt.setObject(1, targetAccount);
      linkResult = linkStmt.executeQuery();
    }
    if (!linkResult.next()) {
      closeQuietly(linkStmt);
      closeQuietly(linkUpdateStmt);
      linkResult = null;
      linkStmt = null;
      linkUpdateStmt = null;
      cascadeIndex++;
      return;
    }
    for (int i = 0; i < clave.length; i++) {
      linkUpdateStmt.setObject(i + 2, linkResult.getObject(clave[i]));
    }
    // If a key that was just read updates no row, the move stops with an SQLException.
    if (linkUpdateStmt.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  @Override
  public SQLRow fetchRow()
      throws SQLException {
    // Runs nextLedgerEntry or cascadeUpdate repeatedly for about 500 ms, then returns a progress
    // row with the next PASO number, so a caller sees rows 1, 2, 3 and so on while the work goes
    // on. It returns null once cascadeIndex has passed the last cascadeTargets entry, even in the
    // middle of a slice.
    Long t0 = Long.valueOf(System.currentTimeMillis());
    while (System.currentTimeMillis() - t0.longValue() < 500L) {
      if (cascadeIndex < -1 || cascadeIndex >= cascadeTargets.length) {
        return null;
      } else if (cascadeIndex == -1) {
        nextLedgerEntry();
      } else {
        cascadeUpdate();
      }
    }
    this.row.set(1, Integer.valueOf(this.stepCounter++));
    return this.row;
  }

  @Override
  public void close()
      throws SQLException {
    // Reset here so that the first row after processArray has PASO 1.
    this.stepCounter = 1;
    closeQuietly(this.accountStmt);
    this.accountStmt = null;
    closeQuietly(this.insertAccountStmt);
    this.insertAccountStmt = null;
    closeQuietly(this.ledgerStmt);
    this.ledgerStmt = null;
    this.ledgerResult = null;
    closeQuietly(this.linkStmt);
    this.linkStmt = null;
    this.linkResult = null;
    closeQuietly(this.linkUpdateStmt);
    this.linkUpdateStmt = null;
    closeQuietly(this.ledgerWriter);
    this.ledgerWriter = null;
    closeQuietly(this.balanceWriter);
    this.balanceWriter = null;
  }
}
