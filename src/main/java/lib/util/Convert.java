package lib.util;

/**
 * Normalización de valores de formularios.
 */
public final class Convert {
	private Convert() {
	}

	/** Un texto en blanco pasa a null y se quitan los espacios de los extremos. */
	public static Object normalize(Object value) {
		if (!(value instanceof String)) return value;
		String text = ((String) value).trim();
		// "  " becomes null and " a " becomes "a". Values that are not text pass unchanged.
		return text.isEmpty() ? null : text;
	}

	/** Lista de nombres separada por comas, como matriz. */
	public static String[] normalize(String names) {
		return TextUtil.split(names);
	}
}
