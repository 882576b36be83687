package lib.util;

/**
 * Filtra el texto que entra en un campo: quita los caracteres de control, el tabulador pasa a
 * espacio y los saltos de línea se mantienen sólo si se piden.
 */
public final class TextFilter {
	private TextFilter() {
	}

	public static String filter(String text, boolean keepLineBreaks) {
		if (text == null) return null;
		StringBuilder sb = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Characters below space and DEL are dropped; '\n' is kept only when keepLineBreaks is
			// set.
			boolean keep = c >= ' ' && c != '\u007F' || c == '\n' && keepLineBreaks;
			// No builder until the first change, so text that needs no filtering returns the same
			// instance.
			if (keep && sb == null) continue;
			if (sb == null) sb = new StringBuilder(text.substring(0, i));
			if (keep) sb.append(c);
			else if (c == '\t' || c == '\n') sb.append(' ');
		}
		return sb == null ? text : sb.toString();
	}
}
