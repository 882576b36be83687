/*
 * Produces a row stream for bank receipts of one type, bank and series within a number range,
 * taken from two linked sources: receipts tied to payments and receipts tied to collections.
 * processArray builds and runs both queries with the same columns and ordering. fetchRow then
 * merges them by receipt number, always taking whichever current row has the lower NUMERO. For
 * each receipt it emits a header row with contact and receipt data, then one detail row per joined
 * document row. lastNumero and the single reused row carry state between calls, so processArray
 * must run before fetchRow.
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
import java.util.Iterator;

import lib.util.XArray;

/**
 * Generates receipt rows.
 */

public class ReceiptRows extends RowTypedSession
{
  private SQLQuery payments;		// Bank receipts of payments
  private SQLQuery collections;		// Bank receipts of collections
  private Integer lastNumero;		// Last number returned
  /**
   * Built from rowType, which the static initializer has already filled before any instance
   * exists. fetchRow returns this same object on every call, so a caller must read it before
   * asking for the next row.
   */
  private final SQLRow row = newRowOf(rowType);
  private static final SQLRowType rowType = new SQLRowType();
  
  /**
   * Column order here is the layout of every returned row. Header rows fill CODIGO through
   * IMPORTE, and detail rows fill DOCUMENTO, FECHADOC, FECHAVEN and IMPORTE.
   */
  static
  {
    rowType.add("CODIGO", Types.INTEGER);		// Contact code
    rowType.add("NOMBREF", Types.CHAR);		// Contact fiscal name
    rowType.add("NOMBREC", Types.CHAR);		// Contact trade name
    rowType.add("DOMICILIO", Types.CHAR);		// Contact address
    rowType.add("DOMICILIO2", Types.CHAR);		// Contact address
    rowType.add("CPOSTAL", Types.CHAR);		// Postal code
    rowType.add("POBLACION", Types.CHAR);		// City
    rowType.add("PROVINCIA", Types.CHAR);		// State
    rowType.add("PAIS", Types.CHAR);			// Country
    rowType.add("NUMERO", Types.INTEGER);		// Bank receipt number
    rowType.add("FECHA", Types.DATE);			// Receipt date
    rowType.add("IMPORTE", Types.DECIMAL);		// Amount
    rowType.add("DOCUMENTO", Types.CHAR);		// Document
    rowType.add("FECHADOC", Types.DATE);		// Document date
    rowType.add("FECHAVEN", Types.DATE);		// Due date
  }
  
  
  /**
   * @param xa [0] = (String) receipt type
   * @param xa [1] = (Integer) bank code
   * @param xa [2] = (String) receipt series
   * @param xa [3] = (Integer) first number
   * @param xa [4] = (Integer) last number. If null, no limit.
   */
  
  @Override
  public void processArray (XArray xa) throws SQLException
  {
    Iterator it = xa.iterator();
    String tipo = (String) it.next();
    Integer banco = (Integer) it.next();
    String serie = (String) it.next();
    Integer primero = (Integer) it.next();
    Integer ultimo = (Integer) it.next();
    assert !it.hasNext();

    // Cleared so that the first row of a new run is always treated as the start of a receipt.
    lastNumero = null;
    StringBuilder phrase = new StringBuilder();

    phrase.append ("SELECT NUMERO,"); // must be returned always
    phrase.append ("T.FECHA,T.IMPORTE,");
    phrase.append ("C.CODIGO,C.NOMBREF,C.NOMBREC,");
    phrase.append ("C.DOMICILIO,C.DOMICILIO2,C.CPOSTAL,");
    phrase.append ("C.POBLACION,C.PROVINCIA,C.PAIS,");
    phrase.append ("E.DOCUMENTO,");
    phrase.append ("E.FECHADOC,");
    phrase.append ("E.FECHAVEN,");
    phrase.append ("E.CAMBIO,"); // exchange rate
    phrase.append ("E.IMPORTE "); // amount in the document's currency

    StringBuilder clause = new StringBuilder();
    clause.append ("ORDER BY TIPO,");
    clause.append ("BANCO,");
    clause.append ("SERIE,");
    clause.append ("NUMERO ");
    // The placeholders take type, bank, series and the lower number. The upper-number placeholder
    // is added only when ultimo is given, and bindIndex mirrors that.
    clause.append ("INDEX TIPO=?");
    clause.append (",BANCO=?");
    clause.append (",SERIE=?");
    clause.append (",NUMERO>?");
    if (ultimo != null) clause.append (",NUMERO<?");
    
    StringBuilder b = new StringBuilder();
    b.append (phrase);
    b.append ("FROM "); b.append ("PAGOSTAL,");
    b.append ("TALONARIO T,CONTACTOS C,PAGOS E ");
    // Links each row to the TALONARIO row with the same type, bank, series and number, to the
    // contact named by T.CONTIP and T.CONCOD, and to the document row of the payment.
    b.append ("WHERE TIPO=T.TIPO AND BANCO=T.BANCO ");
    b.append ("AND SERIE=T.SERIE AND NUMERO=T.NUMERO ");
    b.append ("AND T.CONTIP=C.TIPO AND T.CONCOD=C.CODIGO ");
    b.append ("AND PAGO=E.CODIGO "); b.append (clause);
    this.payments = createQuery (b.toString());
    bindIndex (this.payments, tipo, banco, serie, primero, ultimo);
    this.payments.run();

    // Uses the same column list and clause as the payments query, so both cursors expose identical
    // names and ordering for nextQuery and fetchRow.
    b.setLength (0);
    b.append (phrase);
    b.append ("FROM "); b.append ("COBROSTAL,");
    b.append ("TALONARIO T,CONTACTOS C,COBROS E ");
    b.append ("WHERE TIPO=T.TIPO AND BANCO=T.BANCO ");
    b.append ("AND SERIE=T.SERIE AND NUMERO=T.NUMERO ");
    b.append ("AND T.CONTIP=C.TIPO AND T.CONCOD=C.CODIGO ");
    b.append ("AND COBRO=E.CODIGO "); b.append (clause);
    this.collections = createQuery (b.toString());
    bindIndex (this.collections, tipo, banco, serie, primero, ultimo);
    this.collections.run();
  }

  /**
   * Binds values in placeholder order. The index stays in step with the clause, which has a fifth
   * placeholder only when ultimo is non-null.
   */
  private void bindIndex (SQLQuery q, String tipo, Integer banco, String serie,
			  Integer primero, Integer ultimo)
  {
    int index = 1;
    q.set (index++, tipo);
    q.set (index++, banco);
    q.set (index++, serie);
    q.set (index++, primero);
    if (ultimo != null) q.set (index++, ultimo);
  }
  
  /**
   * Merges the two ordered cursors. While both have rows, it returns the one whose current NUMERO
   * is lower, so output runs in ascending receipt number across payments and collections. A null
   * result means both are exhausted, and a number present in both trips the assert.
   */
  private SQLQuery nextQuery ()
  {
    if (this.payments.hasNext() && this.collections.hasNext())
    {
      int numberB = this.payments.getInt ("NUMERO");
      int numberC = this.collections.getInt ("NUMERO");
      assert numberB != numberC;
      return numberB<numberC ? this.payments : this.collections;
    }
    
    if (this.payments.hasNext()) return this.payments;
    if (this.collections.hasNext()) return this.collections;
    return null;
  }

  @Override
  public SQLRow fetchRow ()
  {
    SQLQuery q = nextQuery();
    if (q == null) return null;
    
    // Clears the previous call's values, so header rows carry no document fields and detail rows
    // carry no contact fields.
    row.setNulls();

    Integer i = q.getInteger ("NUMERO");
    // A row whose number equals the one just emitted as a header is a detail of that receipt.
    if (lastNumero != null && lastNumero.equals (i))
    {
      // Converts the document amount with its exchange rate and rounds to cents. For example,
      // CAMBIO 1.5 times IMPORTE 10.333 is 15.4995, which rounds HALF_UP to 15.50; for a
      // collection it becomes -15.50.
      BigDecimal bd = q.getBigDecimal ("E.CAMBIO").multiply
	(q.getBigDecimal ("E.IMPORTE")).
	setScale (2, RoundingMode.HALF_UP);
      if (q == collections) bd = bd.negate();
      
      row.set ("DOCUMENTO", q, "E.DOCUMENTO");
      row.set ("FECHADOC", q, "E.FECHADOC");
      row.set ("FECHAVEN", q, "E.FECHAVEN");
      row.set ("IMPORTE", bd);
      // Only detail rows advance the cursor.
      q.next();
    }
    else
    {
      // In the header branch the cursor stays on this row, so the next call sees the same NUMERO,
      // matches lastNumero and emits this row's document detail.
      lastNumero = i;
      row.set ("CODIGO", q, "C.CODIGO");
      row.set ("NOMBREF", q, "C.NOMBREF");
      row.set ("NOMBREC", q, "C.NOMBREC");
      row.set ("DOMICILIO", q, "C.DOMICILIO");
      row.set ("DOMICILIO2", q, "C.DOMICILIO2");
      row.set ("CPOSTAL", q, "C.CPOSTAL");
      row.set ("POBLACION", q, "C.POBLACION");
      row.set ("PROVINCIA", q, "C.PROVINCIA");
      row.set ("PAIS", q, "C.PAIS");
      row.set ("NUMERO", i);
      row.set ("FECHA", q, "T.FECHA");
      row.set ("IMPORTE", q, "T.IMPORTE");
      // Note: q.next() is not happening here!
    }

    return row;
  }
  
  
  @Override
  public void close() throws SQLException
  {
    // Releases both cursors and drops the references.
    closeQuietly (this.payments);
    this.payments = null;
    closeQuietly (this.collections);
    this.collections = null;
  }
}
