/*
 * Formats a value by keeping only the characters Character.isLetterOrDigit accepts, so "AB-12 3"
 * becomes "AB123"; null gives an empty string.
 */
package app.accounting;

public class AlphanumericFormatter extends ValueFormatter {
	
	private int width;
	
	public AlphanumericFormatter(int width) {
		this.width = width;
	}
	
	@Override
	public String format(Object value) {
		if (value==null) {
			return "";
		}
		String d = value.toString();
		StringBuilder sb = new StringBuilder();
		int len = d.length();
		for (int i=0; i<len; i++) {
			char c = d.charAt(i);
			if(Character.isLetterOrDigit(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Returns width zeros; width plays no part in format.
		StringBuilder sb = new StringBuilder(width);
		for (int i=0; i<width; i++) {
			sb.append('0');
		}
		return sb.toString();
	}
	

}
