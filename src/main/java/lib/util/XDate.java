package lib.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Fecha sin hora (medianoche local).
 */
public class XDate extends java.sql.Date {
	private static final long serialVersionUID = 1L;

	public XDate() {
		this(new GregorianCalendar());
	}

	public XDate(Calendar calendar) {
		// Calendar counts months from 0, this class from 1.
		this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
	}

	public XDate(Date date) {
		this(calendarOf(date));
	}

	/** Fecha en la forma aaaammdd, p. ej. 20240131. */
	public XDate(int ymd) {
		// Example: 20240131 gives year 2024, month 1, day 31.
		this(ymd / 10000, ymd / 100 % 100, ymd % 100);
	}

	/** Mes de 1 a 12; el calendario es permisivo (31-02 pasa a marzo). */
	public XDate(int year, int month, int day) {
		// Lenient and in the default time zone: 31-02-2024 becomes 2 March 2024.
		super(new GregorianCalendar(year, month - 1, day).getTimeInMillis());
	}

	public XDate(String text) {
		this(ymdOf(text));
	}

	private static Calendar calendarOf(Date date) {
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		return c;
	}

	/** Lee dd-mm-aaaa, dd/mm/aa, aaaa-mm-dd o aaaammdd; una fecha que no existe da NumberFormatException. */
	private static int ymdOf(String text) {
		String[] parts = text.trim().split("[^0-9]+");
		int y, m, d;
		// Eight digits alone are read as aaaammdd.
		if (parts.length == 1 && parts[0].length() == 8) {
			int ymd = Integer.parseInt(parts[0]);
			y = ymd / 10000;
			m = ymd / 100 % 100;
			d = ymd % 100;
		} else if (parts.length == 3) {
			// A four-digit first part means year first; otherwise the day comes first.
			boolean ymdOrder = parts[0].length() == 4;
			y = Integer.parseInt(parts[ymdOrder ? 0 : 2]);
			m = Integer.parseInt(parts[1]);
			d = Integer.parseInt(parts[ymdOrder ? 2 : 0]);
			// Two-digit years fall in the 2000s: "5/3/24" is 5 March 2024.
			if (y < 100) y += 2000;
		} else {
			throw new NumberFormatException("Fecha errónea: " + text);
		}
		GregorianCalendar c = new GregorianCalendar();
		// Strict here, unlike the int constructor, so a day that does not exist is rejected.
		c.setLenient(false);
		c.clear();
		c.set(y, m - 1, d);
		try {
			// The strict calendar checks the fields only when the time is computed.
			c.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			throw new NumberFormatException("Fecha errónea: " + text);
		}
		// The date has already been checked, so the lenient int constructor keeps it as is.
		return y * 10000 + m * 100 + d;
	}

	private GregorianCalendar calendar() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(this);
		return c;
	}

	public int getAnyo() {
		return calendar().get(Calendar.YEAR);
	}

	/** Mes de 1 a 12. */
	public int getMes() {
		return calendar().get(Calendar.MONTH) + 1;
	}

	public int getDia() {
		return calendar().get(Calendar.DAY_OF_MONTH);
	}

	/** La fecha en la forma aaaammdd. */
	public int getInt() {
		return getAnyo() * 10000 + getMes() * 100 + getDia();
	}

	/** dd-mm-aaaa, como se muestran las fechas en el programa. */
	public String getDMY() {
		return String.format("%02d-%02d-%04d", getDia(), getMes(), getAnyo());
	}

	/** aaaa-mm-dd */
	public String getYMD() {
		return String.format("%04d-%02d-%02d", getAnyo(), getMes(), getDia());
	}

	/** dd-mm-aaaa, la forma que leen el constructor y {@link #get(Object)}. */
	@Override
	public String toString() {
		return getDMY();
	}

	/** Texto formal, p. ej. "5 de marzo de 2024". */
	public String getTextoFormal() {
		return getDia() + " de " + MESES[getMes() - 1].toLowerCase() + " de " + getAnyo();
	}

	private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
			"Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

	/** Nombre del mes, de 0 (enero) a 11 (diciembre). */
	public static String getMes(int month) {
		// Counts from 0, unlike getMes(), which gives 1 to 12; out of range throws
		// ArrayIndexOutOfBoundsException.
		return MESES[month];
	}

	/** Convierte un valor (XDate, Date, Calendar, texto o número aaaammdd) en fecha; null da null. */
	public static XDate get(Object value) {
		// An XDate is returned as is, not copied.
		if (value == null || value instanceof XDate) return (XDate) value;
		if (value instanceof Date) return new XDate((Date) value);
		if (value instanceof Calendar) return new XDate((Calendar) value);
		// Numbers are read as aaaammdd.
		if (value instanceof Number) return new XDate(((Number) value).intValue());
		String text = value.toString().trim();
		return text.isEmpty() ? null : new XDate(text);
	}

	/** Días transcurridos de from a to (negativo si to es anterior). */
	public static int getElapsedDays(Date from, Date to) {
		// Rounding absorbs days of 23 or 25 hours at daylight-saving changes.
		return (int) Math.round((to.getTime() - from.getTime()) / 86400000.0);
	}

	public static XDate getFechaMenosUnDia(XDate date) {
		GregorianCalendar c = date.calendar();
		c.add(Calendar.DAY_OF_MONTH, -1);
		return new XDate(c);
	}

	/** La misma fecha un año antes (29 de febrero pasa a 28). */
	public static XDate getAnyoAnterior(XDate date) {
		GregorianCalendar c = date.calendar();
		c.add(Calendar.YEAR, -1);
		return new XDate(c);
	}

	/**
	 * Fixed when the class loads; it does not move past midnight.
	 */
	public static final XDate CURRENT = new XDate();
	public static final XDate MAX_VALUE = new XDate(99991231);
}
