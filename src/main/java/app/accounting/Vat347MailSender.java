/*
 * Records mail runs and sends one HTML summary mail to each subject of a run. On the worker side,
 * processArray picks a path by row size. A four-value row runs TaxModelReport and inserts an
 * IVA347MAIL header, then one IVA347MAILSUJ detail per fetched report row, marked unsent. A
 * one-value row reads the run's year and loads the mail settings from PARIVA, then walks the
 * unsent details, sending each and recording whether it was sent or the error. Prepared statements
 * are created on first use, reused across calls and released by close(); mailId links the header
 * to its details.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.Diagnostics;
import lib.util.MailSettings;
import lib.util.XArray;
import lib.util.XDate;

public class Vat347MailSender extends DatabaseCopier {

	private PreparedStatement mailInsert ;
	private PreparedStatement detailInsert ;
	private PreparedStatement yearQuery ;
	private PreparedStatement pendingQuery ;
	private PreparedStatement markSentUpdate ;

	private TaxModelReport mailBatch ;
	private Integer mailId ;
	private MailSettings sender ;
	private String subject ;
	private String htmlTemplate ;
	private String currencySuffix ;
	private boolean finished ;
	
	/**
	 * Single-column result row: processArray fills CODIGO with mailId and fetchRow hands it out.
	 */
	private final SQLRow row = new SQLRow(codeRowType) ;
	private static final SQLRowType codeRowType ;
	
	static {
		codeRowType = new SQLRowType() ;
		codeRowType.add("CODIGO", Types.INTEGER) ;
	}
	
	@Override
	public SQLRowType rowType(XArray set)
	{
		// A null first element selects the one-column code row type; any other value uses the
		// inherited messageType.
		return set.get(0) == null ? codeRowType : messageType ;
	}

	/**
	 * <p>On the worker side either sends the pending mails of a mail run (one argument) or records a new mail run (year, VAT type, subtype, cash flag).
	 * Otherwise only keeps the code of the recorded mail run to be returned by fetchRow().</p>
	 **/
	@Override
	public void processArray(XArray set) throws SQLException
	{
		assert set.size() == 1 ;
		XArray row = (XArray) set.get(0) ;
		if (isWorker())
		{
			// One value is the code of an existing run to send; otherwise the row must hold
			// exactly year, VAT type, subtype and the detailed flag, in that order.
			if ( row.size() == 1 )
			{	Integer code = (Integer) row.get(0) ;
				sendForYear(code) ;
			}
			else
			{	int i=0 ;
				Integer year = (Integer) row.get(i++) ;
				String vatType = (String) row.get(i++) ;
				String subtype = (String) row.get(i++) ;
				boolean detailed = (boolean) row.get(i++) ;
				assert i == row.size() ;
				sendMails(year, vatType, subtype, detailed) ;
			}
		}
		else
		{
			// Off the worker the payload is null, and the code kept from the last recorded run is
			// published; setting finished makes fetchRow return it from then on.
			assert row == null ;
			this.row.set("CODIGO", mailId) ;
			finished = true ;
		}
	}

	/**
	 * <p>Records a new mail run and one detail row for each subject returned by the tax report.</p>
	 **/
	private void sendMails(Integer year, String vatType, String subtype, boolean detailed) throws SQLException
	{
		// The report is created and attached once, then reused by later runs.
		if (mailBatch == null)
			{ (mailBatch = new TaxModelReport()).attach(this) ; }
		Object params = null ;

		// Only "R" and "S" are accepted: "R" queries type "C" and "S" queries type "S". Any other
		// value stops with an AssertionError before anything is written.
		String types ;
		if ( "R".equals(vatType) )
			{ types = "C" ; }
		else
		if ( "S".equals(vatType) )
			{ types = "S" ; }
		else
			{ throw new AssertionError() ; }
		mailBatch.processArray(ThirdPartyOperations.buildQueryParams(year, subtype, types, detailed)) ;

		// The report is fed twice, first with the parameters for year, subtype, types and detailed
		// flag, then with the empty query; only after that are its rows fetched.
		mailBatch.processArray(ThirdPartyOperations.buildEmptyQuery()) ;
		// The header is inserted before the details so that its result, kept in mailId, can be
		// stored in each detail's CODIGO.
		mailId = insertMail(year, vatType, subtype, detailed) ;
		try {
			// Autocommit is off only while the details are inserted, and finally restores it even
			// when an insert fails.
			setAutoCommitMode(false) ;
			SQLRow row ;
			while ( (row = mailBatch.fetchRow()) != null )
				{ insertDetail(row) ; }
		}
		finally
			{ setAutoCommitMode(true) ; }
	}

	/**
	 * <p>Sends the pending mails of the given mail run and records the outcome of each one.</p>
	 **/
	private void sendForYear(Integer code) throws SQLException
	{
		loadMailSettings() ;
		Integer year = queryYear(code) ;
		ResultSet rs = queryPending(code) ;
		int i=0 ;
		while (rs.next())
		{
			// Progress counts from 1, with one report per pending mail.
			reportCount("Enviando e-mail", ++i) ;
			// A failed send does not stop the loop, because sendMail records the failure and
			// returns.
			sendMail(year, rs) ;
		}
	}

	private Integer insertMail(Integer year, String vatType, String subtype, boolean detailed) throws SQLException
	{
		if (mailInsert == null)
			{ mailInsert = prepareInsert("IVA347MAIL", "FECHA", "ANYO", "TIPOIVA", "EFECTIVO", "FECHADOC", "INDEX", "CODIGO") ; }
		// Binds today's date, year, VAT type, subtype and the detailed flag to the first five
		// columns passed to prepareInsert, in that order.
		int i=1 ;
		mailInsert.setObject(i++, new XDate()) ;
		mailInsert.setObject(i++, year) ;
		mailInsert.setObject(i++, vatType) ;
		mailInsert.setObject(i++, subtype) ;
		mailInsert.setObject(i++, detailed) ;
		// The value returned by executeUpdate becomes the run code used by insertDetail.
		return mailInsert.executeUpdate() ;
	}

	private void insertDetail(SQLRow row) throws SQLException
	{
		if (detailInsert == null)
		{
			detailInsert = prepareInsert(
				"IVA347MAILSUJ",
				"CODIGO",
				"NOMBREF", "DNICIF", "EMAIL",
				"CONSUMO", "CONSUMO1", "CONSUMO2", "CONSUMO3", "CONSUMO4",
				"ALQUILER", "TRANSMISION", "EFECTIVO", "TOTALRECC",
				"ENVIADO",
				"INDEX", "CODIGO", "NUMERO"
			) ;
		}
		int i=1 ;
		// Values are bound in the exact order of the column list above, starting with the run
		// code, so adding a column means changing both lists.
		detailInsert.setObject(i++, mailId) ;

		detailInsert.setObject(i++, row.get("NOMBREF")) ;
		detailInsert.setObject(i++, row.get("DNICIF")) ;
		detailInsert.setObject(i++, row.get("EMAIL")) ;

		detailInsert.setObject(i++, row.get("CONSUMO")) ;
		detailInsert.setObject(i++, row.get("CONSUMO1")) ;
		detailInsert.setObject(i++, row.get("CONSUMO2")) ;
		detailInsert.setObject(i++, row.get("CONSUMO3")) ;
		detailInsert.setObject(i++, row.get("CONSUMO4")) ;

		detailInsert.setObject(i++, row.get("ALQUILER")) ;
		detailInsert.setObject(i++, row.get("TRANSMISION")) ;
		detailInsert.setObject(i++, row.get("EFECTIVO")) ;
		detailInsert.setObject(i++, row.get("TOTALRECC")) ;

		// Every new detail starts as unsent so that queryPending picks it up.
		detailInsert.setObject(i++, false) ;
		
		detailInsert.executeUpdate() ;
	}

	private void loadMailSettings() throws SQLException
	{
		try (Statement stmt = createStatement())
		{
			// Reads the parameter row with code 1 together with currency code 1; the first row is
			// assumed to exist.
			ResultSet rs = stmt.executeQuery( "SELECT MAILFROM,MAILTO,MAILSMTP,MAILPORT,MAILSECUR,MAILTRUST,MAILUSER,MAILPASS,MAIL347SUBJ,MAIL347TEXT,M.SIMBOLO FROM PARIVA,MONEDAS M WHERE CODIGO=1 AND 1=M.CODIGO" ) ;
			rs.next() ;

			sender = new MailSettings(rs.getString("MAILSMTP"), (Integer) rs.getObject("MAILPORT"), rs.getString("MAILUSER"), rs.getBytes("MAILPASS"), rs.getString("MAILSECUR"), rs.getBoolean("MAILTRUST"), rs.getString("MAILFROM")) ;
			// The SMTP connection is opened before the subject and text are checked, so a missing
			// template is reported only after connecting.
			sender.connect() ;
			subject = rs.getString("MAIL347SUBJ") ;
			if (subject == null)
				throw new SQLException("No se ha definido el asunto del mensaje.") ;
			String text = rs.getString("MAIL347TEXT") ;
			if (text == null)
				throw new SQLException("No se ha definido el texto del mensaje.") ;
			// The text must hold the %s mark, which sendMail replaces with the per-subject table
			// through String.format.
			if (!text.contains("%s"))
				throw new SQLException("El texto del mensaje debe contener la marca '%s' donde se insertarán los datos del consumo.") ;
			
			// The text is HTML-escaped before being wrapped, so tags typed into it show literally
			// in the mail.
			htmlTemplate = "<html>" + HtmlEscape.escape(text) + "</html>" ;
			// A symbol such as "€" becomes the suffix " €" after each amount; a null symbol gives
			// an empty suffix.
			currencySuffix = rs.getString("M.SIMBOLO") ;
			if (currencySuffix == null)
				{ currencySuffix = "" ; }
			else
				{ currencySuffix = " " + HtmlEscape.escape(currencySuffix) ; }
		}
	}


	private Integer queryYear(Integer code) throws SQLException
	{
		if (yearQuery == null)
			{ yearQuery = prepare("SELECT ANYO FROM IVA347MAIL WHERE CODIGO=?") ; }
		yearQuery.setObject(1, code) ;
		ResultSet rs = yearQuery.executeQuery() ;
		rs.next() ;
		return (Integer) rs.getObject("ANYO") ;
	}
	
	private ResultSet queryPending(Integer code) throws SQLException
	{
		if (pendingQuery == null)
			{ pendingQuery = prepare("SELECT * FROM IVA347MAILSUJ WHERE NOT ENVIADO ORDER BY CODIGO,NUMERO INDEX CODIGO=?") ; }
		pendingQuery.setObject(1, code) ;
		return pendingQuery.executeQuery() ;
	}

	private void sendMail(Integer year, ResultSet row) throws SQLException
	{
		// The same formatter is used for every amount in this mail.
		DecimalFormatter form = new DecimalFormatter(9,2) ;

		StringBuilder buffer = new StringBuilder() ;
		String spacer = "<tr><td><small><small><small>&nbsp;</small></small></small></td></tr>\n" ;
		buffer.append("<b>") ;
		buffer.append(row.getString("NOMBREF")) ;
		buffer.append("</b>") ;
		buffer.append("<br>") ;
		buffer.append(row.getString("DNICIF")) ;
		buffer.append("<br><br>\n") ;
		buffer.append("<table border=0 cellspacing=0 cellpadding=0>\n") ;
		buffer.append("<tr><td align=center><b>&nbsp; Año ") ;
		buffer.append(year) ;
		buffer.append(" &nbsp;</b></td><td align=right>") ;
		buffer.append("<b>&nbsp; Consumo &nbsp;</b></td></tr>\n") ;
		buffer.append(spacer) ;
		// Quarter rows 1 to 4 read columns CONSUMO1 to CONSUMO4; the total row after them reads
		// CONSUMO.
		for (int i=1 ; i<=4 ; i++)
		{
			buffer.append("<tr><td align=right>Trimestre ") ;
			buffer.append(i) ;
			buffer.append(": &nbsp; </td><td align=right>") ;
			buffer.append(form.format(row.getBigDecimal("CONSUMO" + i))) ;
			buffer.append(currencySuffix) ;
			buffer.append("</td></tr>\n") ;
		}
		buffer.append(spacer) ;
		buffer.append("<tr><td align=right>Total: &nbsp; ") ;
		buffer.append("</td><td align=right><b>") ;
		buffer.append(form.format(row.getBigDecimal("CONSUMO"))) ;
		buffer.append(currencySuffix) ;
		buffer.append("</b></td></tr>\n") ;
		buffer.append(spacer) ;
		buffer.append("<tr><td align=right>Alquiler: &nbsp; ") ;
		buffer.append("</td><td align=right>") ;
		buffer.append(form.format(row.getBigDecimal("ALQUILER"))) ;
		buffer.append(currencySuffix) ;
		buffer.append("</td></tr>\n") ;
		buffer.append("<tr><td align=right>Transmisión: &nbsp; ") ;
		buffer.append("</td><td align=right>") ;
		buffer.append(form.format(row.getBigDecimal("TRANSMISION"))) ;
		buffer.append(currencySuffix) ;
		buffer.append("</td></tr>\n") ;
		buffer.append("<tr><td align=right>Efectivo: &nbsp; ") ;
		buffer.append("</td><td align=right>") ;
		buffer.append(form.format(row.getBigDecimal("EFECTIVO"))) ;
		buffer.append(currencySuffix) ;
		buffer.append("</td></tr>\n") ;
		buffer.append("<tr><td align=right>RECC: &nbsp; ") ;
		buffer.append("</td><td align=right>") ;
		buffer.append(form.format(row.getBigDecimal("TOTALRECC"))) ;
		buffer.append(currencySuffix) ;
		buffer.append("</td></tr>\n</table>\n") ;

		String recipient = row.getString("EMAIL") ;
		// The table replaces the %s mark of the template built by loadMailSettings, which must
		// have run first.
		String text = String.format(htmlTemplate, buffer.toString()) ;
		try {
			setAutoCommitMode(false) ;
			// A missing address is thrown inside the try, so it is recorded as this detail's error
			// like any send failure.
			if (recipient == null)
				throw new SQLException("No se ha definido el e-mail.") ;
			sender.send(recipient, subject, text) ;
			markSent(row, true, null) ;
		}
		catch (Exception e)
		{
			// Any exception, including an SMTP error, becomes a message stored in ERROR with
			// ENVIADO false; the caller then goes on to the next detail.
			String message = Diagnostics.messageOf(e) ;
			markSent(row, false, message) ;
			return ;
		}
		finally
			{ setAutoCommitMode(true) ; }
	}

	private void markSent(ResultSet row, boolean sent, String diagnostics) throws SQLException
	{
		if (markSentUpdate == null)
			{ markSentUpdate = prepare("UPDATE IVA347MAILSUJ SET ENVIADO=?,ERROR=? WHERE CODIGO=? AND NUMERO=?") ; }
		int i=1 ;
		markSentUpdate.setObject(i++, sent) ;
		markSentUpdate.setObject(i++, diagnostics) ;
		markSentUpdate.setObject(i++, row.getObject("CODIGO")) ;
		markSentUpdate.setObject(i++, row.getObject("NUMERO")) ;
		// Zero updated rows means the detail was not found, which is reported as an SQLException.
		if (markSentUpdate.executeUpdate() == 0)
			{ throw new SQLException() ; }
	}

	/**
	 * <p>Returns the row holding the code of the recorded mail run once processArray() has stored it, null before.</p>
	 **/
	@Override
	public SQLRow fetchRow()
	{
		return finished ? row : null ;
	}

	@Override
	public void close() throws SQLException
	{
		// Each statement is closed and cleared so that a later call prepares it again.
		closeQuietly(mailInsert) ; mailInsert = null ;
		closeQuietly(yearQuery) ; yearQuery = null ;
		closeQuietly(detailInsert) ; detailInsert = null ;
		closeQuietly(pendingQuery) ; pendingQuery = null ;
		closeQuietly(markSentUpdate) ; markSentUpdate = null ;
		closeQuietly(mailBatch) ;
	}

}
