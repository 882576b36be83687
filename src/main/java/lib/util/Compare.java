package lib.util;

import app.accounting.Key;

/**
 * Comparación de claves de índice.
 */
public final class Compare {
	private Compare() {
	}

	/** Si la entrada actual del índice (null al final) empieza por los valores de la clave fija. */
	public static boolean matches(Key fixed, Key current) {
		// A null entry means the index is exhausted, and it never matches.
		return current != null && current.hasPrefix(fixed);
	}
}
