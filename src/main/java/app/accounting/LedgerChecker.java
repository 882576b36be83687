/*
 * Checks stored accounting totals against their detail rows and, only when isRepairing() is true,
 * writes corrections back. runSubprocess picks checks by name, or runs all seven when given null.
 * Most checks start from a stored total and subtract each matching detail amount, so a nonzero
 * leftover is the discrepancy. The repair then runs SET X=X-leftover, which leaves X equal to the
 * detail sum. The journal checks share movementLevel and the period arrays, so
 * loadAccountingParams must run before them. The SALDOSANT check copies annual totals from
 * earlier-year databases into the current CUENTAS table.
 */
package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;

import lib.util.XDate;

/**
 * Runs consistency checks over the accounting tables: each check reports mismatches through
 * reportMessage() and, only when isRepairing() is true, writes the corrected values back.
 */
public class LedgerChecker extends RecoveryRunner {
  /**
   * Loaded from PARCONT.NIVMOV. It is the NIVEL of the accounts that carry movements, and the
   * length to which account prefixes are padded with '9' to form code ranges. Levels below it are
   * accumulator levels.
   */
  private int movementLevel;
  /**
   * Each index is one of the 14 periods. periodEnds comes straight from PARCONT.FECHA0..FECHA13,
   * and periodStarts is derived from it in loadAccountingParams.
   */
  private XDate[] periodStarts = new XDate[14];
  private XDate[] periodEnds = new XDate[14];

  /**
   * Each branch matches exactly one name. A null name matches every branch, so all checks run in
   * the order written: REMESAS runs before BANCOS, which reads the TOTALC values that REMESAS
   * leaves.
   */
  @Override
  public void runSubprocess(String subproceso) throws SQLException {
    boolean erroneo = true;
    if ((subproceso == null) || subproceso.equals("ASIENTOS")) {
      checkJournalEntries();
      erroneo = false;
    }
    if ((subproceso == null) || subproceso.equals("CLIENTES")) {
      checkPaymentTotals("CLIENTES", "COBROS", "ORDER BY CLIENTE INDEX CLIENTE=?");
      erroneo = false;
    }
    if ((subproceso == null) || subproceso.equals("PROVEEDORES")) {
      checkPaymentTotals("PROVEEDORES", "PAGOS", "ORDER BY CONTIP,CONCOD INDEX CONTIP='P',CONCOD=?");
      erroneo = false;
    }
    if ((subproceso == null) || subproceso.equals("ACREEDORES")) {
      checkPaymentTotals("ACREEDORES", "PAGOS", "ORDER BY CONTIP,CONCOD INDEX CONTIP='A',CONCOD=?");
      erroneo = false;
    }
    if ((subproceso == null) || subproceso.equals("REMESAS")) {
      checkRemittances();
      erroneo = false;
    }
    if ((subproceso == null) || subproceso.equals("BANCOS")) {
      checkBankBalances();
      erroneo = false;
    }
    if ((subproceso == null) || subproceso.equals("SALDOSANT")) {
      checkPreviousYears();
      erroneo = false;
    }
    // erroneo is still true only when no branch matched, and in that case no check has run.
    if (erroneo) {
      throw new SQLException("Subproceso erróneo: " + subproceso);
    }
  }

  // -------------------------------------------------------------------------
  //                                 ASIENTOS

  private void checkJournalEntries() throws SQLException {
    // checkEntries runs first because it rewrites APUNTES.FECHA, and the two later checks group
    // APUNTES rows by date.
    beginTransaction();
    // Must run before checkDailyTotals and checkAccountBalances, which read movementLevel and both
    // period arrays.
    loadAccountingParams();
    try (
        Statement s = createStatement();
    ) {
      s.executeUpdate("LOCK TABLE CUENTAS  IN EXCLUSIVE MODE");
      s.executeUpdate("LOCK TABLE ACUMDIA  IN EXCLUSIVE MODE");
      s.executeUpdate("LOCK TABLE ASIENTOS IN EXCLUSIVE MODE");
      s.executeUpdate("LOCK TABLE APUNTES  IN EXCLUSIVE MODE");
    }
    checkEntries();
    checkDailyTotals();
    checkAccountBalances();
  }

  // ---------------------------------------------------------------- loadAccountingParams

  private void loadAccountingParams() throws SQLException {
    // Builds "SELECT NIVMOV,FECHA0,...,FECHA13 FROM PARCONT WHERE CODIGO=1" and reads a single
    // parameter row.
    StringBuilder sbSQL = new StringBuilder();
    sbSQL.append("SELECT NIVMOV");
    for (int i = 0; i < 14; i++) {
      sbSQL.append(",FECHA" + i);
    }
    sbSQL.append(" FROM PARCONT WHERE CODIGO=1");
    try (
        PreparedStatement ps = prepare(sbSQL.toString());
    ) {
      ResultSet rs = ps.executeQuery();
      rs.next();
      movementLevel = rs.getInt("NIVMOV");
      for (int i = 0; i < 14; i++) {
        // The cast requires getDate to return XDate instances for these columns.
        periodEnds[i] = (XDate)rs.getDate("FECHA" + i);
      }
    }
    // Cada periodo empieza el día siguiente al fin del periodo anterior.
    GregorianCalendar gc = new GregorianCalendar();
    // Period 0 starts on its own end date, so it covers one day. Every later period starts the day
    // after the previous end. GregorianCalendar.add rolls over months and years, so an end on the
    // last day of a month gives a start on the first day of the next month.
    periodStarts[0] = periodEnds[0];
    for (int i = 1; i < 14; i++) {
      gc.setTime(periodEnds[i - 1]);
      gc.add(GregorianCalendar.DATE, 1);
      periodStarts[i] = new XDate(gc);
    }
  }

  // ---------------------------------------------------------------- checkEntries

  private void checkEntries() throws SQLException {
    // For each journal entry, starts from the stored DEBE/HABER and subtracts each line VALOR on
    // its side. For example, DEBE 100 with debit lines of 60 and 30 leaves 10, and DEBE=DEBE-10
    // then stores 90, the line sum. Lines dated differently from the entry get the entry's date.
    String subproceso = "Comprobando ASIENTOS";
    int n = 1;
    reportStep(subproceso);
    try (
        // Bucle principal,
        PreparedStatement psAsientos = prepare("SELECT CODIGO,FECHA,DEBE,HABER FROM ASIENTOS ORDER BY CODIGO");
        PreparedStatement psUpdateAsientos = prepare("UPDATE ASIENTOS SET DEBE=DEBE-?,HABER=HABER-? WHERE CODIGO=?");
        PreparedStatement psApuntes = prepare("SELECT LINEA,FECHA,ESDEBE,VALOR FROM APUNTES ORDER BY ASIENTO INDEX ASIENTO=?");
        PreparedStatement psUpdateApuntes = prepare("UPDATE APUNTES SET FECHA=? WHERE ASIENTO=? AND LINEA=?");
    ) {
      // Procesar cada asiento...
      ResultSet rs = psAsientos.executeQuery();
      while (rs.next()) {
        reportCount(subproceso, n++);
        Object codigo = rs.getObject("CODIGO");
        Object fecha = rs.getObject("FECHA");
        BigDecimal debe = rs.getBigDecimal("DEBE");
        BigDecimal haber = rs.getBigDecimal("HABER");
        // ... totalizando los valores de sus apuntes.
        psApuntes.setObject(1, codigo);
        ResultSet rsApuntes = psApuntes.executeQuery();
        while (rsApuntes.next()) {
          BigDecimal valor = rsApuntes.getBigDecimal("VALOR");
          if (rsApuntes.getBoolean("ESDEBE")) {
            debe = debe.subtract(valor);
          } else {
            haber = haber.subtract(valor);
          }
          // Si este apunte no tiene la misma fecha que el asiento,
          // corregir la fecha del apunte.
          if (!fecha.equals(rsApuntes.getObject("FECHA"))) {
            Object linea = rsApuntes.getObject("LINEA");
            // The message holds the entry code and line number; the amount check below still runs
            // for this entry.
            reportMessage("ASIENTOS: " + codigo + "  " + linea);
            if (isRepairing()) {
              psUpdateApuntes.setObject(1, fecha); // FECHA
              psUpdateApuntes.setObject(2, codigo); // ASIENTO
              psUpdateApuntes.setObject(3, linea); // LINEA
              // An update that touches no row raises SQLException. That ends the whole check, and
              // the same pattern follows every repair below.
              if (psUpdateApuntes.executeUpdate() == 0) {
                throw new SQLException();
              }
            }
          }
        }
        // Si el asiento no cuadra, corregirlo.
        if (!(debe.signum() == 0 && haber.signum() == 0)) {
          reportMessage("ASIENTOS: " + codigo);
          if (isRepairing()) {
            // The leftovers, not the line totals, are bound here, because the UPDATE subtracts
            // them from the stored values.
            psUpdateAsientos.setObject(1, debe);
            psUpdateAsientos.setObject(2, haber);
            psUpdateAsientos.setObject(3, codigo);
            if (psUpdateAsientos.executeUpdate() == 0) {
              throw new SQLException();
            }
          }
        }
      }
    }
  }

  // ---------------------------------------------------------------- checkDailyTotals

  private void checkDailyTotals() throws SQLException {
    // Runs two passes. The first makes sure an ACUMDIA row exists for every four-character account
    // prefix and date in APUNTES. The second recomputes each ACUMDIA row from the lines under its
    // prefix. Lines with CONCEP 2 or 3 are left out of both passes.
    String subproceso = "Comprobando APUNTES > ACUMDIA";
    int n = 1;
    reportStep(subproceso);
    // Comprobar que cada cuenta y fecha de la tabla APUNTES tiene su
    // registro en ACUMDIA. Crearlo si es necesario.
    try (
        PreparedStatement psInsertAcumdia
            = prepare("INSERT INTO ACUMDIA (CUENTA,FECHA,DEBE,HABER) VALUES (?,?,0,0)");
        PreparedStatement psApuntes = prepare("SELECT CUENTA,FECHA FROM APUNTES WHERE CONCEP<>2 AND CONCEP<>3 ORDER BY CUENTA,FECHA");
        PreparedStatement psAcumdia = prepare("SELECT CUENTA FROM ACUMDIA WHERE CUENTA=? AND FECHA=?");
    ) {
      ResultSet rsApuntes = psApuntes.executeQuery();
      while (rsApuntes.next()) {
        reportCount(subproceso, n++);
        // ACUMDIA is keyed by the first four characters of the account, so a line on account
        // 43000012 maps to 4300. substring throws if the code is shorter than four characters.
        String cuenta = rsApuntes.getString("CUENTA").substring(0, 4);
        XDate fecha = (XDate)rsApuntes.getDate("FECHA");
        psAcumdia.setObject(1, cuenta);
        psAcumdia.setObject(2, fecha);
        ResultSet rs = psAcumdia.executeQuery();
        // Lines sharing a prefix and date repeat this lookup. In repair mode, the first insert
        // satisfies the later lookups. In report-only mode, the same missing pair is reported once
        // per line.
        if (!rs.next()) {
          reportMessage("ACUMDIA: " + cuenta + "  " + fecha);
          if (isRepairing()) {
            psInsertAcumdia.setObject(1, cuenta);
            psInsertAcumdia.setObject(2, fecha);
            // New rows start at zero. The second pass then finds a leftover of minus the line sum,
            // and DEBE=0-(-sum) stores the sum.
            psInsertAcumdia.executeUpdate();
          }
        }
      }
    }
    // Comprobar que no hay totales diarios en ACUMDIA que no
    // coinciden con la tabla APUNTES. Corregir ACUMDIA si es
    // necesario.
    n = 1;
    subproceso = "Comprobando ACUMDIA > APUNTES";
    reportStep(subproceso);
    try (
        PreparedStatement psUpdateAcumdia
            = prepare("UPDATE ACUMDIA SET DEBE=DEBE-?,HABER=HABER-? WHERE CUENTA=? AND FECHA=?");
        PreparedStatement psAcumdia = prepare("SELECT CUENTA,FECHA,DEBE,HABER FROM ACUMDIA ORDER BY CUENTA,FECHA");
        PreparedStatement psCuentas = prepare("SELECT CODIGO FROM CUENTAS ORDER BY CODIGO INDEX CODIGO>?,CODIGO<?");
        PreparedStatement psApuntesDia = prepare("SELECT ESDEBE,VALOR FROM APUNTES WHERE CONCEP<>2 AND CONCEP<>3 ORDER BY CUENTA,FECHA INDEX CUENTA=?,FECHA=?");
    ) {
      StringBuilder sbCuenta = new StringBuilder();
      ResultSet rsAcumdia = psAcumdia.executeQuery();
      while (rsAcumdia.next()) {
        reportCount(subproceso, n++);
        // Cada cuenta anotada en ACUMDIA tiene que coincidir con los
        // totales diarios de APUNTES de las cuentas que comienzan por
        // dicha cuenta.
        String cuenta = rsAcumdia.getString("CUENTA");
        XDate fecha = (XDate)rsAcumdia.getDate("FECHA");
        // The date parameter is set once per ACUMDIA row; the account parameter is set per
        // subaccount in the loop below.
        psApuntesDia.setObject(2, fecha);
        // DEBE/HABER se toma inicialmente del valor de ACUMDIA,
        // y se le restan los apuntes de cada una de esas cuentas.
        BigDecimal debe = rsAcumdia.getBigDecimal("DEBE");
        BigDecimal haber = rsAcumdia.getBigDecimal("HABER");
        sbCuenta.setLength(0);
        sbCuenta.append(rsAcumdia.getString("CUENTA"));
        // Forms the upper code bound by padding with '9' to movementLevel characters. For example,
        // 4300 with movementLevel 8 gives the range 4300 to 43009999, so psCuentas lists the
        // accounts under that prefix.
        while (sbCuenta.length() < movementLevel) {
          sbCuenta.append('9');
        }
        psCuentas.setObject(1, cuenta);
        psCuentas.setObject(2, sbCuenta.toString());
        ResultSet rsCuentas = psCuentas.executeQuery();
        while (rsCuentas.next()) {
          psApuntesDia.setObject(1, rsCuentas.getObject(1));
          ResultSet rsApuntesDia = psApuntesDia.executeQuery();
          while (rsApuntesDia.next()) {
            BigDecimal valor = rsApuntesDia.getBigDecimal("VALOR");
            if (rsApuntesDia.getBoolean("ESDEBE")) {
              debe = debe.subtract(valor);
            } else {
              haber = haber.subtract(valor);
            }
          }
        }
        // Si los totales diarios de una cuenta en ACUMDIA no coinciden
        // con los apuntes, corregir los totales en ACUMDIA.
        if (!(debe.signum() == 0 && haber.signum() == 0)) {
          reportMessage("ACUMDIA: " + cuenta + "  " + fecha + "  " + debe + "  " + haber);
          if (isRepairing()) {
            psUpdateAcumdia.setObject(1, debe);
            psUpdateAcumdia.setObject(2, haber);
            psUpdateAcumdia.setObject(3, cuenta);
            psUpdateAcumdia.setObject(4, fecha);
            if (psUpdateAcumdia.executeUpdate() == 0) {
              throw new SQLException();
            }
          }
        }
      }
    }
  }

  // ---------------------------------------------------------------- checkAccountBalances

  private void checkAccountBalances() throws SQLException {
    // Produces ",DEBE0,HABER0,...,DEBE13,HABER13", which is appended to both account SELECTs so
    // all 14 period balances come back in one row.
    StringBuilder sbCuentas = new StringBuilder();
    for (int i = 0; i < 14; i++) {
      sbCuentas.append(",DEBE" + i + ",HABER" + i);
    }
    String columnaExtra = sbCuentas.toString();
    try (
        // Select para recorrer todas las cuentas de un determinado NIVEL
        // para comprobar cada uno de los 14 saldos por separado.
        PreparedStatement psCuentas
            = prepare("SELECT CODIGO,RDEBE,RHABER" + columnaExtra + " FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
        // Select para recorrer las cuentas que acumulan en una cuenta dada.
        PreparedStatement psSubcuentas
            = prepare("SELECT CODIGO" + columnaExtra + " FROM CUENTAS ORDER BY CACUM,CODIGO INDEX CACUM=?,CODIGO>?,CODIGO<?");
        // Select para totalizar los apuntes de una determinada cuenta
        // en un determinado periodo. El resultado se resta del saldo
        // correspondiente de la cuenta en la tabla CUENTAS.
        PreparedStatement psApuntes
            = prepare("SELECT ESDEBE,VALOR,REPASO FROM APUNTES WHERE CONCEP<>2 AND CONCEP<>3 ORDER BY CUENTA,FECHA INDEX CUENTA=?,FECHA>?,FECHA<?");
    ) {
      // First phase: each movement-level account is compared period by period with its APUNTES
      // lines dated within that period's start and end. RDEBE/RHABER are compared only with lines
      // flagged REPASO.
      String subproceso = "Comprobando CUENTAS - movimiento";
      int n = 1;
      reportStep(subproceso);
      psCuentas.setObject(1, movementLevel);
      ResultSet rsCuentas = psCuentas.executeQuery();
      while (rsCuentas.next()) {
        reportCount(subproceso, n++);
        String cuenta = rsCuentas.getString("CODIGO");
        BigDecimal rDebe = rsCuentas.getBigDecimal("RDEBE");
        BigDecimal rHaber = rsCuentas.getBigDecimal("RHABER");
        // The account parameter is fixed for the account; only the two date bounds change for each
        // of the 14 periods.
        psApuntes.setObject(1, cuenta);
        for (int j = 0; j < 14; j++) {
          BigDecimal debe = rsCuentas.getBigDecimal("DEBE" + j);
          BigDecimal haber = rsCuentas.getBigDecimal("HABER" + j);
          psApuntes.setObject(2, periodStarts[j]);
          psApuntes.setObject(3, periodEnds[j]);
          ResultSet rsApuntes = psApuntes.executeQuery();
          while (rsApuntes.next()) {
            BigDecimal valor = rsApuntes.getBigDecimal("VALOR");
            if (rsApuntes.getBoolean("ESDEBE")) {
              debe = debe.subtract(valor);
              // rDebe and rHaber are read once before the period loop, so REPASO lines from all 14
              // periods are subtracted from the same totals.
              if (rsApuntes.getBoolean("REPASO")) {
                rDebe = rDebe.subtract(valor);
              }
            } else {
              haber = haber.subtract(valor);
              if (rsApuntes.getBoolean("REPASO")) {
                rHaber = rHaber.subtract(valor);
              }
            }
          }
          if (!(debe.signum() == 0 && haber.signum() == 0)) {
            reportMessage("CUENTAS: " + cuenta + "  " + j + "  " + debe + "  " + haber + "\n");
            if (isRepairing()) {
              // The column name depends on j and cannot be a bind parameter, so a statement is
              // built and closed for each correction.
              try (
                  PreparedStatement psUpdateCuentas = prepare("UPDATE CUENTAS SET DEBE" + j
                      + "=DEBE" + j + "-?,HABER" + j + "=HABER" + j
                      + "-? WHERE CODIGO=?");
              ) {
                psUpdateCuentas.setObject(1, debe);
                psUpdateCuentas.setObject(2, haber);
                psUpdateCuentas.setObject(3, cuenta);
                if (psUpdateCuentas.executeUpdate() == 0) {
                  throw new SQLException();
                }
              }
            }
          }
        }
        // Checked once per account, after all 14 periods have been summed.
        if (!(rDebe.signum() == 0 && rHaber.signum() == 0)) {
          reportMessage("CUENTAS: " + cuenta + "  repaso  " + rDebe + "  " + rHaber + "\n");
          if (isRepairing()) {
            try (
                PreparedStatement psUpdateCuentas = prepare("UPDATE CUENTAS SET RDEBE=RDEBE-?,RHABER=RHABER-? WHERE CODIGO=?");
            ) {
              psUpdateCuentas.setObject(1, rDebe);
              psUpdateCuentas.setObject(2, rHaber);
              psUpdateCuentas.setObject(3, cuenta);
              if (psUpdateCuentas.executeUpdate() == 0) {
                throw new SQLException();
              }
            }
          }
        }
      }
      // Reused for every accumulator account and refilled from its row before its subaccounts are
      // subtracted.
      BigDecimal[] debe = new BigDecimal[14];
      BigDecimal[] haber = new BigDecimal[14];
      n = 1;
      subproceso = "Comprobando CUENTAS - acumuladoras";
      reportStep(subproceso);
      // Levels are walked downward from just above the movement level. Each level therefore sums
      // children that were already checked, and in repair mode already corrected, earlier in the
      // same pass. reportCount counts levels, not accounts.
      for (int nivel = movementLevel - 1; nivel >= 0; nivel--) {
        reportCount(subproceso, n++);
        psCuentas.setObject(1, nivel);
        rsCuentas = psCuentas.executeQuery();
        while (rsCuentas.next()) {
          String cuenta = rsCuentas.getString("CODIGO");
          for (int i = 0; i < 14; i++) {
            debe[i] = rsCuentas.getBigDecimal("DEBE" + i);
            haber[i] = rsCuentas.getBigDecimal("HABER" + i);
          }
          psSubcuentas.setObject(1, cuenta);
          sbCuentas.setLength(0);
          // Child accounts are those whose CACUM is this account and whose code falls between the
          // code followed by '0' and the code padded with '9'. For example, account 43 with
          // movementLevel 6 gives the range 430 to 439999.
          sbCuentas.append(cuenta).append('0');
          psSubcuentas.setObject(2, sbCuentas.toString());
          sbCuentas.setLength(0);
          sbCuentas.append(cuenta);
          while (sbCuentas.length() < movementLevel) {
            sbCuentas.append('9');
          }
          psSubcuentas.setObject(3, sbCuentas.toString());
          ResultSet rsSubcuentas = psSubcuentas.executeQuery();
          while (rsSubcuentas.next()) {
            for (int i = 0; i < 14; i++) {
              debe[i] = debe[i].subtract(rsSubcuentas.getBigDecimal("DEBE" + i));
              haber[i] = haber[i].subtract(rsSubcuentas.getBigDecimal("HABER" + i));
            }
          }
          // Each period is reported and repaired on its own; one account can get several
          // single-column updates.
          for (int i = 0; i < 14; i++) {
            if (!(debe[i].signum() == 0 && haber[i].signum() == 0)) {
              reportMessage("CUENTAS: " + cuenta + "  " + i + "  " + debe[i] + "  " + haber[i]);
              if (isRepairing()) {
                try (
                    PreparedStatement psUpdateCuentas
                        = prepare("UPDATE CUENTAS SET DEBE" + i + "=DEBE" + i + "-?,HABER" + i + "=HABER"
                            + i + "-? WHERE CODIGO=?");
                ) {
                  psUpdateCuentas.setObject(1, debe[i]);
                  psUpdateCuentas.setObject(2, haber[i]);
                  psUpdateCuentas.setObject(3, cuenta);
                  if (psUpdateCuentas.executeUpdate() == 0) {
                    throw new SQLException();
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  // -------------------------------------------------------------------------
  //                      CLIENTES / PROVEEDORES / ACREEDORES

  private void checkPaymentTotals(String tabla, String cobros, String indices) throws SQLException {
    // For each row of tabla, totals IMPORTE over the rows of cobros with SITUACION '0' or '1' for
    // that code, and compares the total with PAGOSPDT. Unlike the other checks, the repair writes
    // the computed total directly instead of subtracting a difference.
    beginTransaction();
    String subproceso = "Comprobando " + tabla + ".PAGOSPDT";
    int n = 1;
    reportStep(subproceso);
    try (
        Statement s = createStatement();
    ) {
      // The table names are concatenated into SQL; runSubprocess passes only fixed literal names.
      s.executeUpdate("LOCK TABLE " + tabla + " IN EXCLUSIVE MODE");
      s.executeUpdate("LOCK TABLE " + cobros + " IN EXCLUSIVE MODE");
    }
    try (
        PreparedStatement psTabla = prepare("UPDATE " + tabla + " SET PAGOSPDT=? WHERE CODIGO=?");
        PreparedStatement psCobros = prepare("SELECT IMPORTE FROM " + cobros + " WHERE SITUACION='0' OR SITUACION='1' " + indices);
    ) {
      // Procesar cada registro de la tabla
      try (
          Statement s = createStatement();
      ) {
        ResultSet rs = s.executeQuery("SELECT CODIGO,PAGOSPDT FROM " + tabla + " ORDER BY CODIGO");
        while (rs.next()) {
          reportCount(subproceso, n++);
          psCobros.setObject(1, rs.getObject("CODIGO"));
          // Totalizar los cobros pendientes.
          ResultSet rsCobros = psCobros.executeQuery();
          // A code with no pending rows keeps this starting value as its expected PAGOSPDT.
          BigDecimal pagosPDT = DecimalConstants.ZERO;
          while (rsCobros.next()) {
            pagosPDT = pagosPDT.add(rsCobros.getBigDecimal("IMPORTE"));
          }
          // Si no coincide con el valor declarado de CLIENTES/PROVEEDORES/ACREEDORES,
          // corregirlo.
          if (pagosPDT.compareTo(rs.getBigDecimal("PAGOSPDT")) != 0) {
            reportMessage(tabla + " " + rs.getObject("CODIGO"));
            if (isRepairing()) {
              psTabla.setObject(1, pagosPDT);
              psTabla.setObject(2, rs.getObject("CODIGO"));
              if (psTabla.executeUpdate() == 0) {
                throw new SQLException();
              }
            }
          }
        }
      }
    }
  }

  // -------------------------------------------------------------------------
  //                                 REMESAS

  private void checkRemittances() throws SQLException {
    // For each remittance, converts each linked COBROS row to CAMBIO*IMPORTE rounded to two
    // decimals HALF_UP, and subtracts it from TOTALC, TOTPAG or TOTIMP according to SITUACION 1, 2
    // or 3. For example, CAMBIO 1.5 with IMPORTE 10.005 gives 15.0075, which rounds to 15.01.
    beginTransaction();
    String subproceso = "Comprobando REMESAS";
    reportStep(subproceso);
    try (
        Statement s = createStatement();
    ) {
      s.executeUpdate("LOCK TABLE COBROS  IN EXCLUSIVE MODE");
      s.executeUpdate("LOCK TABLE REMESAS IN EXCLUSIVE MODE");
    }
    try (
        PreparedStatement ps
            = prepare("SELECT C.SITUACION,C.CAMBIO,C.IMPORTE FROM COBROSREM,COBROS C WHERE COBRO=C.CODIGO ORDER BY REMESA INDEX REMESA=?");
        PreparedStatement pr
            = prepare("UPDATE REMESAS SET TOTALC=TOTALC-?,TOTPAG=TOTPAG-?,TOTIMP=TOTIMP-? WHERE CODIGO=?");
    ) {
      try (
          Statement s = createStatement();
      ) {
        ResultSet rsRemesas
            = s.executeQuery("SELECT CODIGO,TOTALC,TOTPAG,TOTIMP FROM REMESAS ORDER BY CODIGO");
        while (rsRemesas.next()) {
          Object codigo = rsRemesas.getObject("CODIGO");
          // The cast means remittance codes must come back as Integer; the code itself serves as
          // the progress count.
          reportCount(subproceso, (Integer)codigo);
          BigDecimal totalc = rsRemesas.getBigDecimal("TOTALC");
          BigDecimal totpag = rsRemesas.getBigDecimal("TOTPAG");
          BigDecimal totimp = rsRemesas.getBigDecimal("TOTIMP");
          // Totalizar importes de los cobros
          ps.setObject(1, codigo);
          ResultSet rsCobros = ps.executeQuery();
          while (rsCobros.next()) {
            BigDecimal importe = rsCobros.getBigDecimal("C.CAMBIO")
                .multiply(rsCobros.getBigDecimal("C.IMPORTE"))
                .setScale(2, RoundingMode.HALF_UP);
            String situacion = rsCobros.getString("C.SITUACION");
            if (situacion.equals("1")) {
              totalc = totalc.subtract(importe);
            } else if (situacion.equals("2")) {
              totpag = totpag.subtract(importe);
            } else if (situacion.equals("3")) {
              totimp = totimp.subtract(importe);
            } else {
              // Any other SITUACION, including '0', aborts the whole check with SQLException.
              throw new SQLException();
            }
          }
          // Si no coinciden los valores de la remesa, actualizarlos.
          if (!(totalc.signum() == 0
              && totpag.signum() == 0
              && totimp.signum() == 0)) {
            reportMessage("REMESAS " + codigo);
            if (isRepairing()) {
              // x numbers the parameters in the order the UPDATE lists them: three totals, then
              // the code.
              int x = 1;
              pr.setObject(x++, totalc);
              pr.setObject(x++, totpag);
              pr.setObject(x++, totimp);
              pr.setObject(x++, codigo);
              if (pr.executeUpdate() == 0) {
                throw new SQLException();
              }
            }
          }
        }
      }
    }
  }

  // -------------------------------------------------------------------------
  //                                 BANCOS

  private void checkBankBalances() throws SQLException {
    // RACTUAL of each bank must equal the sum of TOTALC over the remittances linked to that bank.
    // The leftover after subtracting is the amount the repair removes from RACTUAL.
    beginTransaction();
    String subproceso = "Comprobando BANCOS.RACTUAL";
    reportStep(subproceso);
    try (
        Statement s = createStatement();
    ) {
      s.executeUpdate("LOCK TABLE BANCOS  IN EXCLUSIVE MODE");
      s.executeUpdate("LOCK TABLE REMESAS IN EXCLUSIVE MODE");
    }
    try (
        PreparedStatement ps = prepare("SELECT TOTALC FROM REMESAS ORDER BY BANCO INDEX BANCO=?");
        PreparedStatement pb = prepare("UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?");
    ) {
      // Procesar cada banco y
      try (
          Statement s = createStatement();
      ) {
        ResultSet rsBancos = s.executeQuery("SELECT CODIGO,RACTUAL FROM BANCOS ORDER BY CODIGO");
        while (rsBancos.next()) {
          // The cast means bank codes must come back as Integer, which is also used as the
          // progress count.
          Integer codigo = (Integer)rsBancos.getObject("CODIGO");
          reportCount(subproceso, codigo);
          BigDecimal ractual = rsBancos.getBigDecimal("RACTUAL");
          // Totalizar las remesas del banco...
          ps.setObject(1, codigo);
          ResultSet rsRemesas = ps.executeQuery();
          while (rsRemesas.next()) {
            ractual = ractual.subtract(rsRemesas.getBigDecimal("TOTALC"));
          }
          // ...y actualizar el saldo actual si es necesario.
          if (ractual.signum() != 0) {
            reportMessage("BANCOS.RACTUAL " + codigo);
            if (isRepairing()) {
              pb.setObject(1, ractual);
              pb.setObject(2, codigo);
              if (pb.executeUpdate() == 0) {
                throw new SQLException();
              }
            }
          }
        }
      }
    }
  }

  // -------------------------------------------------------------------------
  //                                SALDOSANT

  private void checkPreviousYears() throws SQLException {
    // Si no hay que hacer cambios en la comprobación, no hacer
    // nada.
    if (!isRepairing()) {
      // This check only copies values, so in report-only mode there is nothing to compare or
      // report.
      return;
    }
    // Comprobar los dos años anteriores en orden descendente.
    try (
        Statement sCuentas = createStatement();
    ) {
      sCuentas.executeUpdate("LOCK TABLE CUENTAS IN EXCLUSIVE MODE");
    }
    // One year back fills DEBEANT/HABERANT, and two years back fills DEBEANT2/HABERANT2.
    for (int i = 1; i <= 2; i++) {
      checkPreviousYear(i);
    }
  }

  /**
   * Reads every account's annual debit and credit sums from the database yearsBack years earlier,
   * and writes them into the matching current account by code.
   */
  private void checkPreviousYear(int yearsBack) throws SQLException {
    // Intentar conectar a la base de datos del ejercicio anterior.
    try (
        Connection cnx = connectPreviousYear(yearsBack);
    ) {
      // A null resource in try-with-resources is not closed, so returning here is allowed; a
      // missing or unreachable year is simply skipped.
      if (cnx == null) {
        return;
      }
      String subproceso = "Anterior " + yearsBack;
      int n = 1;
      try (
          PreparedStatement ps = prepareAnteriorUpdate(yearsBack);
      ) {
        try (
            Statement s2 = cnx.createStatement();
        ) {
          ResultSet rs = selectBalances(s2);
          while (rs.next()) {
            reportCount(subproceso, n++);
            // The SELECT columns (debit sum, credit sum, CODIGO) line up with the UPDATE
            // parameters (debit, credit, CODIGO). The update count is not checked, so codes absent
            // from the current year change nothing.
            for (int i = 1; i <= 3; i++) {
              ps.setObject(i, rs.getObject(i));
            }
            ps.executeUpdate();
          }
        }
      }
    }
  }

  // ---------------------------------------------------------------- prepareAnteriorUpdate

  private PreparedStatement prepareAnteriorUpdate(int yearsBack) {
    StringBuilder sbUpdate = new StringBuilder();
    sbUpdate.append("UPDATE CUENTAS SET ");
    // Only 1 and 2 are passed, selecting which pair of prior-year columns is written.
    if (yearsBack == 1) {
      sbUpdate.append("DEBEANT=?,HABERANT=?");
    } else if (yearsBack == 2) {
      sbUpdate.append("DEBEANT2=?,HABERANT2=?");
    }
    sbUpdate.append(" WHERE CODIGO=?");
    return prepare(sbUpdate.toString());
  }

  // ---------------------------------------------------------------- selectBalances

  private ResultSet selectBalances(Statement s2) throws SQLException {
    // Produces "SELECT DEBE0+DEBE1+...+DEBE12,HABER0+...+HABER12,CODIGO", which adds periods 0
    // through 12 of the 14 stored.
    StringBuilder sbSelect = new StringBuilder();
    sbSelect.append("SELECT DEBE0");
    for (int i = 1; i <= 12; i++) {
      sbSelect.append("+DEBE" + i);
    }
    sbSelect.append(",HABER0");
    for (int i = 1; i <= 12; i++) {
      sbSelect.append("+HABER" + i);
    }
    sbSelect.append(",CODIGO FROM CUENTAS ORDER BY CODIGO ");
    return s2.executeQuery(sbSelect.toString());
  }

  // ---------------------------------------------------------------- connectPreviousYear

  private Connection connectPreviousYear(int yearsBack) throws SQLException {
    // Determinar la base de datos para el ejercicio anterior.
    String token = getConnection().getMetaData().getURL();
    // The last path segment of the JDBC URL is treated as the database name and parsed as
    // name_year_suffix. For example, conta_2015_3 gives name conta, year 2015 and suffix 3, and
    // one year back builds conta_2014_3.
    token = token.substring(token.lastIndexOf('/') + 1);
    // Obtener nombre base de la BBDD.
    String nombre = token.substring(0, token.indexOf('_'));
    // Obtener el último número en el nombre de la BBDD...
    int ultimoAño = token.lastIndexOf('_');
    int sufijo = Integer.parseInt(token.substring(ultimoAño + 1));
    // ...y el año que le precede.
    token = token.substring(0, ultimoAño);
    int primerAño = token.lastIndexOf('_');
    int año = Integer.parseInt(token.substring(primerAño + 1));
    // No se buscan ejercicios anteriores a 2008.
    if (año - yearsBack < 2008) {
      return null;
    }
    // Construir el nombre de la base de datos en el ejercicio anterior.
    nombre = nombre + "_" + (año - yearsBack) + "_" + sufijo;

    // Conectar con la base de datos.
    try {
      // A connection failure is printed and turned into null, so that year is skipped like one
      // outside the range.
      return openConnection(nombre);
      // Si no se puede conectar, indicarlo.
    } catch (SQLException ex) {
      System.out.println("Error al conectar: " + nombre);
      return null;
    }
  }
}
