package lib.util;

import java.sql.SQLException;

/** Acción sin argumentos de un formulario (comprobación de campo, recálculo al cambiar un valor). */
@FunctionalInterface
public interface Action {

	/**
	 * SQLException is the only checked exception an action may throw.
	 */
	void run() throws SQLException;
}
