/*
 * Base for value formatters: subclasses implement format, and fitToWidth pads or shortens text to
 * a width.
 */
package app.accounting;

public abstract class ValueFormatter {
	
	// align: 0 leaves the text as is, 1 pads on the right, 2 pads on the left
	public static String fitToWidth(String s, int width, int align) {
		if (s==null) {
			s="";
		}
		final int len = s.length();
		if (len==width || align==0) {
			return s;
		} else if (len<width) {
			assert width<=1000;
			StringBuilder sb = new StringBuilder(width-len);
			for (int i=len; i<width; i++) {
				sb.append(' ');
			}
			if (align==1) {
				return s+sb.toString();
			} else if (align==2) {
				return sb.toString()+s;
			} 
		} else if (len>width) {
			// Text that is too long is cut and marked: width 4 turns "ABCDEF" into "AB..", width 2
			// gives "A.", and width 1 keeps one character.
			if (width<=2) {
				return width==2 ? s.substring(0, width-1)+'.' : s.substring(0, width);
			} else {
				return s.substring(0, width-2)+"..";
			}
		} 
		throw new AssertionError();
	}

	public abstract String format(Object value);

}
