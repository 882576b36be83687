/*
 * Formats java.sql.Date values with a SimpleDateFormat fixed at construction: day-month-year with
 * four or two year digits, or any given pattern with a language-tag locale.
 */
package app.accounting;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import lib.util.XDate;

public class DateFormatter extends ValueFormatter {
	
	private final SimpleDateFormat formatter;
	
	public DateFormatter() {
		this(true);
	}
	
	public DateFormatter(boolean fullFormat) {
		this.formatter = new SimpleDateFormat(fullFormat ? "dd-MM-yyyy" : "dd-MM-yy");
	}

	public DateFormatter(String format, String locale) {
		Locale loc = Locale.forLanguageTag(locale);
		this.formatter = new SimpleDateFormat(format, loc);
	}

	@Override
	public String format(Object value) {
		if (value==null) {
			return "";
		}
		// Any non-null value that is not a java.sql.Date fails here with ClassCastException.
		Date d = (Date) value;
		return formatter.format(d);
	}
	
	@Override
	public String toString() {
		return formatter.format(new XDate());
	}
	

}
