/*
 * Renumbers one year's IVASOP records series by series, so that numbers rise with the registration
 * date. Each new number is carried into the document text of the record's journal entry, its
 * payments and their entries. processArray resets state, reads the lock date and year bounds, and
 * positions on the first IVASSOP series. fetchRow walks the records in date order and gives the
 * expected number to each one that differs, after first moving any record that already holds that
 * number. serie, lastDate and number keep the scan position between calls.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Renumbers the records of the input VAT journal (IVASOP) of a year so that
 * their numbers follow the registration date order, updating the documents
 * of their journal entries and payments. Returns a progress row about
 * every second.
 */

public class VatPostingRows extends RowTypedSession 
{
  private SQLQuery sopCodes;			// VAT series codes
  private SQLQuery sopRows;			// VAT register numbers
  private SQLQuery maxNumberQuery;		// Last used number
  private SQLQuery registerDateQuery;		// Used to check if a number exists
  private SQLQuery sopNumberQuery;		// Used for renumbering
  private SQLQuery paymentQuery;		// Payments of a VAT record
  private SQLQuery entryLineQuery;		// Journal entry lines
  
  private PreparedStatement lockStmt;		// IVASOP is locked during renumbering
  private PreparedStatement cascadeStmt;	// Cascade updates
  private PreparedStatement paymentDocStmt;	// Updates PAGOS.DOCUMENTO
  private PreparedStatement entryLineStmt;	// APUNTES updates
  
  private FiscalYearCalculator periodDates;    
  private NumberSequence numberSequence;
  /**
   * A reused argument list for nextSopNumber, cleared before each use.
   */
  private XArray keyArgs = new XArray();

  private XDate lockDate;	// Date until which locking happens
  private XDate periodLimit;	// Tax year end date
  private XDate lastDate;	// Date of the last processed record

  private boolean locked;	// Year is/can be locked?
  private Integer year;		// Fiscal year
  private Integer number;	// Next number to assign
  private String serie;		// VAT series

  // Progress row: series and date being processed
  private final SQLRow outRow = newRowOf (rowType);
  private static final SQLRowType rowType = new SQLRowType();
  static { rowType.add ("SERIE", Types.CHAR);
           rowType.add ("FECHA", Types.DATE); }
  
  
  /**
   * @param xa[0] = (Integer) VAT year
   */
  
  @Override
  public void processArray (XArray xa) throws SQLException
  {
    // Only the year is expected.
    assert xa.size() == 1;
    this.year = (Integer) xa.get (0);
    // Closes whatever an earlier run left open; the query and statement fields it nulls are then
    // rebuilt lazily.
    close();
    loadPeriod();
    this.sopCodes = createQuery ("SELECT CODIGO FROM IVASSOP ORDER BY CODIGO");
    this.sopCodes.run();
    advanceSerie();
  }
  
  
  private void loadPeriod() throws SQLException
  {
    if (this.periodDates == null)
    {
      this.periodDates = new FiscalYearCalculator();
      this.periodDates.attach (this);
    }
    
    // Expects a PARIVA row with CODIGO 1.
    try (PreparedStatement st = 
      prepare ("SELECT EXCLUSIVE FECHABLOQ " +
	       "FROM PARIVA WHERE CODIGO=1"))
    {
      ResultSet rs = st.executeQuery();
      rs.next();
      this.lockDate = (XDate) rs.getDate ("FECHABLOQ");
    }
    
    this.periodLimit = this.periodDates.endOfYear (this.year);
    XDate xd = this.periodDates.startOfYear (this.year);
    // The year counts as locked when the lock date falls on or after its first day. Otherwise the
    // lock date is replaced by the year start, so scanning begins there and numbering starts at 1.
    this.locked = this.lockDate != null && this.lockDate.compareTo (xd) >= 0;
    if (!this.locked) this.lockDate = xd;
  }
  
  
  private void initNumber() throws SQLException
  {
    // An unlocked year is numbered from 1.
    this.number = 1;
    if (!this.locked) return;
    
    if (this.maxNumberQuery == null)
    {
      // For a locked year, numbering continues after the highest number registered on or before
      // the lock date: in the DESC scan FECHAREG>? is the inclusive bound it starts from, and the
      // order puts that number first.
      this.maxNumberQuery = createQuery
	("SELECT NUMERO FROM IVASOP " +
	 "ORDER BY SERIE DESC,FECHAREG DESC,ANYO DESC,NUMERO DESC " +
	 "INDEX SERIE=?,FECHAREG>?");
      this.maxNumberQuery.setFetchSize (1);
    }
    
    // sopCodes.get(1) is the current series, the same value as serie.
    this.maxNumberQuery.set (1, this.sopCodes.get (1));
    this.maxNumberQuery.set (2, this.lockDate);
    this.maxNumberQuery.run();
    // Numbering continues after the number found; if none is found, it stays at 1.
    if (this.maxNumberQuery.hasNext()) 
      this.number = this.maxNumberQuery.getInt (1)+1;
  }
  

  private void advanceSerie() throws SQLException
  {
    // When the series run out nothing changes, and fetchRow's loop then ends on
    // sopCodes.hasNext().
    if (this.sopCodes.hasNext()) 
    {
      this.serie = this.sopCodes.getString (1);
      // Each series restarts its scan from the lock date, or from the year start when the year is
      // unlocked.
      this.lastDate = this.lockDate;
      initNumber();
    }
  }
  

  /**
   * Tells whether the expected number is already taken in this year and series. It leaves
   * registerDateQuery on that record, whose FECHAREG renumberFollowing reads next.
   */
  private boolean numberExists() throws SQLException
  {
    if (this.registerDateQuery == null)
    {
      this.registerDateQuery = createQuery
        ("SELECT FECHAREG FROM IVASOP WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }
    
    int index=1;
    this.registerDateQuery.set (index++, this.year);
    this.registerDateQuery.set (index++, this.serie);
    this.registerDateQuery.set (index++, this.number);
    this.registerDateQuery.run();
    return this.registerDateQuery.hasNext();
  }
  
    
  private void lockTable() throws SQLException
  {
    if (this.lockStmt == null)
    {
      this.lockStmt = prepare ("LOCK TABLE IVASOP IN EXCLUSIVE MODE");
    }

    this.lockStmt.executeUpdate();
  }
  
  
  private boolean fetchNextRow() throws SQLException
  {
    // The exclusive lock is requested before every scan, not once per run.
    lockTable();
    
    if (this.sopRows == null)
    {
      // Each run starts at the key formed by serie, lastDate, year and number and stops before
      // periodLimit. Only the first row of each run is used, hence the fetch size of 1.
      this.sopRows = createQuery
        ("SELECT NUMERO,FECHAREG,DOCUMENTO,ASIENTO " +
	 "FROM IVASOP " +
	 "ORDER BY SERIE,FECHAREG,ANYO,NUMERO " +
	 "INDEX SERIE=?,FECHAREG>?,ANYO>?,NUMERO>?,FECHAREG<?");
      this.sopRows.setFetchSize (1);
    }
    
    int index=1;
    this.sopRows.set (index++, this.serie);
    this.sopRows.set (index++, this.lastDate);
    this.sopRows.set (index++, this.year);
    this.sopRows.set (index++, this.number);
    this.sopRows.set (index++, this.periodLimit);
    this.sopRows.run();
    boolean b = this.sopRows.hasNext();
    // When the series is exhausted, beginTransaction is called before fetchRow moves to the next
    // series.
    if (!b) beginTransaction();
    return b;
  }
  
  
  private void renumberSop (SQLQuery sopQuery, Integer neonumber) 
    throws SQLException
  {
    String olddocument = sopQuery.getString ("DOCUMENTO");
    // The new document puts series and number before the old document text and is cut to 20
    // characters. For example, series A, number 7 and old document F12 give "A.7 F12".
    String neodocument = buildDocument (neonumber, olddocument);
    
    // The record's own entry is passed a null old document, so every line of that entry is
    // rewritten.
    updateLines ((Integer) sopQuery.get ("ASIENTO"),
		 null, neodocument);
    
    int ii = 0;
    
    // Runs after the cascade update, so the payments are found under the new number.
    runPaymentQuery(neonumber);
    
    while (this.paymentQuery.hasNext())
    {
      ii++;
      String pago_documento = this.paymentQuery.getString ("P.DOCUMENTO");
      String neopago_doc = neodocument;
      
      // A suffix is added only when the record has more than one payment. With two payments the
      // documents become "A.7 F12/1" and "A.7 F12/2", while a single payment keeps the plain
      // document.
      if (ii > 1 || this.paymentQuery.hasFollowing())
      {
        neopago_doc += "/" + ii;
        if (neopago_doc.length() > 20) 
          neopago_doc = neopago_doc.substring (0, 20);
      }
      
      updatePaymentDoc ((Integer) this.paymentQuery.get ("PAGO"), 
		        neopago_doc);
      
      // Both columns come through outer joins (*=), so either may be null when no TALONARIO or
      // GPAGOS row is linked. In each entry, only the lines that still carry the payment's old
      // document are changed.
      Integer pago_asiemi = (Integer) this.paymentQuery.get ("T.ASIENTOEMI");
      Integer pago_asicob = (Integer) this.paymentQuery.get ("G.ASIENTO");
      
      if (pago_asiemi != null)
        updateLines (pago_asiemi, pago_documento, neopago_doc);
      
      if (pago_asicob != null)
        updateLines (pago_asicob, pago_documento, neopago_doc);
      
      this.paymentQuery.next();
    }
  }
  
  
  private void renumberRecord (SQLQuery sopQuery, Integer neonumber) 
    throws SQLException
  {
    if (this.cascadeStmt == null)
    {
      this.cascadeStmt = prepare
        ("UPDATE CASCADE IVASOP SET NUMERO=? WHERE NUMERO=? AND SERIE=? AND ANYO=?");
    }
    
    int index=1;
    this.cascadeStmt.setObject (index++, neonumber);
    this.cascadeStmt.setObject (index++, sopQuery.get ("NUMERO"));
    this.cascadeStmt.setObject (index++, this.serie);
    this.cascadeStmt.setObject (index++, this.year);
    // If no row is updated, the record was not found under its current number, and the renumbering
    // aborts.
    if (this.cascadeStmt.executeUpdate() == 0) throw new SQLException();
    renumberSop (sopQuery, neonumber);
  }

  
  private void runPaymentQuery(Integer number) throws SQLException
  {
    if (this.paymentQuery == null)
    {
      this.paymentQuery = createQuery
        ("SELECT EXCLUSIVE PAGO,P.DOCUMENTO,T.ASIENTOEMI,G.ASIENTO " +
	 "FROM PAGOSIVA,PAGOS P,PAGOSTAL PT,TALONARIO T,PAGOSG PG,GPAGOS G WHERE " +
	 "PAGO=P.CODIGO AND " +
	 "PAGO*=PT.PAGO AND " +
	 "PT.TIPO*=T.TIPO AND PT.BANCO*=T.BANCO AND " +
	 "PT.SERIE*=T.SERIE AND PT.NUMERO*=T.NUMERO AND " +
	 "PAGO*=PG.PAGO AND " +
	 "PG.GRUPO*=G.CODIGO " +
	 "ORDER BY ANYO,SERIE,NUMERO " +
	 "INDEX SERIE=?,NUMERO=?,ANYO=?");
    }

    int index=1;
    // The payments are looked up by the record's new number.
    this.paymentQuery.set (index++, this.serie);
    // The parameter shadows the field; the caller passes the record's new number.
    this.paymentQuery.set (index++, number);
    this.paymentQuery.set (index++, this.year);
    this.paymentQuery.run();
  }
  
  
  private String buildDocument (Integer number, String oldvalue)
  {
    // The capacity of 9 is only an initial size. Longer text grows the builder and is then cut to
    // 20 characters.
    StringBuilder b = new StringBuilder (9);
    b.append (this.serie); b.append ('.');
    b.append (number);
    if (oldvalue != null) { b.append (' '); b.append (oldvalue); }
    if (b.length() > 20) return b.substring (0, 20);
    return b.toString();
  }
  

  private void updateLines (Integer asiento, String olddoc,
			    String neodoc) throws SQLException
  {
    if (this.entryLineQuery == null)
    {
      this.entryLineQuery = createQuery
        ("SELECT EXCLUSIVE LINEA FROM APUNTES WHERE " +
	 "DOCUM=? OR TRUE=? ORDER BY ASIENTO INDEX ASIENTO=?");
    }
    
    if (this.entryLineStmt == null)
    {
      this.entryLineStmt = prepare
	("UPDATE APUNTES SET DOCUM=? WHERE ASIENTO=? AND LINEA=?");
    }

    this.entryLineQuery.set (1, olddoc);
    // When olddoc is null, the TRUE=? term is true and every line of the entry matches. Otherwise
    // only lines whose DOCUM equals olddoc match.
    this.entryLineQuery.set (2, olddoc == null);
    this.entryLineQuery.set (3, asiento);
    this.entryLineQuery.run();
    
    while (this.entryLineQuery.hasNext())
    {
      this.entryLineStmt.setObject (1, neodoc);
      this.entryLineStmt.setObject (2, asiento);
      this.entryLineStmt.setObject (3, this.entryLineQuery.get ("LINEA"));
      // Every selected line must update, or the step fails.
      if (this.entryLineStmt.executeUpdate() == 0) throw new SQLException();
      this.entryLineQuery.next();
    }
  }

  
  private void updatePaymentDoc (Integer pago, String neodoc)
    throws SQLException
  {
    if (this.paymentDocStmt == null)
    {
      this.paymentDocStmt = 
	prepare ("UPDATE PAGOS SET DOCUMENTO=? WHERE CODIGO=?");
    }

    this.paymentDocStmt.setObject (1, neodoc);
    this.paymentDocStmt.setObject (2, pago);
    if (this.paymentDocStmt.executeUpdate() == 0) throw new SQLException();
  }

  
  private Integer nextSopNumber() throws SQLException
  {
    if (this.numberSequence == null)
    {
      this.numberSequence = new NumberSequence();
      this.numberSequence.attach (this);
    }
    
    // The scope is the current year and series, in the column order given to nextValueInScope.
    this.keyArgs.clear();
    this.keyArgs.add (this.year);
    this.keyArgs.add (this.serie);
    return this.numberSequence.
      nextValueInScope (false, "IVASOP", "ANYO,SERIE,NUMERO", this.keyArgs);
  }
  
    
  private void renumberFollowing() throws SQLException
  {
    if (this.sopNumberQuery == null)
    {
      this.sopNumberQuery = createQuery
        ("SELECT NUMERO,DOCUMENTO,ASIENTO " +
	 "FROM IVASOP " +
	 "ORDER BY SERIE,FECHAREG,ANYO,NUMERO " +
	 "INDEX SERIE=?,FECHAREG=?,ANYO=?,NUMERO>?,NUMERO<?");
    }
    
    int index=1;
    this.sopNumberQuery.set (index++, this.serie);
    // Uses the FECHAREG left by numberExists, so this method must run right after that check.
    this.sopNumberQuery.set (index++, this.registerDateQuery.get ("FECHAREG"));
    this.sopNumberQuery.set (index++, this.year);
    this.sopNumberQuery.set (index++, this.number);
    
    // For example, with number 5 taken and ni equal to 12, the records on that date numbered from
    // 5 up to ni-1 are given 12, 13 and so on, which frees 5.
    int ni = nextSopNumber();
    
    // Only records numbered from this.number up to below the first free number are moved (INDEX
    // bounds are inclusive).
    this.sopNumberQuery.set (index++, ni-1);
    this.sopNumberQuery.run();
    
    while (this.sopNumberQuery.hasNext())
    {
      renumberRecord (this.sopNumberQuery, ni++);
      this.sopNumberQuery.next();
    }
  }
  
  
  @Override
  public SQLRow fetchRow() throws SQLException
  {
    long startTime = System.currentTimeMillis();

    while (this.sopCodes.hasNext())
    {
      if (!fetchNextRow())
      {
	this.sopCodes.next();
	advanceSerie();
	continue;
      }

      // lastDate follows the current record, so the next scan resumes from its date.
      this.lastDate = this.sopRows.getDate ("FECHAREG");

      // A record that already has the expected number is left untouched.
      if (this.sopRows.getInt ("NUMERO") != this.number.intValue())
      {
	// If another record holds the expected number, that record is moved out of the way first.
	if (numberExists()) renumberFollowing();
	renumberRecord (this.sopRows, this.number);
      }
      
      // Called after each record, whether or not it was renumbered.
      beginTransaction();
      this.number++;
      // Progress is reported only after a second has passed since this call began. The loop state
      // stays in fields, so the next call carries on from here.
      if (System.currentTimeMillis() - startTime > 1000)
      {
	// outRow is reused on every call; column 1 is SERIE and column 2 is FECHA, as declared in the
	// static block.
	this.outRow.set (1, this.serie);
	this.outRow.set (2, this.lastDate);
	return this.outRow;
      }
    }
    
    return null;
  }
  
  
  @Override
  public void close() throws SQLException
  {
    closeQuietly (this.sopCodes);
    this.sopCodes = null;
    closeQuietly (this.sopRows);
    this.sopRows = null;
    closeQuietly (this.maxNumberQuery);
    this.maxNumberQuery=null;
    closeQuietly (this.registerDateQuery);
    this.registerDateQuery = null;
    closeQuietly (this.sopNumberQuery);
    this.sopNumberQuery = null;
    closeQuietly (this.paymentQuery);
    this.paymentQuery = null;
    closeQuietly (this.entryLineQuery);
    this.entryLineQuery = null;
    closeQuietly (this.cascadeStmt);
    this.cascadeStmt = null;
    closeQuietly (this.paymentDocStmt);
    this.paymentDocStmt = null;
    closeQuietly (this.entryLineStmt);
    this.entryLineStmt = null;
    closeQuietly (this.lockStmt);
    this.lockStmt = null;
    closeQuietly (this.numberSequence);
    closeQuietly (this.periodDates);
  }
}
