/*
 * Formats java.sql.Time values as 24-hour hours and minutes, empty for null; toString gives
 * "00:00", the same five-character shape.
 */
package app.accounting;

import java.sql.Time;
import java.text.SimpleDateFormat;

public class TimeFormatter extends ValueFormatter {
	
	private final SimpleDateFormat formatter;
	
	public TimeFormatter() {
		formatter = new SimpleDateFormat("HH:mm");
	}
	
	@Override
	public String format(Object value) {
		if (value==null) {
			return "";
		}
		Time t = (Time) value;
		return formatter.format(t);
	}
	
	@Override
	public String toString() {
		return "00:00";
	}
	

}
