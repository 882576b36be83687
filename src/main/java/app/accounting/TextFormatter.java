/*
 * Formats any value by its toString through fitToWidth with a width and alignment, and reports a
 * filler string as its own toString. The width comes from a given filler's length, is unbounded
 * with an empty filler, or is given directly with a filler of that many fours.
 */
package app.accounting;

public class TextFormatter extends ValueFormatter {
	
	private int width;
	private String filler;
	private int align;
	
	public TextFormatter(String filler) {
		width = filler.length();
		this.filler = filler;
		this.align = 0;
	}
	
	public TextFormatter() {
		this.width = Integer.MAX_VALUE;
		this.filler = "";
		this.align = 0;
	}
	
	public TextFormatter(int width) {
		this(width, 0);
	}
	
	public TextFormatter(int width, int align) {
		this(width, '4', align);
	}
	
	private TextFormatter(int width, char fillChar, int align) {
		this.align = align;
		this.width = width;
		StringBuilder sb = new StringBuilder(width);
		for (int i=0; i<width; i++) {
			sb.append(fillChar);
		}
		filler = sb.toString();
	}

	@Override
	public String format(Object value) {
		String d;
		if (value==null) {
			d = "";
		} else {
			d = value.toString();
		}
		return fitToWidth(d, width, align);
	}
	
	@Override
	public String toString() {
		return filler;
	}
	

}
