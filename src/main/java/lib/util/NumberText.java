package lib.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

/**
 * Valores como texto para mensajes y resúmenes: importes con separadores españoles
 * ("1.234,56"), fechas dd-mm-aaaa.
 */
public final class NumberText {
	private NumberText() {
	}

	/** Importe con dos decimales, p. ej. -1234.5 da "-1.234,50". */
	public static String format(BigDecimal amount) {
		// The symbols are set explicitly so the output does not depend on the default locale; a
		// new format per call is used because DecimalFormat is not thread-safe.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator('.');
		symbols.setMinusSign('-');
		DecimalFormat format = new DecimalFormat("#,##0.00", symbols);
		// BigDecimal rounds exactly, so 2.005 gives "2,01".
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(amount);
	}

	/** Importes y fechas con su formato; null da ""; el resto con toString. */
	public static String format(Object value) {
		if (value == null) return "";
		if (value instanceof BigDecimal) return format((BigDecimal) value);
		// XTime is also a Date; without this check a time would print as its 01-01-1970 date
		// instead of hh:mm:ss.
		if (value instanceof Date && !(value instanceof XTime)) return XDate.get(value).getDMY();
		return value.toString();
	}
}
