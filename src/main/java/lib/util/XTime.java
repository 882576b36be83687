package lib.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Hora del día (hh:mm:ss) sin fecha.
 */
public class XTime extends java.sql.Time {
	private static final long serialVersionUID = 1L;

	public XTime() {
		this(new GregorianCalendar());
	}

	public XTime(Calendar calendar) {
		this(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	public XTime(Date date) {
		this(calendarOf(date));
	}

	/** Hora en la forma hhmmss, p. ej. 93015. */
	public XTime(int hms) {
		// Example: 93015 gives 9:30:15.
		this(hms / 10000, hms / 100 % 100, hms % 100);
	}

	private XTime(int hour, int minute, int second) {
		// The date part is 1 January 1970, local time. super must come first, and the calendar is
		// lenient, so the range is checked after it.
		super(new GregorianCalendar(1970, 0, 1, hour, minute, second).getTimeInMillis());
		if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59) {
			throw new NumberFormatException("Hora errónea: " + hour + ":" + minute + ":" + second);
		}
	}

	public XTime(String text) {
		this(hmsOf(text));
	}

	private static Calendar calendarOf(Date date) {
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		return c;
	}

	private static int hmsOf(String text) {
		String[] parts = text.trim().split("[^0-9]+");
		// Two or three numeric parts; "9:30" gives 93000, with seconds at 0.
		if (parts.length < 2 || parts.length > 3) {
			throw new NumberFormatException("Hora errónea: " + text);
		}
		int s = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
		return Integer.parseInt(parts[0]) * 10000 + Integer.parseInt(parts[1]) * 100 + s;
	}

	private Calendar calendar() {
		return calendarOf(this);
	}

	private int getHora() {
		// Read in the default time zone, the same one used to build the value.
		return calendar().get(Calendar.HOUR_OF_DAY);
	}

	private int getMinuto() {
		return calendar().get(Calendar.MINUTE);
	}

	private int getSegundo() {
		return calendar().get(Calendar.SECOND);
	}

	/** La hora en la forma hhmmss. */
	public int getInt() {
		return getHora() * 10000 + getMinuto() * 100 + getSegundo();
	}

	/** hhmmss con seis cifras. */
	public String getIntString() {
		// Padded to six digits: 93015 gives "093015".
		return String.format("%06d", getInt());
	}

	/** hh:mm */
	public String getHM() {
		return String.format("%02d:%02d", getHora(), getMinuto());
	}

	/** hh:mm:ss, la forma que lee el constructor. */
	@Override
	public String toString() {
		return String.format("%02d:%02d:%02d", getHora(), getMinuto(), getSegundo());
	}

	/** Convierte un valor (XTime, Date o texto) en hora; null da null. */
	public static XTime get(Object value) {
		if (value == null || value instanceof XTime) return (XTime) value;
		if (value instanceof Date) return new XTime((Date) value);
		// Numbers are read as hhmmss.
		if (value instanceof Number) return new XTime(((Number) value).intValue());
		String text = value.toString().trim();
		return text.isEmpty() ? null : new XTime(text);
	}
}
