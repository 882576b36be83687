package client.jdbc;

import java.sql.SQLException;

/**
 * Fila cuyos valores se leen por nombre de columna.
 */
public interface NamedRow {

	/**
	 * Value of the named column in the current row; lookup failures are reported as SQLException.
	 */
	Object getObject(String column) throws SQLException;
}
