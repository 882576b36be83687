package lib.util;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * Claves de esquemas de filas: nombres de columna separados por comas.
 */
public final class KeyUtil {

	private KeyUtil() {}

	public static String keyOf(List names) {
		// Every element must be a CharSequence. Any other element throws ClassCastException.
		return String.join(",", names);
	}

	/** Columnas de names que no están en columns, en el orden de names. */
	public static String keyOf(List names, String[] columns) {
		List given = Arrays.asList(columns);
		StringJoiner key = new StringJoiner(",");
		// Returns an empty string when every name is in columns. A name that is not a String
		// throws ClassCastException.
		for (Object name : names)
			if (!given.contains(name))
				key.add((String) name);
		return key.toString();
	}
}
