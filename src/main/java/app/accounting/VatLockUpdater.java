/*
 * Sets a new VAT lock date and then checks the numbering of register entries dated between the
 * previous lock and the new one. processArray first checks the date against PARIVA and the fiscal
 * year given by FiscalYearCalculator, then stores it. The caller then calls fetchRow repeatedly.
 * Each call walks the register types REP and SOP in that order, each series of a type and each
 * entry in date order. It throws at the first number that is not one more than the one before, and
 * returns a progress row about once a second; null marks the end. close() releases both queries
 * and the calculator.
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
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XArray;
import lib.util.XDate;

public class VatLockUpdater extends RowTypedSession
{

	private SQLQuery registerQuery ;
	private SQLQuery entryQuery ;
	private XDate lockDate ;
	private XDate lastLock ;
	private XDate entryDate ;
	private Integer lastNumber ;
	private Object registerType ;
	private boolean errorNumbering ;
	private boolean warnNumbering ;
	private FiscalYearCalculator numbering ;

	private final SQLRow row = newRowOf(statusRowType) ;
	private static final SQLRowType statusRowType ;
	
	static {
		statusRowType = new SQLRowType() ;
		statusRowType.add("ESTADO", Types.CHAR) ;
	}

	@Override
	public void processArray(XArray set) throws SQLException
	{
		// Closing first discards queries left over from an earlier run.
		close() ;
		assert set.size() == 1 ;
		lockDate = (XDate) set.get(0) ;
		initLock() ;
		// Reset so that the first fetchRow call starts from the REP register.
		registerType = null ;

		try (PreparedStatement st = prepare("UPDATE PARIVA SET FECHABLOQ=? WHERE CODIGO=1"))
		{
			st.setObject(1, lockDate) ;
			// Exactly one parameter row must be updated.
			if (st.executeUpdate() != 1)
				throw new SQLException() ;
		}
	}
	
	private void initLock() throws SQLException
	{
		if (numbering == null)
			{ (numbering = new FiscalYearCalculator()).attach(this) ; }
		
		// Reads the previous lock date and the two flags that decide which registers are checked.
		try (PreparedStatement st = prepare("SELECT EXCLUSIVE FECHABLOQ,ERRNUMR,AVINUMS FROM PARIVA WHERE CODIGO=1"))
		{
			ResultSet rs = st.executeQuery() ;
			rs.next() ;
			lastLock = (XDate) rs.getDate("FECHABLOQ") ;
			errorNumbering = rs.getBoolean("ERRNUMR") ;
			warnNumbering = rs.getBoolean("AVINUMS") ;
		}

		// A last lock before the end of the previous fiscal year is raised to that end, so
		// checking never reaches back before the fiscal year of the new date. For example, with a
		// lock date in fiscal year Y and no previous lock, checking starts after the last day of
		// Y-1.
		int year = numbering.getFiscalYear(lockDate) ;
		XDate lastDayOfYear = numbering.endOfYear(year-1) ;
		if ( lastLock == null || lastLock.compareTo(lastDayOfYear) < 0 )
			{ lastLock = lastDayOfYear ; }
		
		// The new date must be strictly later; an equal date is rejected.
		if ( lastLock.compareTo(lockDate) >= 0 )
			throw new SQLException("La fecha de bloqueo" + "indicada " + lockDate + " debe ser posterior a la del último bloqueo " + lastLock) ;
		GregorianCalendar g = new GregorianCalendar() ;
		g.setTime(lastLock) ;
		g.add(Calendar.DAY_OF_MONTH,1) ;
		lastLock = new XDate(g) ;	// Entries are checked from the day after the last lock.
	}

	private boolean advanceRegisterType() throws SQLException
	{
		close() ;

		// The type goes null, then REP, then SOP, then ends. REP is checked only when ERRNUMR is
		// set and SOP only when AVINUMS is set; a skipped type returns true without queries, so
		// fetchRow moves straight on.
		if (registerType == null)
		{
			registerType = "REP" ;
			if (!errorNumbering) return true ;
		}
		else
		if (registerType.equals("REP"))
		{
			registerType = "SOP" ;
			if (!warnNumbering) return true ;
		}
		else
		if (registerType.equals("SOP"))
			return false ;

		// Series codes of the register, leaving out those whose TIPOFAC is 'D'.
		registerQuery = createQuery("SELECT CODIGO FROM IVAS" + registerType + " WHERE TIPOFAC<>'D'" + " ORDER BY CODIGO") ;
		registerQuery.run() ;
		entryQuery = createQuery(
			"SELECT ANYO,NUMERO,FECHAREG FROM IVA" + registerType +
			" ORDER BY SERIE,FECHAREG,ANYO,NUMERO INDEX SERIE=?,FECHAREG>?,FECHAREG<?"
		) ;
		// Date bounds are bound once per type; the series parameter is set for each series in
		// advanceEntry.
		entryQuery.set(2,lastLock) ;
		entryQuery.set(3,lockDate) ;
		advanceEntry() ;
		return true ;
	}

	private void advanceEntry() throws SQLException
	{
		if ( registerQuery.hasNext() )
		{
			String series = registerQuery.getString(1) ;
			entryQuery.set(1,series) ;
			entryQuery.run() ;
			// Each series restarts the check with no expected number.
			lastNumber = null ;
			entryDate = lastLock ;
		}
	}

	/**
	 * Always throws, naming the register type in the message, or a plain SQLException when the
	 * type is unknown.
	 */
	private void reportNumberingError(String diagnostics) throws SQLException
	{
		String type ;
		if ("REP".equals(registerType))
			{ type = "repercutido" ; }
		else
		if ("SOP".equals(registerType))
			{ type = "soportado" ; }
		else
			{ throw new SQLException() ; }
		throw new SQLException("Hay un error en la numeración del registro de IVA " + type + ": " + diagnostics) ;
	}

	/**
	 * <p>Checks that the entries of each series are numbered consecutively, returning a progress row about once a second.</p>
	 **/
	@Override
	public SQLRow fetchRow() throws SQLException
	{
		long t0 = System.currentTimeMillis() ;
		while ( true )
		{
			if ( registerQuery != null && registerQuery.hasNext() )
			{
				if ( entryQuery != null && entryQuery.hasNext() )
				{
					Integer number = (Integer) entryQuery.get("NUMERO") ;
					entryDate = entryQuery.getDate("FECHAREG") ;
					// The first entry of a series sets the expected number, which rises by one
					// after each step. So numbers 5, 6, 8 fail at 8, where 7 is expected.
					if (lastNumber == null)
						lastNumber = number ;
					else
					if (!number.equals(lastNumber))
					{
						reportNumberingError("Año: " + entryQuery.get("ANYO") + ", Serie: " + registerQuery.get(1) + ", Nº: " + number) ;
					}
					entryQuery.next() ;
				}
				else
				{
					registerQuery.next() ;
					advanceEntry() ;
				}
				if ( lastNumber != null ) lastNumber++ ;

				// Returns a progress row once more than 1000 ms have passed in this call; the next
				// call resumes where this one stopped.
				if ( System.currentTimeMillis() - t0 > 1000 )
				{
					StringBuilder text = new StringBuilder() ;
					text.append("IVA" + registerType + " : ") ;
					text.append(registerQuery.get(1)) ;
					if (entryDate != null)
						text.append(" : " + entryDate) ;
					row.set(1,text.toString()) ;
					return row ;
				}
				continue ;
			}
			// With no series left, the next register type is opened; false means every type is
			// done.
			if (!advanceRegisterType())
				return null ;
		}
	}

	@Override
	public void close() throws SQLException
	{
		closeQuietly(registerQuery) ;
		registerQuery = null ;
		closeQuietly(entryQuery) ;
		entryQuery = null ;
		closeQuietly(numbering) ;
	}
	
}
