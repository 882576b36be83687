package app.accounting;

import java.sql.SQLException;

import client.jdbc.SQLRow;
import lib.util.XArray;

/**
 * Procedimiento que recibe sus argumentos en una lista y devuelve filas.
 */
interface AccountEntity extends AutoCloseable {

	/**
	 * All arguments go in as one list. The rows are then read with fetchRow.
	 */
	void processArray(XArray arguments) throws SQLException;

	SQLRow fetchRow() throws SQLException;

	@Override
	void close() throws SQLException;
}
