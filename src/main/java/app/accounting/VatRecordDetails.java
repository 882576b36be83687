/*
 * Collects the details of one VAT record into a single result row: whether collection or payment
 * links exist, its breakdown by account and imputation, and, for types "P" and "A", the purchase
 * record pointing at it through its TRDU columns. Type "C" selects the repercussion-side tables,
 * while "P" and "A" select the purchase-side ones. Statements are cached per type and closed when
 * the type changes. fetchRow returns the row once per processArray call.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/** Detalles del registro de IVA. */

public class VatRecordDetails extends client.jdbc.RowTypedSession {
  private PreparedStatement paymentExistsStatement, breakdownStatement, tradeDocStatement;
  private String recordType;
  private boolean loaded;
  /**
   * Reused across calls; processArray clears it first so values from an earlier record do not
   * remain.
   */
  private final SQLRow resultRow= newRowOf(resultRowType);
  private static final SQLRowType resultRowType;

  static {
    resultRowType= new SQLRowType();
    resultRowType.add("HAYCYP", Types.BIT);
    resultRowType.add("DESGLOSE", Types.ARRAY);
    resultRowType.add("TRDUANYO", Types.INTEGER);
    resultRowType.add("TRDUSERIE", Types.CHAR);
    resultRowType.add("TRDUNUMERO", Types.INTEGER);
  }

  @Override
  public void processArray(XArray a) throws SQLException {
    Iterator it= a.iterator();
    Integer anyo= (Integer)it.next();
    String ser= (String)it.next();
    Integer num= (Integer)it.next();
    String ct= it.next().toString();
    assert !it.hasNext();

    if (!ct.equals(recordType)) {
      close();
      recordType= ct;
    }

    // Clears every field, so the TRDU fields stay null when no trade document is found.
    resultRow.setNulls();
    checkPaymentExists(anyo, ser, num);
    loadBreakdown(anyo, ser, num);
    loadTradeDocument(anyo, ser, num);
    loaded= true;
  }

  private void checkPaymentExists(Integer anyo, String ser, Integer num)
          throws SQLException {
    if (paymentExistsStatement == null) {
      String table;
      if (recordType.equals("C"))
        table= "COBROSIVA";
      else if (recordType.equals("P") || recordType.equals("A"))
        table= "PAGOSIVA";
      else
        throw new AssertionError();
      paymentExistsStatement= getConnection().prepareStatement(
              "SELECT ANYO FROM "+table+" "+
              "ORDER BY ANYO,SERIE,NUMERO "+
              "INDEX ANYO=?,SERIE=?,NUMERO=?");
      paymentExistsStatement.setFetchSize(1);
    }
    int n= 1;
    paymentExistsStatement.setObject(n++, anyo);
    paymentExistsStatement.setObject(n++, ser);
    paymentExistsStatement.setObject(n++, num);
    // HAYCYP is true when at least one link row exists; only the first row is needed, hence fetch
    // size 1.
    resultRow.set("HAYCYP", paymentExistsStatement.executeQuery().next());
  }


  /**
   * Each breakdown line is a five-element array of account, account name, imputation, imputation
   * name and amount, ordered by account then imputation; with no rows DESGLOSE is an empty array.
   */
  private void loadBreakdown(Integer anyo, String ser, Integer num) throws SQLException {
    if (breakdownStatement == null) {
      String table;
      if (recordType.equals("C"))
        table= "IVADREP";
      else if (recordType.equals("P") || recordType.equals("A"))
        table= "IVADSOP";
      else
        throw new AssertionError();
      String sql=
              "SELECT CUENTA,C.NOMBRE,IMPUTACION,I.NOMBRE,IMPORTE "+
              "FROM "+table+",CUENTAS C,IMPUTACIONES I "+
              "WHERE CUENTA=C.CODIGO AND IMPUTACION=I.CODIGO "+
              "ORDER BY ANYO,SERIE,NUMERO,CUENTA,IMPUTACION "+
              "INDEX ANYO=?,SERIE=?,NUMERO=?";
      breakdownStatement= getConnection().prepareStatement(sql);
      breakdownStatement.setFetchSize(100);
    }
    int n= 1;
    breakdownStatement.setObject(n++, anyo);
    breakdownStatement.setObject(n++, ser);
    breakdownStatement.setObject(n++, num);
    ResultSet rs= breakdownStatement.executeQuery();
    XArray breakdown= new XArray();

    while(rs.next()) {
      XArray line= new XArray();
      breakdown.add(line);
      line.add(rs.getObject("CUENTA"));
      line.add(rs.getObject("C.NOMBRE"));
      line.add(rs.getObject("IMPUTACION"));
      line.add(rs.getObject("I.NOMBRE"));
      line.add(rs.getObject("IMPORTE"));
    }
    resultRow.set("DESGLOSE", breakdown);
  }

  private void loadTradeDocument(Integer anyo, String ser, Integer num)
          throws SQLException {
    // Type "C" has no trade document, so the TRDU fields stay null.
    if (recordType.equals("C")) return;
    assert recordType.equals("P") || recordType.equals("A");
    if (tradeDocStatement == null) {
      // Finds the purchase record whose TRDU columns hold the given key; only the first match is
      // copied.
      tradeDocStatement= prepare("SELECT ANYO,SERIE,NUMERO FROM IVASOP "+
              "ORDER BY TRDUANYO,TRDUSERIE,TRDUNUMERO "+
              "INDEX TRDUANYO=?,TRDUSERIE=?,TRDUNUMERO=?");
      tradeDocStatement.setFetchSize(1);
    }
    int n= 1;
    tradeDocStatement.setObject(n++, anyo);
    tradeDocStatement.setObject(n++, ser);
    tradeDocStatement.setObject(n++, num);
    ResultSet rs= tradeDocStatement.executeQuery();
    if (rs.next()) {
      resultRow.set("TRDUANYO", rs, "ANYO");
      resultRow.set("TRDUSERIE", rs, "SERIE");
      resultRow.set("TRDUNUMERO", rs, "NUMERO");
    }
  }

  @Override
  public SQLRow fetchRow() {
    // Returns the row once per processArray, then null until the next call.
    boolean x= loaded;
    loaded= false;
    return x?resultRow:null;
  }

  @Override
  public void close() throws SQLException {
    closeQuietly(paymentExistsStatement);
    paymentExistsStatement= null;
    closeQuietly(breakdownStatement);
    breakdownStatement= null;
    closeQuietly(tradeDocStatement);
    tradeDocStatement= null;
  }
}
