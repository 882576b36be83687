/*
 * Produces a flat report of one direct-debit remittance, one row per fetchRow call, from four
 * nested queries. processArray opens the bank query for the given remittance code. The first
 * fetchRow returns the bank row and opens the talón query. Each talón row then opens that talón's
 * payment and collection queries. fetchRow always drains pending payments, then collections, then
 * talones, then bank rows, so each talón is followed by its own settlement lines. One shared
 * output row carries the bank and talón columns into the lines that follow it.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/** Recorre una remesa de domiciliaciones.
Devuelve primero la fila del banco, después cada talón de la remesa con los
datos del contacto y, tras cada talón, sus pagos y cobros.*/
public class DebitRemittanceCursor
  extends RowTypedSession
  {
  /** El código de remesa que se está procesando. */
  private Integer remittanceCode;
  /** El número de pago de la línea actual, de 1 en adelante. */
  private int lineCounter;
  /** El resultado de la consulta de bancos. */
  private SQLQuery bankStatement;
  /** El resultado de la consulta de talones. */
  private SQLQuery invoiceStatement;
  /** El resultado de la consulta de pagos. */
  private SQLQuery paymentStatement;
  /** El resultado de la consulta de cobros. */
  private SQLQuery collectionStatement;
  /** Los campos devueltos. */
  private final SQLRow outputRow;
  /** El tipo de los campos devueltos. */
  private static final SQLRowType rowType = new SQLRowType();

  /**
   * Declares the output columns once for every instance; outputRow is a single reused row, so any
   * column not overwritten keeps the value of the previous row returned.
   */
  static
    {
    rowType.add("FECHA",Types.DATE);
    rowType.add("DOMSUFIJO",Types.CHAR);
    rowType.add("IBAN",Types.CHAR);
    rowType.add("ENTIDAD",Types.CHAR);
    rowType.add("SUCURSAL",Types.CHAR);
    rowType.add("DCONTROL",Types.CHAR);
    rowType.add("NCUENTA",Types.CHAR);
    rowType.add("TALONARIO",Types.INTEGER);
    rowType.add("FECHAVEN",Types.DATE);
    rowType.add("DNICIF",Types.CHAR);
    rowType.add("NOMBRE",Types.CHAR);
    rowType.add("DOMICILIO",Types.CHAR);
    rowType.add("CPOSTAL",Types.CHAR);
    rowType.add("POBLACION",Types.CHAR);
    rowType.add("PROVINCIA",Types.CHAR);
    rowType.add("PAIS",Types.CHAR);
    rowType.add("PAGO",Types.INTEGER);
    rowType.add("FECHADOC",Types.DATE);
    rowType.add("IMPORTE",Types.DECIMAL);
    rowType.add("DOCUMENTO",Types.CHAR);
    }

  /** Crea el objeto. */
  public DebitRemittanceCursor() { outputRow=newRowOf(rowType); }

  @Override public void processArray(XArray t)
    throws SQLException
    {
    // The only parameter is the remittance code, which the talón query reuses later.
    assert t.size()==1;
    remittanceCode=(Integer)t.get(0);
    runBankQuery();
    }

  private void runBankQuery()
    throws SQLException
    {
    // Each query is prepared once and re-run with new parameters; close() nulls them so they are
    // recreated on the next use.
    if (bankStatement==null)
      bankStatement=createQuery("SELECT FECHA,B.DOMSUFIJO,B.IBAN,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.NCUENTA FROM DOMPAGOS,BANCOS B WHERE CODIGO=? AND BANCO=B.CODIGO");
    bankStatement.set(1,remittanceCode);
    bankStatement.run();
    }

  private void runInvoiceQuery()
    throws SQLException
    {
    if (invoiceStatement==null)
      invoiceStatement=createQuery("SELECT TIPO,BANCO,SERIE,NUMERO,FECHAVEN,IMPORTE,C.DNICIF,C.NOMBREF,C.DOMICILIO,C.DOMICILIO2,C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS FROM TALONARIO,CONTACTOS C WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO ORDER BY DOMPAGO,CONTIP,CONCOD,TIPO,BANCO,SERIE,NUMERO INDEX DOMPAGO=?");
    invoiceStatement.set(1,remittanceCode);
    invoiceStatement.run();
    }

  private void loadSettlements()
    throws SQLException
    {
    // Runs while invoiceStatement is still on the talón being returned, because both settlement
    // queries bind its key columns; fetchRow advances the talón only afterwards.
    runPaymentQuery();
    runCollectionQuery();
    // Line numbers restart at 1 for each talón and one counter is shared by its payments and
    // collections.
    lineCounter=1;
    // Asserts that a talón never has both payments and collections pending at once.
    assert !paymentStatement.hasNext() || !collectionStatement.hasNext();
    }

  private void runPaymentQuery()
    throws SQLException
    {
    if (paymentStatement==null)
      paymentStatement=
        createQuery(
          "SELECT E.FECHADOC,E.CAMBIO,E.IMPORTE,E.DOCUMENTO "+
          "FROM PAGOSTAL,PAGOS E WHERE PAGO=E.CODIGO "+
          "ORDER BY TIPO,BANCO,SERIE,NUMERO,PAGO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
    // Binds the four key columns TIPO, BANCO, SERIE and NUMERO of the current talón, in the order
    // of the INDEX clause.
    int n=1;
    paymentStatement.set(n++,invoiceStatement.get("TIPO"));
    paymentStatement.set(n++,invoiceStatement.get("BANCO"));
    paymentStatement.set(n++,invoiceStatement.get("SERIE"));
    paymentStatement.set(n++,invoiceStatement.get("NUMERO"));
    paymentStatement.run();
    }

  private void runCollectionQuery()
    throws SQLException
    {
    if (collectionStatement==null)
      collectionStatement=
        createQuery(
          "SELECT E.FECHADOC,E.CAMBIO,E.IMPORTE,E.DOCUMENTO "+
          "FROM COBROSTAL,COBROS E WHERE COBRO=E.CODIGO "+
          "ORDER BY TIPO,BANCO,SERIE,NUMERO,COBRO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
    int n=1;
    collectionStatement.set(n++,invoiceStatement.get("TIPO"));
    collectionStatement.set(n++,invoiceStatement.get("BANCO"));
    collectionStatement.set(n++,invoiceStatement.get("SERIE"));
    collectionStatement.set(n++,invoiceStatement.get("NUMERO"));
    collectionStatement.run();
    }

  private String buildAddress()
    {
    // Aplanar la dirección evitando los null.
    StringBuilder sb=new StringBuilder();
    String s;
    // If DOMICILIO is null or empty the buffer stays empty, so no leading space is added before
    // DOMICILIO2.
    if ((s=invoiceStatement.getString("C.DOMICILIO"))!=null) sb.append(s);
    if ((s=invoiceStatement.getString("C.DOMICILIO2"))!=null)
      {
      if (sb.length()>0) sb.append(' ');
      sb.append(s);
      }
    // Both parts null or empty gives null rather than an empty string; for "Mayor 1" and "2B" the
    // result is "Mayor 1 2B".
    return sb.length()==0? null: sb.toString();
    }

  public SQLRow buildPaymentRow(final SQLQuery q)
    {
    final BigDecimal cambio=q.getBigDecimal("E.CAMBIO");
    BigDecimal importe;
    // The amount is converted with the row's exchange rate and rounded half-up to cents; for
    // example 3.3 × 1.015 = 3.3495, which becomes 3.35.
    importe=q.getBigDecimal("E.IMPORTE").multiply(cambio).setScale(2,RoundingMode.HALF_UP);
    // Matching by identity tells the two settlement queries apart, since both have the same
    // columns.
    if (q==collectionStatement)  // Los cobros van en negativo.
      importe=importe.negate();
    else assert q==paymentStatement;
    // Calcular la línea de pago.
    outputRow.set("PAGO",Integer.valueOf(lineCounter++));
    outputRow.set("FECHADOC",q,"E.FECHADOC");
    outputRow.set("IMPORTE",importe);
    outputRow.set("DOCUMENTO",q,"E.DOCUMENTO");
    // Advances the cursor here, so the next fetchRow sees whether this query still has rows.
    q.next();
    return outputRow;
    }

  @Override public SQLRow fetchRow()
    throws SQLException
    {
    // Priority order makes settlements come before the next talón, and talones before the next
    // bank row; before processArray every query is null and the result is null.
    if (paymentStatement!=null && paymentStatement.hasNext()) return buildPaymentRow(paymentStatement);
    if (collectionStatement!=null && collectionStatement.hasNext()) return buildPaymentRow(collectionStatement);
    if (invoiceStatement!=null && invoiceStatement.hasNext())
      {
      // Only the settlement columns are cleared, so the bank columns set earlier stay on every
      // talón row and on its lines.
      outputRow.setNull("PAGO");
      outputRow.setNull("FECHADOC");
      outputRow.setNull("IMPORTE");
      outputRow.setNull("DOCUMENTO");
      outputRow.set("TALONARIO",invoiceStatement,"NUMERO");
      outputRow.set("FECHAVEN",invoiceStatement,"FECHAVEN");
      // On a talón row IMPORTE holds the talón amount; on the lines that follow it holds each
      // converted payment or collection amount.
      outputRow.set("IMPORTE",invoiceStatement,"IMPORTE");
      outputRow.set("DNICIF",invoiceStatement,"C.DNICIF");
      outputRow.set("NOMBRE",invoiceStatement,"C.NOMBREF");
      outputRow.set("DOMICILIO",buildAddress());
      outputRow.set("CPOSTAL",invoiceStatement,"C.CPOSTAL");
      outputRow.set("POBLACION",invoiceStatement,"C.POBLACION");
      outputRow.set("PROVINCIA",invoiceStatement,"C.PROVINCIA");
      outputRow.set("PAIS",invoiceStatement,"C.PAIS");
      loadSettlements();
      invoiceStatement.next();
      return outputRow;
      }
    if (bankStatement!=null && bankStatement.hasNext())
      {
      // A bank row clears every column, so nothing from a previous remittance pass carries over.
      outputRow.setNulls();
      outputRow.set("FECHA",bankStatement);
      outputRow.set("DOMSUFIJO",bankStatement,"B.DOMSUFIJO");
      outputRow.set("IBAN",bankStatement,"B.IBAN");
      outputRow.set("ENTIDAD",bankStatement,"B.ENTIDAD");
      outputRow.set("SUCURSAL",bankStatement,"B.SUCURSAL");
      outputRow.set("DCONTROL",bankStatement,"B.DCONTROL");
      outputRow.set("NCUENTA",bankStatement,"B.NCUENTA");
      // The talón query runs before the bank cursor moves on, so talones are returned after this
      // bank row.
      runInvoiceQuery();
      bankStatement.next();
      return outputRow;
      }
    return null; // No hay datos.
    }

  @Override public void close()
    throws SQLException
    {
    // Each query is closed and set to null, so fetchRow returns null afterwards and a new
    // processArray prepares fresh queries.
    closeQuietly(bankStatement); bankStatement=null;
    closeQuietly(invoiceStatement); invoiceStatement=null;
    closeQuietly(paymentStatement); paymentStatement=null;
    closeQuietly(collectionStatement); collectionStatement=null;
    }
  }
