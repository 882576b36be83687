package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Builds a yearly VAT report with one row per invoice series, holding twelve monthly amounts
 * (M0..M11) and a TOTAL. Issued series come first, then received series, each group followed by a
 * subtotal row, and a final "Resultado:" row closes the report.
 */
public class MonthlySeriesVatReport extends RowTypedSession {

  // parametros de entrada
  private boolean includeSurcharge;
  private boolean equivalenceRegime;

  /**
   * Shared by makeDate and monthOf, so calls to them must not overlap.
   */
  private GregorianCalendar calendar = new GregorianCalendar();

  // salida
  private final SQLRow currentRow = newRowOf(reportRowType);
  /**
   * currentRow is reused for every series and also serves as state for fetchRow: its TIPO tells
   * which group is open and its NOMBRE tells whether the grand total is still pending.
   */
  private final SQLRow subtotalRow = new SQLRow(reportRowType);
  /**
   * Accumulates every series across both groups; received amounts are added negated.
   */
  private final SQLRow grandTotalRow = new SQLRow(reportRowType);
  private SQLQuery issuedVatQuery;
  private SQLQuery issuedVatDetailQuery;
  private SQLQuery receivedVatQuery;
  private SQLQuery receivedVatDetailQuery;

  
  @Override
  public void processArray(XArray data) throws SQLException { Iterator<?> it = data.iterator();
    // parametros de entrada
    int year = ((Integer) it.next()).intValue();
    // Items must come in exactly this order and type, or a cast fails. A null checkSurcharge
    // throws when it is unboxed for configure.
    Boolean checkSurcharge = (Boolean) it.next();
    Boolean useIssuedSelection = (Boolean) it.next();
    XArray issuedSelection = (XArray) it.next();
    Boolean useReceivedSelection = (Boolean) it.next();
    XArray receivedSelection = (XArray) it.next();
    // Checked only when assertions are enabled.
    assert !it.hasNext();
    // procesar
    configure(
      year, checkSurcharge,
      useIssuedSelection, issuedSelection,
      useReceivedSelection, receivedSelection
    );
  }

  /**
   * Prepara un informe del IVA del año indicado.
   * @param year - año del informe.
   *   Se toman las anotaciones desde el 1 de enero hasta el 31 de diciembre de ese año.
   *   Si el cambio de una factura es distinto de 1, sus importes se multiplican por ese cambio.
   * @param checkSurcharge - indica si se suman las cuotas de IVA (y de recargo) a los importes.
   * @param useIssuedSelection - indica como se usan las series de facturas emitidas.
   *   Si valor es TRUE, solo se consideran las series indicadas.
   *   Si valor es FALSE, todas las series se consideran excepto las indicadas.
   *   Si valor es null, no se incluyen las facturas emitidas.
   * @param issuedSelection - series seleccionadas (o rechazadas); si es null se consideran todas.
   * @param useReceivedSelection - las mismas opciones pero referidas a facturas recibidas.
   * @param receivedSelection - series de facturas recibidas seleccionadas (o rechazadas).
   * @throws SQLException - en caso de error.
   */
  public void configure(
    int year, boolean checkSurcharge,
    Boolean useIssuedSelection,  XArray issuedSelection,
    Boolean useReceivedSelection, XArray receivedSelection
  ) throws SQLException {
    this.includeSurcharge = checkSurcharge;
    // Closes the queries left by an earlier configure, so the same session can be configured again
    // without leaking cursors.
    close();

    loadEquivalence();
    // Only the grand total is reset here. The subtotal is reset when a group opens in buildRow.
    resetRow(grandTotalRow);
    // colocar el rotulo fijo
    grandTotalRow.set("NOMBRE", "Resultado:");

    // Calendar months are zero-based, so 0 and 11 are January and December.
    XDate from = makeDate(year, 0, 1);
    XDate until = makeDate(year, 11, 31);
    // A null use gives a null query, and fetchRow then skips that whole group.
    issuedVatQuery = openHeaders("IVASREP", useIssuedSelection, issuedSelection);
    receivedVatQuery = openHeaders("IVASSOP", useReceivedSelection, receivedSelection);
    // The detail queries are created here but only run per series in buildRow, once the SERIE
    // parameter is set.
    issuedVatDetailQuery = openDetails("IVAREP", from, until);
    receivedVatDetailQuery = openDetails("IVASOP", from, until);
  }

  private void loadEquivalence() throws SQLException {
    try (Statement st = createStatement()) {
      // leer si se aplica el recargo de equivalencia
      ResultSet rs = st.executeQuery("SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
      // Assumes PARIVA has a row with CODIGO=1. The result of next() is not checked before
      // reading.
      rs.next();
      // Closing the statement also closes rs.
      equivalenceRegime = rs.getBoolean("REQUIV");
    }
  }
  
  /**
   * TITULO is cleared, but TIPO, SERIE and NOMBRE are kept. buildRow and fetchRow rely on TIPO
   * surviving the reset.
   */
  private void resetRow(SQLRow row) {
    // borrar todos los importes
    row.setNull("TITULO");
    row.set("TOTAL", DecimalConstants.ZERO);
    for (int i = 0 ; i <= 11 ; i++) {
      row.set("M" + i, DecimalConstants.ZERO);
    }
  }
  
  /**
   * Shares the calendar field, so each returned XDate has to be built before the next call to
   * makeDate.
   */
  private XDate makeDate(int year, int month, int day) {
    calendar.set(year, month, day);
    return new XDate(calendar);
  }
  
  private int monthOf(SQLQuery rs) {
    // FECHAREG must not be null. The zero-based month 0..11 picks the column M0..M11.
    calendar.setTime(rs.getDate("FECHAREG"));
    return calendar.get(GregorianCalendar.MONTH);
  }

  /**
   * Tells the direction by object identity with the detail query fields, so it only works for
   * those two queries.
   */
  private boolean isIssued(SQLQuery rs) {
    if (rs == issuedVatDetailQuery) {
      return true;
    }
    if (rs == receivedVatDetailQuery) {
      return false;
    }
    // Any other query, including a null one after close, fails here.
    throw new AssertionError();
  }

  /**
   * Abre una de las tablas de cabecera.
   */
  private SQLQuery openHeaders(String table, Boolean use, XArray selected) throws SQLException {
    if (use == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CODIGO,NOMBRE,TIPOPER,TIPOFAC,ISP FROM " + table);
    // An empty, non-null selection appends " WHERE " with no condition after it.
    if (selected != null) {
      sb.append(" WHERE ");
      // TRUE keeps the listed series (CODIGO='a' OR CODIGO='b'). FALSE excludes them (CODIGO<>'a'
      // AND CODIGO<>'b'). Single quotes are doubled so a series code cannot end the literal.
      String op = use.booleanValue() ? "=" : "<>";
      String logic = use.booleanValue() ? " OR " : " AND ";
      for (int i = 0 ; i < selected.size() ; i++) {
        if (i > 0) {
          sb.append(logic);
        }
        sb.append("CODIGO" + op + "'" + String.valueOf(selected.get(i)).replace("'", "''") + "'");
      }
    }
    // Series come out in code order within each group.
    sb.append(" ORDER BY CODIGO");
    String sql = sb.toString();
    SQLQuery result = createQuery(sql);
    // Run at once so that fetchRow can call hasNext on it.
    result.run();
    return result;
  }

  /**
   * Abre una de las tablas con los detalles de IVA.
   */
  private SQLQuery openDetails(String table, XDate from, XDate until) throws SQLException {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT FECHAREG,BASEEX,GASTOSF,CAMBIO");
    for (int i = 1 ; i <= 4 ; i++) {
      sb.append(",IVABIM" + i + ",IVAIMP" + i + ",RECIMP" + i);
    }
    if ("IVASOP".equals(table)) {
      for (int i = 1 ; i <= 4 ; i++) {
        sb.append(",RECBIM" + i);
      }
    }
    sb.append(" FROM " + table);
    if ("IVAREP".equals(table)) {
      // para los documentos de ventas excluir todas las facturas anuladas
      sb.append(",IVANUL N");
      // Outer join with IVANUL plus N.ANYO=NULL keeps only the issued entries with no matching
      // cancellation row.
      sb.append(" WHERE ANYO*=N.ANYO AND SERIE*=N.SERIE");
      sb.append(" AND NUMERO*=N.NUMERO AND N.ANYO=NULL");
    }
    sb.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO");
    // Parameter 1 (SERIE) is bound per series in buildRow. Parameters 2 and 3 bound the
    // registration date.
    sb.append(" INDEX SERIE=?,FECHAREG>?,FECHAREG<?");
    SQLQuery result = createQuery(sb.toString());
    // Parameter 1 stays unset until buildRow binds a series code.
    result.set(2, from);
    result.set(3, until);
    return result;
  }
  
  private BigDecimal sumAmounts(SQLQuery rs, boolean issued, String tipoOper, String tipoFac, boolean isp) {
    BigDecimal amount = rs.getBigDecimal("BASEEX");
    amount = amount.add(rs.getBigDecimal("GASTOSF"));
    // las cuotas se suman con recargo de equivalencia, en las ventas
    // o en las compras que no son importaciones ni con inversion del sujeto pasivo
    boolean useTax = includeSurcharge && (equivalenceRegime || issued || (!tipoOper.equals("I") && !isp));
    // The four VAT brackets, 1 to 4, each with base, quota and surcharge columns.
    for (int i = 1 ; i <= 4 ; i++) {
      // de todos modos se cuentan las bases imponibles
      amount = amount.add(rs.getBigDecimal("IVABIM" + i));
      if (useTax) {
        amount = amount.add(rs.getBigDecimal("IVAIMP" + i));
        // The surcharge quota is counted for issued entries or under the equivalence regime.
        if (issued || equivalenceRegime) {
          amount = amount.add(rs.getBigDecimal("RECIMP" + i));
        }
      }
      // Only received entries have RECBIM columns, since openDetails selects them for IVASOP
      // alone. This branch never runs for issued entries.
      if (!issued && !equivalenceRegime) {
        amount = amount.add(rs.getBigDecimal("RECBIM" + i));
        if (useTax) {
          amount = amount.add(rs.getBigDecimal("RECIMP" + i));
        }
      }
    }
    // Negated before the currency conversion. HALF_UP rounds symmetrically, so the sign does not
    // change the rounded value.
    if (tipoFac.equals("X")) {
      // las facturas de tipo X contabilizan los importes con signo negativo
      amount = amount.negate();
    } 
    BigDecimal rate = rs.getBigDecimal("CAMBIO");
    // Foreign currency amounts are converted and rounded to cents. For example, 100.00 at a rate
    // of 1.12345 gives 112.35.
    if (rate.compareTo(DecimalConstants.ONE) != 0) {
      amount = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }
    return amount;
  }

  /**
   * Returns currentRow itself, which the next call overwrites. Returns null for a series with no
   * entries in the range; headers has already advanced, so the caller just loops.
   */
  private SQLRow buildRow(SQLQuery headers, SQLQuery details) throws SQLException {
    String code = headers.getString("CODIGO");
    String name = headers.getString("NOMBRE");
    String operationType = headers.getString("TIPOPER");
    String invoiceType = headers.getString("TIPOFAC");
    boolean isp = headers.getBoolean("ISP");
    // avanzar en la tabla de cabecera asegura que
    // las filas no se procesan dos veces
    headers.next();
    // ir a la tabla de detalles especificada
    details.set(1, code);
    // Re-runs the detail query for the newly bound series.
    details.run();
    // An empty series leaves the subtotal and grand total untouched. If it is the first series of
    // its group, the group title goes on the next non-empty series.
    if (!details.hasNext()) {
      return null;
    }
    boolean issued = isIssued(details);
    String typeRow = issued ? "R" : "S";
    // Resetting before the comparison keeps the TIPO of the previous series, so the group check
    // above still works.
    resetRow(currentRow);
    // A change from R to S, or the very first row, starts a new group: the title is set and the
    // subtotal is reset.
    if (!typeRow.equals(currentRow.get("TIPO"))) {
      // Only the first row of a group gets the title; resetRow clears TITULO on the later rows.
      currentRow.set("TITULO", issued ? "IVA repercutido - ventas" : "IVA soportado - compras y gastos");
      resetRow(subtotalRow);
      subtotalRow.set("TIPO", typeRow);
      subtotalRow.set("NOMBRE", "Total:");
    }
    // colocar la informacion en 'row'
    currentRow.set("TIPO", typeRow);
    currentRow.set("SERIE", code);
    currentRow.set("NOMBRE", name);
    // sumar los importes por meses
    String month;
    // Consumes every entry of this series. INDEX SERIE=? limits the run to it.
    for ( ; details.hasNext() ; ) {
      month = "M" + monthOf(details);
      currentRow.add(month, sumAmounts(details, issued, operationType, invoiceType, isp));
      details.next();
    }
    // Added only after all entries are summed, so each month counts once toward TOTAL, the
    // subtotal and the grand total.
    for (int i = 0 ; i <= 11 ; i++) {
      month = "M" + i;
      BigDecimal amount = currentRow.getBigDecimal(month);
      currentRow.add("TOTAL", amount);
      subtotalRow.add("TOTAL", amount);
      subtotalRow.add(month, amount);
      // The grand total is sales minus purchases. For example, sales of 500 in M0 and purchases of
      // 300 in M0 give a grand total of 200 in M0.
      if (!issued) {
        amount = amount.negate();
      }
      // en las compras el total "en negativo"
      grandTotalRow.add("TOTAL", amount);
      grandTotalRow.add(month, amount);
    }
    return currentRow;
  }
  
  @Override
  public SQLRow fetchRow() throws SQLException {
    // colocar en 'row' la informacion sobre el siguiente documento
    for ( ; ; ) {
      // primero se leen todas las facturas emitidas
      // cuando se ha terminado, se leen todas las recibidas
      boolean issued = true;
      // The issued series are exhausted before any received series is read.
      if (issuedVatQuery == null || !issuedVatQuery.hasNext()) {
        issued = false;
        if (receivedVatQuery == null || !receivedVatQuery.hasNext()) {
          // generar una línea al final
          if (!currentRow.isNull("TIPO")) {
            currentRow.setNull("TIPO");
            return subtotalRow;
          }
          if (!currentRow.isNull("NOMBRE")) {
            currentRow.setNull("NOMBRE");
            return grandTotalRow;
          }
          // Both fields now stay null and both queries are exhausted, so further calls keep
          // returning null.
          return null;
        }
      }
      // A null from buildRow means the series had no entries, and the loop moves to the next
      // header.
      if (issued) {
        SQLRow rs = buildRow(issuedVatQuery, issuedVatDetailQuery);
        if (rs != null) {
          return rs;
        }
      } else {
        // On the first switch to received series, the pending issued subtotal is emitted before
        // the received series start.
        if ("R".equals(currentRow.get("TIPO"))) {
          // generar una línea de total
          currentRow.setNull("TIPO");
          // Nulling TIPO makes this branch run once. It also makes the first received series
          // differ from TIPO, which opens the new group.
          return subtotalRow;
        }
        SQLRow rs = buildRow(receivedVatQuery, receivedVatDetailQuery);
        if (rs != null) {
          return rs;
        }
      }
    }
  }
  
  /**
   * Nulling the fields also disables the identity checks in isIssued until the next configure.
   */
  @Override public void close() throws SQLException {
    // Safe to repeat. The nulls let the next configure start from a clean state.
    closeQuietly(issuedVatQuery); issuedVatQuery = null;
    closeQuietly(receivedVatQuery); receivedVatQuery = null;
    closeQuietly(issuedVatDetailQuery); issuedVatDetailQuery = null;
    closeQuietly(receivedVatDetailQuery); receivedVatDetailQuery = null;
  }
  
  /**
   * Column order of every report row. M0..M11 are the zero-based calendar months.
   */
  private static final SQLRowType reportRowType;
  static {
    reportRowType = new SQLRowType();
    reportRowType.add("TITULO", Types.CHAR);
    reportRowType.add("TIPO", Types.CHAR);
    reportRowType.add("SERIE", Types.CHAR);
    reportRowType.add("NOMBRE", Types.CHAR);
    for (int i = 0 ; i <= 11 ; i++) {
      reportRowType.add("M" + i, Types.DECIMAL);
    }
    reportRowType.add("TOTAL", Types.DECIMAL);
  }
}
