/*
 * Renders Integer values as decimal text, empty for null and, unless showZero, for zero;
 * fitToWidth with align 0 returns that text unchanged whatever the width.
 */
package app.accounting;

public class IntegerFormatter extends ValueFormatter {
	
	private int width;
	private boolean showZero;
	
	public IntegerFormatter(int width) {
		this(width, true);
	}
	
	public IntegerFormatter(int width, boolean showZero) {
		this.width = width;
		this.showZero = showZero;
	}
	
	@Override
	public String format(Object value) {
		Integer d = (Integer) value;
		return fitToWidth(d==null || d==0 && !showZero ? "" : ((Integer)value).toString(), width, 0);
	}
	
	@Override
	public String toString() {
		// Yields width fours, e.g. "4444" for width 4.
		StringBuilder sb = new StringBuilder(width);
		for (int i=0; i<width; i++) {
			sb.append('4');
		}
		return sb.toString();
	}
	

}
