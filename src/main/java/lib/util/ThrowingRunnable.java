package lib.util;
import java.sql.SQLException;

import app.accounting.RequiredFieldException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

/**
 * A {@link Runnable}-like action that may throw checked exceptions.
 *
 * <p>Used as the callback type for {@link Diagnostics#runSafely} and
 * {@link Diagnostics#runSafelyTo}, which propagate the checked exceptions
 * thrown by the action.</p>
 *
 * @see Diagnostics
 */
public interface ThrowingRunnable {
	/**
	 * Callers that pass this to Diagnostics.runSafelyTo must be ready to handle exactly these
	 * checked exceptions, which are rethrown unchanged.
	 */
	void run() throws SQLException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException;
}
