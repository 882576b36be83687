package lib.util;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * Mapa de valores por nombre con lectura tipada.
 */
@SuppressWarnings("rawtypes")
public class XMap extends LinkedHashMap {
	private static final long serialVersionUID = 1L;

	public XMap() {
	}

	public XMap(int capacity) {
		// Sized so capacity entries fit under the 0.75 load factor without rehashing: 12 gives 17.
		super(Math.max(16, capacity * 4 / 3 + 1));
	}

	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public Integer getInteger(String key) {
		Object v = get(key);
		// Other numbers are truncated by intValue; text is trimmed and parsed, and non-numeric
		// text throws NumberFormatException.
		return v == null || v instanceof Integer ? (Integer) v : Integer.valueOf(v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim()));
	}

	public BigDecimal getBigDecimal(String key) {
		Object v = get(key);
		return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
	}

	/** Un valor ausente o nulo cuenta como falso. */
	public boolean getBoolean(String key) {
		Object v = get(key);
		// Text is true only when it reads "true", in any case.
		return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
	}

	public XDate getDate(String key) {
		return XDate.get(get(key));
	}

	public XTime getTime(String key) {
		return XTime.get(get(key));
	}

	public XArray getArray(String key) {
		// A value that is not an XArray throws ClassCastException.
		return (XArray) get(key);
	}
}
