package app.accounting;

import java.sql.SQLException;

import lib.util.ThrowingRunnable;
import lib.util.ValueHolder;

/**
 * Comprueba que la cuenta de un campo sea de movimiento, es decir, que su código tenga la
 * longitud del nivel de movimiento. Un campo vacío no se comprueba.
 */
class AccountLevelCheck implements ThrowingRunnable {

	private final ValueHolder field;
	private final int level;
	private final String name;

	AccountLevelCheck(ValueHolder field, int level, String name) {
		this.field = field;
		this.level = level;
		this.name = name;
	}

	@Override
	public void run() throws SQLException {
		Object code = field.getObject();
		// The length is taken after trimming. A blank but non-null value trims to length 0 and is
		// rejected like a short code.
		if (code != null && code.toString().trim().length() != level)
			throw new SQLException("La cuenta de " + name + " debe ser de movimiento (" + level + " dígitos).");
	}
}
