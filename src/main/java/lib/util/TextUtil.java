package lib.util;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collection;

/**
 * Utilidades de texto: listas separadas por comas, normalización y formato de valores.
 */
public final class TextUtil {
	private TextUtil() {
	}

	/** Separa una lista "A, B,C" en sus elementos sin espacios; null o vacío da una matriz vacía. */
	public static String[] split(String text) {
		if (text == null || text.trim().isEmpty()) return new String[0];
		// Limit -1 keeps empty items, trailing ones too: "A,,B," gives "A", "", "B", "".
		String[] items = text.split(",", -1);
		for (int i = 0; i < items.length; i++) items[i] = items[i].trim();
		return items;
	}

	public static String[] splitList(String text) {
		return split(text);
	}

	/** Une los elementos (matriz o colección) separados por comas. */
	public static String join(Object items) {
		// Anything other than an array or a collection throws ClassCastException; null throws
		// NullPointerException.
		Collection<?> list = items instanceof Object[] ? Arrays.asList((Object[]) items) : (Collection<?>) items;
		StringBuilder sb = new StringBuilder();
		for (Object item : list) {
			// The test is on the text built so far, so leading empty items add no comma: "", "B"
			// gives "B".
			if (sb.length() > 0) sb.append(',');
			// Null items are written as "null".
			sb.append(item);
		}
		return sb.toString();
	}

	public static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	/** El valor como texto; los importes sin notación exponencial. */
	public static String format(Object value) {
		// toPlainString writes 1E+3 as "1000".
		if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
		// Null gives the text "null".
		return String.valueOf(value);
	}

	public static String encode(Object value) {
		return format(value);
	}

	/** Quita los espacios de los extremos y deja uno solo entre palabras. */
	public static String normalize(String text) {
		// Tabs and line breaks also count as spaces; null throws NullPointerException.
		return text.trim().replaceAll("\\s+", " ");
	}

	/** Quita acentos y diacríticos (á -> a, ñ -> n). */
	public static String simplify(String text) {
		// NFD splits á into a and a combining accent, which \p{M} removes; letters with no
		// decomposition, such as ø, stay.
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
	}

	/** Como {@link String#trim()}, también con espacios duros (U+00A0). */
	public static String trim(String text) {
		return text.replace('\u00A0', ' ').trim();
	}

	/** El valor seguido del sufijo, p. ej. "15%"; un valor nulo da null. */
	public static String withSuffix(Object value, String suffix) {
		return value == null ? null : format(value) + suffix;
	}

	/** Compara textos tomando null y vacío como iguales. */
	public static boolean equalsNullSafe(String a, String b) {
		// Only null and "" are taken as equal; " " is not.
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

}
