/*
 * Sets or clears the annulment mark of one VAT journal record, keyed by year, series and number,
 * by inserting or deleting its IVANUL row. A key that matches a VENFACTURAS row, when that table
 * exists, is refused. Annulling first reads the record's IVAREP row with an exclusive select and
 * deletes its journal entry if there is one. It then sends a DELETE request for the key to a
 * VatReceiptPoster, and only after that inserts the IVANUL row with the current date and time.
 * Statements and helper sessions are created on first use and kept until close.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Adds or removes annulments in the VAT journal (table IVANUL).
 */

public class VatAnnulment extends SqlSession
{
  private PreparedStatement insertStmt;
  private PreparedStatement deleteStmt;
  private PreparedStatement selectStmt;
  private JournalEntryEditor journalRemover;
  private VatReceiptPoster auditWriter;

  /**
   * @param xa[0] = (Boolean) true to add the annulment, false to remove it
   * @param xa[1] = (Integer) VAT year
   * @param xa[2] = (String) VAT series
   * @param xa[3] = (Integer) VAT number
   */

  @Override
  public void processArray (XArray xa) throws SQLException
  {
    int index=0;
    // The value is unboxed, so xa[0] must be non-null. The four values are read by position, and
    // the assert checks that nothing else was passed.
    boolean annul = (Boolean) xa.get(index++);
    var year = (Integer) xa.get(index++);
    var serie = (String) xa.get(index++);
    var number = (Integer) xa.get(index++);
    assert index == xa.size();

    // VAT records of sales invoices must be annulled from the invoice itself

    if (hasSalesInvoice (year, serie, number))
    {
      throw new SQLException ("La anulación/recuperación de este registro de IVA " +
			      "se debe hacer desde la factura de ventas.");
    }

    if (annul)
    {
      annul (year, serie, number);
    }
    else
    {
      removeAnnul (year, serie, number);
    }
  }

  
  /**
   * Returns false when VENFACTURAS does not exist; otherwise returns true when any row has the
   * key.
   */
  private boolean hasSalesInvoice (Integer year, String serie, Integer number)
    throws SQLException
  {
    if (!tableExists ("VENFACTURAS")) return false;

    try (PreparedStatement st =
      prepare ("SELECT ANYO FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?"))
    {
      int index=1;
      st.setObject(index++, year);
      st.setObject(index++, serie);
      st.setObject(index++, number);
      ResultSet result = st.executeQuery();
      return result.next();
    }
  }

  
  /**
   * Adds an annulment signal in the VAT journal. If the VAT record has a
   * journal entry, removes it as well.
   */
  
  protected void annul (Integer year, String serie, Integer number)
    throws SQLException
  {
    // Runs before the insert, so a missing IVAREP record throws before anything is logged or
    // written.
    removeJournal (year, serie, number);
    logDelete (year, serie, number);
    
    if (insertStmt == null)
    {
      // Prepared once and reused for later calls on this session.
      insertStmt = prepareInsert
	("IVANUL", "ANYO", "SERIE", "NUMERO", "FECHA", "HORA");
    }

    int index=1;
    insertStmt.setObject (index++, year);
    insertStmt.setObject (index++, serie);
    insertStmt.setObject (index++, number);
    // Stamps the annulment with the date and time at which this call runs.
    insertStmt.setObject (index++, new XDate());
    insertStmt.setObject (index++, new XTime());
    insertStmt.executeUpdate();
  }

  
  /**
   * Removes an annulment signal from the VAT journal.
   */
  
  protected void removeAnnul (Integer year, String serie, Integer number)
    throws SQLException
  {
    if (this.deleteStmt == null)
    {
      this.deleteStmt = prepare
	("DELETE FROM IVANUL WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }

    int index=1;
    this.deleteStmt.setObject (index++, year);
    this.deleteStmt.setObject (index++, serie);
    this.deleteStmt.setObject (index++, number);
    // If no row is deleted, the record had no annulment, and that is reported as an error rather
    // than ignored.
    if (this.deleteStmt.executeUpdate() == 0)
      throw new SQLException ("No se ha encontrado el registro.");
  }

  
  private void removeJournal (Integer year, String serie, Integer number) 
    throws SQLException
  {
    if (this.selectStmt == null)
    {
      // An EXCLUSIVE select on the record's IVAREP row; if the row is missing, the annulment
      // aborts.
      this.selectStmt = prepare
	("SELECT EXCLUSIVE ASIENTO FROM IVAREP " +
	 "WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }

    int index=1;
    this.selectStmt.setObject (index++, year);
    this.selectStmt.setObject (index++, serie);
    this.selectStmt.setObject (index++, number);
    ResultSet result = this.selectStmt.executeQuery();
    if (!result.next()) throw new SQLException ("No se ha encontrado el registro.");

    // A null ASIENTO means the record has no journal entry, and nothing is deleted.
    Integer journalid = (Integer) result.getObject ("ASIENTO");
    if (journalid != null)
    {
      if (this.journalRemover == null)
      {
	// Attached to this session on first use and reused afterwards, which is why clearState runs
	// before each lookup.
	this.journalRemover = new JournalEntryEditor();
	this.journalRemover.attach (this);
      }
      
      this.journalRemover.clearState();
      this.journalRemover.findByKey (new Object[]{ journalid });
      this.journalRemover.delete();
    }
  }

  
  private void logDelete (Integer year, String serie, Integer number) 
    throws SQLException
  {
    if (this.auditWriter == null)
    {
      this.auditWriter = new VatReceiptPoster();
      this.auditWriter.attach (this);
    }
    
    // The request holds the action word followed by year, series and number, in that order.
    XArray xa = new XArray();
    xa.add ("DELETE");
    xa.add (year);
    xa.add (serie);
    xa.add (number);
    this.auditWriter.processArray (xa);
  }
  
  
  @Override
  public void close() throws SQLException
  {
    // Statement fields are reset after closing, so a later call prepares them again.
    closeQuietly (this.insertStmt);
    this.insertStmt = null;
    
    closeQuietly (this.deleteStmt);
    this.deleteStmt = null;
    
    closeQuietly (this.selectStmt);
    this.selectStmt = null;

    closeQuietly (this.journalRemover);
    
    closeQuietly (this.auditWriter);
  }
}
