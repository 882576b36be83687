package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ThrowingRunnable;
import lib.util.ValueHolder;

/**
 * Callbacks a record editor offers for getting the current row, showing messages and running
 * database work with error handling.
 */
public interface RecordHandler
{
	DataRow getRecord();
	
	void showMessage(String title, DataRow row, String pattern);
	
	void showOptionMessage(String title, DataRow row, String pattern, String button);
	
	void showWarning(String title, DataRow row, String pattern);
	
	void handleResult(ThrowingRunnable method);
	
	void handleTransfer(ValueHolder src, ThrowingRunnable method);
	
	/** Comprobación de un campo: corre al validarlo y al aceptar la ficha. */
	default void addValidator(ValueHolder field, ThrowingRunnable check)
	{
		handleTransfer(field, check);
	}
	
	/** Comprobación de la ficha entera al aceptarla. */
	default void addValidator(ThrowingRunnable check)
	{
		handleResult(check);
	}
	
	/**
	 * Resets the record: clears the values, or loads the record of the current key; the checked
	 * exceptions cover I/O, socket and SQL failures.
	 */
	void resetRecord()
		throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException;
	
	/**
	 * Unlike resetRecord, this may throw RequiredFieldException and does not declare SQLException.
	 */
	void refreshLookups()
		throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException;
	
	/**
	 * Runs method against the connection and may throw RequiredFieldException and the same I/O and
	 * socket exceptions as refreshLookups.
	 */
	void executeQuery(ThrowingRunnable method)
		throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException;
	
	void handleError(Throwable th);
}
