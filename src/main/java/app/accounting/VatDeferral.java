/*
 * Turns a deferred VAT record into a finalised record in a normal series. processArray reads the
 * arguments and checks both series and the original record. It then requires every linked
 * collection or payment to be in state "2", optionally writes a journal entry moving VAT from the
 * deferred accounts to the regular ones, and inserts the new record. Last, it points the original
 * at the new record. Statements are prepared on first use and built with the regime's table names,
 * so changing regime closes them. fetchRow hands back the new record number once per processArray
 * call.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/** Registra una operación diferida (con o sin desglose). */

public class VatDeferral extends client.jdbc.RowTypedSession {
  /**
   * Cached across calls; their SQL embeds the current regime's table names, which is why setRegime
   * closes them when the regime changes.
   */
  private PreparedStatement vatTypeStatement, pendingStatement,
          updateStatement;
  /**
   * After checkRecord runs, its current row is the original deferred record; writeEntries,
   * writeVatRecord and buildDescription all read from it, so checkRecord must run before them.
   */
  private SQLQuery recordQuery;
  private JournalEntryEditor headerWriter;
  private JournalLineEditor lineWriter;
  private VatEntry recordWriter;
  private String regime;
  /**
   * isRep is true for "REP" and false for "SOP"; it selects tables, accounts, concepts and debit
   * sides throughout.
   */
  private boolean isRep, withBreakdown;
  private Integer difYear;
  private Integer year;
  private String difSeries;
  private String series;
  private Integer difNumero;
  private Integer number;
  private XDate date;
  /**
   * Loaded once from PARIVA; a null diaryRep means not yet loaded, and close does not reset these.
   */
  private Integer diaryRep, diarySop, conPosRep, conNegRep, conPosSop, conNegSop;
  private boolean requiv;
  private String[] vatAccountRep, vatAccountPur,
          vatAccountRepDeferred, vatAccountPurDeferred;
  /**
   * Set only after every step of processArray succeeds; fetchRow clears it.
   */
  private boolean pending= false;
  private SQLRow resultRow= newRowOf(resultRowType);
  private static final SQLRowType resultRowType;
  /**
   * Columns copied unchanged from the original record into the new one; writeVatRecord then
   * overwrites the identity, date, link and entry columns.
   */
  private static final List fieldNames;

  static {
    resultRowType= new SQLRowType();
    resultRowType.add("NUMERO",Types.INTEGER);

    fieldNames= new ArrayList();
    fieldNames.add("ANYO");
    fieldNames.add("SERIE");
    fieldNames.add("NUMERO");
    fieldNames.add("DOCUMENTO");
    fieldNames.add("FECHAREG");
    fieldNames.add("FECHADOC");
    fieldNames.add("DIFANYO");
    fieldNames.add("DIFSERIE");
    fieldNames.add("DIFNUMERO");
    fieldNames.add("ASIENTO");

    fieldNames.add("CONTIP");
    fieldNames.add("CONCOD");

    // Four rate slots, each with VAT base, rate and amount plus surcharge base, rate and amount.
    for (int i= 1; i <= 4; ++i) {
      fieldNames.add("IVABIM"+i);
      fieldNames.add("IVAPOR"+i);
      fieldNames.add("IVAIMP"+i);
      fieldNames.add("RECBIM"+i);
      fieldNames.add("RECPOR"+i);
      fieldNames.add("RECIMP"+i);
    }

    fieldNames.add("BASEEX");
    fieldNames.add("PRONPAGO");
    fieldNames.add("GASTOSF");
    fieldNames.add("BASERET");
    fieldNames.add("PORRET");
    fieldNames.add("IMPRET");
    fieldNames.add("CAMBIO");
    fieldNames.add("FORMAPAGO");
    fieldNames.add("DFPAGO1");
    fieldNames.add("DFPAGO2");
  }

  @Override
  public void processArray(XArray arg) throws SQLException {
    Iterator iter= arg.iterator();
    setRegime((String)iter.next());
    withBreakdown= ((Boolean)iter.next()).booleanValue();
    difYear= (Integer)iter.next();
    difSeries= (String)iter.next();
    difNumero= (Integer)iter.next();
    year= (Integer)iter.next();
    series= (String)iter.next();
    number= (Integer)iter.next();
    date= XDate.get(iter.next());
    // Extra arguments are only detected when assertions are enabled.
    assert !iter.hasNext();
    loadParams();
    checkSeries();
    checkRecord();
    checkPendingPayments();
    // gen is null when there is no breakdown or the total is zero, and the new record then gets a
    // null ASIENTO.
    Integer gen= writeEntries();
    writeVatRecord(gen);
    markDeferredRecord();
    pending= true;
  }

  private void setRegime(String r) throws SQLException {
    assert r.equals("REP") || r.equals("SOP");
    if (!r.equals(regime)) {
      close();
      regime= r;
      if (r.equals("REP"))
        isRep= true;
      else if (r.equals("SOP"))
        isRep= false;
      else
        throw new AssertionError();
    }
  }

  private void loadParams() throws SQLException {
    // PARIVA holds both REP and SOP values, so one load serves both regimes.
    if (diaryRep != null) return;
    try (PreparedStatement pst= prepare("SELECT "+
      "DPPAGOR,"+
      "DPPAGOS,"+
      "GASFINR,"+
      "GASFINS,"+
      "RETFISR,"+
      "RETFISS,"+
      "DIARIOR,"+
      "DIARIOS,"+
      "CONPOSR,"+
      "CONNEGR,"+
      "CONPOSS,"+
      "CONNEGS,"+
      "REQUIV "+
      "FROM PARIVA WHERE CODIGO=1")) {
      ResultSet rs= pst.executeQuery();
      // Assumes the row with CODIGO=1 exists; the result of next() is not checked.
      rs.next();
      diaryRep= (Integer)rs.getObject("DIARIOR");
      diarySop= (Integer)rs.getObject("DIARIOS");
      conPosRep= (Integer)rs.getObject("CONPOSR");
      conNegRep= (Integer)rs.getObject("CONNEGR");
      conPosSop= (Integer)rs.getObject("CONPOSS");
      conNegSop= (Integer)rs.getObject("CONNEGS");
      requiv= rs.getBoolean("REQUIV");
    }
  }

  private void checkPendingPayments() throws SQLException {
    // COBRO tables for REP, PAGO for SOP; the query joins the link table for the deferred record
    // with the collection or payment rows to read their state.
    String tableName= isRep?"COBRO":"PAGO";
    if (pendingStatement == null) {
      pendingStatement= prepare("SELECT "+
              tableName+",X.SITUACION FROM "+tableName+"SIVA,"+
              tableName+"S X WHERE "+tableName+"=X.CODIGO "+
              "ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    int n= 1;
    pendingStatement.setObject(n++, difYear);
    pendingStatement.setObject(n++, difSeries);
    pendingStatement.setObject(n++, difNumero);
    ResultSet rs= pendingStatement.executeQuery();
    // Todos los cobros/pagos deben estar en situación "2".
    while (rs.next()) {
      String state= rs.getString("X.SITUACION");
      if (!state.equals("2"))
        throw new SQLException("Hay cobros/pagos pendientes.");
    }
  }

  /**
   * One statement serves both lookups: first the original series must be deferred ("D"), then the
   * new series must be normal ("N") with register type "V" (REP) or "C" (SOP) and TIPOPER "N".
   */
  private void checkSeries() throws SQLException {
    if (vatTypeStatement == null) {
      StringBuilder sb= new StringBuilder();
      sb.append("SELECT TIPOFAC,TIPOREG,TIPOPER ");
      sb.append("FROM IVAS"+regime+" WHERE CODIGO=?");
      vatTypeStatement= prepare(sb.toString());
    }
    vatTypeStatement.setObject(1, difSeries);
    ResultSet rs= vatTypeStatement.executeQuery();
    rs.next();
    if (!"D".equals(rs.getString("TIPOFAC")))
      throw new SQLException("La serie original no es 'diferida'.");

    vatTypeStatement.setObject(1, series);
    rs= vatTypeStatement.executeQuery();
    rs.next();
    if (!"N".equals(rs.getString("TIPOFAC")))
      throw new SQLException("La serie debe ser de tipo 'normal'.");
    String vatTypeReg= rs.getString("TIPOREG");
    String vatTypePer= rs.getString("TIPOPER");
    if (isRep) {
      if (!"V".equals(vatTypeReg) || !"N".equals(vatTypePer))
        throw new SQLException("La serie debe ser de tipo 'venta nacional'.");
    } else {
      if (!"C".equals(vatTypeReg) || !"N".equals(vatTypePer))
        throw new SQLException("La serie debe ser de tipo 'compra/gasto nacional'.");
    }
  }

  private void checkRecord() throws SQLException {
    if (recordQuery == null)
      recordQuery= createQuery("SELECT EXCLUSIVE * "+
             "FROM IVA"+regime+" WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    int n= 1;
    recordQuery.set(n++, difYear);
    recordQuery.set(n++, difSeries);
    recordQuery.set(n++, difNumero);
    recordQuery.run();
    if (!recordQuery.hasNext())
      throw new SQLException("No se ha podido leer el registro de IVA "+
             difYear+"-"+difSeries+"."+difNumero);
    // markDeferredRecord fills DIFANYO on the original, so processing the same deferred record a
    // second time fails here.
    if (recordQuery.get("DIFANYO") != null)
      throw new SQLException("El registro diferido ya está finalizado.");
  }

  /**
   * Amounts are taken in the local currency through CAMBIO. For SOP without REQUIV the surcharge
   * bases are added to the total as well. Only the VAT amounts produce lines, two per non-zero
   * slot.
   */
  private Integer writeEntries() throws SQLException {
    // Sin desglose en contabilidad devuelve null.
    if (!withBreakdown) return null;

    BigDecimal[] ivaTaxable, recTaxable, ivaAmount, recAmount;
    ivaTaxable= new BigDecimal[4];
    recTaxable= new BigDecimal[4];
    ivaAmount= new BigDecimal[4];
    recAmount= new BigDecimal[4];

    for (int i= 1; i <= 4; ++i) {
      ivaTaxable[i-1]= convertedAmount("IVABIM"+i);
      recTaxable[i-1]= convertedAmount("RECBIM"+i);
      ivaAmount[i-1]= vatAmount("IVABIM"+i, "IVAPOR"+i, "IVAIMP"+i);
      recAmount[i-1]= vatAmount("RECBIM"+i, "RECPOR"+i, "RECIMP"+i);
    }

    BigDecimal impNonSubject= convertedAmount("BASEEX");
    BigDecimal expenses= convertedAmount("GASTOSF");
    BigDecimal taxableSum= sumAmounts(ivaTaxable);
    BigDecimal ivaSum= sumAmounts(ivaAmount);
    BigDecimal recTaxableSum= sumAmounts(recTaxable);
    BigDecimal recSum= sumAmounts(recAmount);

    BigDecimal tot= taxableSum.add(impNonSubject).add(expenses);
    if (!requiv && !isRep) tot= tot.add(recTaxableSum);
    tot= tot.add(ivaSum).add(recSum);
    // Con importe cero no se genera asiento.
    if (tot.signum() == 0) return null;

    loadVatAccounts();

    Integer contraAc;
    // The sign of the total picks the positive or negative concept for the regime.
    if (tot.signum() < 0)
      contraAc= isRep?conNegRep:conNegSop;
    else
      contraAc= isRep?conPosRep:conPosSop;

    String docum= buildDescription();
    boolean firstDebit= !isRep;
    boolean secondDebit= isRep;

    headerWriter.reset();
    SQLRow row= headerWriter.getCurrentRow();
    row.set("FECHA", date);
    row.set("DIARIO", isRep?diaryRep:diarySop);
    headerWriter.insert();
    // The entry code is read back from the header row after insert and shared by every line.
    Integer gen= (Integer)row.get("CODIGO");
    BigDecimal amo;
    String vatAcP, vatAcD;
    int lineno= 1;
    int i= 0;
    for (i= 0; i < 4; ++i) {
      amo= ivaAmount[i];
      // Empty slots are skipped without a gap, so line numbers stay consecutive.
      if (amo.signum() == 0) continue;
      vatAcP= isRep?vatAccountRep[i]:vatAccountPur[i];
      vatAcD= isRep?vatAccountRepDeferred[i]:vatAccountPurDeferred[i];
      writeJournalLine(gen, lineno++, vatAcP, contraAc, docum, vatAcD, firstDebit, amo);
      writeJournalLine(gen, lineno++, vatAcD, contraAc, docum, vatAcP, secondDebit, amo);
    }

    return gen;
  }

  private void loadVatAccounts() throws SQLException {
    // The header editor is created here, so this call must come before headerWriter.reset() in
    // writeEntries.
    if (headerWriter == null) {
      headerWriter= new JournalEntryEditor();
      headerWriter.attach(this);
    }
    if (vatAccountRep != null) return;
    // The first four IVATIPOS rows with CODIGO above 1, in code order, map to slots 1 to 4; a
    // missing row is not checked.
    try (PreparedStatement pst= prepare(
            "SELECT CIVAR,CIVAS,CIVARD,CIVASD FROM IVATIPOS "+
            "ORDER BY CODIGO INDEX CODIGO>1")) {
      ResultSet rs= pst.executeQuery();
      vatAccountRep= new String[4];
      vatAccountPur= new String[4];
      vatAccountRepDeferred= new String[4];
      vatAccountPurDeferred= new String[4];
      for (int i= 0; i < 4; ++i) {
        int pos= 1;
        rs.next();
        vatAccountRep[i]= rs.getString(pos++);
        vatAccountPur[i]= rs.getString(pos++);
        vatAccountRepDeferred[i]= rs.getString(pos++);
        vatAccountPurDeferred[i]= rs.getString(pos++);
      }
    }
  }

  /**
   * Fills the line editor's current row for entry ac and then calls refreshImputation; it does not
   * call insert itself.
   */
  private void writeJournalLine(Integer ac, int lineno, String cuenta,
          Integer concep, String docum, String contrap, boolean debit,
          BigDecimal val) throws SQLException {
    if (lineWriter == null) {
      lineWriter= new JournalLineEditor();
      lineWriter.attach(this);
    }
    lineWriter.reset();
    SQLRow row= lineWriter.getCurrentRow();
    row.set("ASIENTO", ac);
    row.set("LINEA", lineno);
    row.set("FECHA", date);
    row.set("CUENTA", cuenta);
    row.set("CONCEP", concep);
    row.set("DOCUM", docum);
    row.set("CONTRAP", contrap);
    row.set("ESDEBE", debit);
    row.set("VALOR", val);
    lineWriter.refreshImputation();
  }

  private void writeVatRecord(Integer ac) throws SQLException {
    if (recordWriter == null) {
      recordWriter= new VatEntry();
      recordWriter.attach(this);
    }
    // Prepares the editor for the regime's record table before its row is filled.
    recordWriter.applyOperation("IVA"+regime);
    SQLRow row= recordWriter.getCurrentRow();
    Iterator it= fieldNames.iterator();
    while (it.hasNext()) {
      String fn= (String)it.next();
      row.set(fn, recordQuery.get(fn));
    }
    if (!isRep) {
      // En soportado se copia también RECC.
      row.set("RECC", recordQuery.get("RECC"));
    }

    // A null number defaults to 1. After insert the number is reread from the row, and that value
    // is the one markDeferredRecord and fetchRow use.
    if (number == null) number= 1;
    // REP builds the document from the new series and number, for example series "A" and number 5
    // give "A.5", and uses the processing date; SOP keeps the original document and document date.
    String docum= isRep?series+"."+number:recordQuery.getString("DOCUMENTO");
    XDate datex= isRep?date:recordQuery.getDate("FECHADOC");

    row.set("ANYO", year);
    row.set("SERIE", series);
    row.set("NUMERO", number);
    row.set("DOCUMENTO", docum);
    row.set("FECHAREG", date);
    row.set("FECHADOC", datex);
    row.set("DIFANYO", difYear);
    row.set("DIFSERIE", difSeries);
    row.set("DIFNUMERO", difNumero);
    row.set("ASIENTO", ac);
    row.set("OBSERV", recordQuery);
    XArray arg= new XArray();
    arg.add(Boolean.FALSE);
    arg.add(Boolean.FALSE);
    arg.add(Boolean.FALSE);
    recordWriter.setUserData(arg);
    recordWriter.insert();
    number= row.getInteger("NUMERO");
    resultRow.set("NUMERO", number);
  }

  /**
   * Writes the new record's key into the original's DIF columns, the mirror of the DIF columns set
   * on the new record; if no row is updated an SQLException is thrown.
   */
  private void markDeferredRecord() throws SQLException {
    if (updateStatement == null)
      updateStatement= prepare(
              "UPDATE IVA"+regime+" SET "+
              "DIFANYO=?,"+
              "DIFSERIE=?,"+
              "DIFNUMERO=? WHERE "+
              "ANYO=? AND "+
              "SERIE=? AND "+
              "NUMERO=?");
    int n= 1;
    updateStatement.setObject(n++, year);
    updateStatement.setObject(n++, series);
    updateStatement.setObject(n++, number);
    updateStatement.setObject(n++, difYear);
    updateStatement.setObject(n++, difSeries);
    updateStatement.setObject(n++, difNumero);
    if (updateStatement.executeUpdate() == 0) throw new SQLException();
  }

  /**
   * difSeries "B", difNumero 123 and, for SOP, document "X99" give "B.123 X99"; the result is cut
   * to 20 characters.
   */
  private String buildDescription() {
      StringBuilder sb= new StringBuilder(9);
      sb.append(difSeries);
      sb.append('.');
      sb.append(difNumero);
      if (!isRep && recordQuery.get("DOCUMENTO") != null) {
        sb.append(' ');
        sb.append(recordQuery.getString("DOCUMENTO"));
      }
      return sb.length() > 20?sb.substring(0, 20):sb.toString();
  }

  /**
   * A CAMBIO of exactly 1 returns the stored value as it is; otherwise the product is rounded to 2
   * decimals, for example 100.00 × 1.23456 = 123.456 → 123.46.
   */
  private BigDecimal convertedAmount(String amountNc) {
    BigDecimal cv= recordQuery.getBigDecimal("CAMBIO");
    if (cv.compareTo(DecimalConstants.ONE) == 0)
      return recordQuery.getBigDecimal(amountNc);
    return recordQuery.getBigDecimal(amountNc).
        multiply(cv).setScale(2, RoundingMode.HALF_UP);
  }

  /**
   * With CAMBIO 1 the stored VAT amount is used; otherwise it is recomputed from the converted
   * base, for example 123.46 × 21 / 100 = 25.9266 → 25.93.
   */
  private BigDecimal vatAmount(String impndiv, String vatpct, String vatamo) {
    if (recordQuery.getBigDecimal("CAMBIO").compareTo(DecimalConstants.ONE) == 0)
      return recordQuery.getBigDecimal(vatamo);
    return convertedAmount(impndiv).multiply(
           recordQuery.getBigDecimal(vatpct)).divide(DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP);
  }

  /**
   * Expects a non-empty array of non-null values; writeEntries always passes four.
   */
  private BigDecimal sumAmounts(BigDecimal[] amos) {
    BigDecimal s= amos[0];
    for (int i= 1; i < amos.length; ++i) s= s.add(amos[i]);
    return s;
  }

  @Override
  public SQLRow fetchRow() {
    boolean x= pending;
    pending= false;
    return x?resultRow:null;
  }

  @Override
  public void close() throws SQLException {
    closeQuietly(pendingStatement);
    pendingStatement= null;
    closeQuietly(recordQuery);
    recordQuery= null;
    closeQuietly(updateStatement);
    updateStatement= null;
    closeQuietly(vatTypeStatement);
    vatTypeStatement= null;
    closeQuietly(headerWriter);
    headerWriter= null;
    closeQuietly(lineWriter);
    lineWriter= null;
    closeQuietly(recordWriter);
    recordWriter= null;
  }
}
