/*
 * Renders BigDecimal values as grouped decimal text bounded by a length computed from the digit
 * counts. Decimals are rounded half-up to a fixed count, or, with a count of -1, kept as given but
 * padded to at least two digits and stripped of extra trailing zeros. Separators default to comma
 * for decimals and dot for groups. When the text exceeds the bound, group separators are dropped
 * first and then decimals.
 */
package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalFormatter extends ValueFormatter {
	
	private int integerDigits;
	private int decimals;
	private int maxDecimals;
	private boolean keepZeroDecimals = true;
	private boolean showZero;
	private char decimalSeparator = ',';
	private char groupSeparator = '.';
	
	public DecimalFormatter(int integerDigits) {
		this(integerDigits, -1, true);
	}
	
	public DecimalFormatter(int integerDigits, int decimals) {
		this(integerDigits, decimals, true);
	}
	
	/**
	 * integerDigits counts the whole number including decimals, so (5, 2) leaves 3 integer digits;
	 * fewer than 1 is rejected.
	 */
	public DecimalFormatter(int integerDigits, int decimals, boolean showZero) {
		assert decimals >= -1;
		this.showZero = showZero;
		this.integerDigits = integerDigits;
		maxDecimals = decimals;
		this.decimals = decimals;
		if (decimals>0) {
			this.integerDigits-=decimals;
		}
		if (this.integerDigits<1) {
			throw new IllegalArgumentException();
		}
	}
	
	public void setCommaDecimal(boolean comma) {
		this.decimalSeparator = comma ? ',' : '.';
		this.groupSeparator = comma ? '.' : ',';
	}
	
	/**
	 * Integer digits, plus the separator and decimals (three for -1), plus one group separator per
	 * full group of three minus one when the count divides evenly: 3 digits and 2 decimals give
	 * 3+3+1-1 = 6, the length of "123,45".
	 */
	private int maxLength() {
		int n = integerDigits;
		if (decimals>0) {
			n+=decimals+1;
		} else if (decimals==-1) {
			n+=3;
		}
		n+=integerDigits/3;
		if (integerDigits%3==0) {
			n--;
		}
		return n;
	}
	
	@Override
	public String format(Object value) {
		BigDecimal d = (BigDecimal) value;
		if (d==null || !showZero && d.signum()==0) {
			return "";
		}
		if (decimals != -1) {
			d = d.setScale(decimals, RoundingMode.HALF_UP);
		}
		String vStr = d.toString();
		int decPos = vStr.indexOf('.');
		String left, right = null;
		if (decPos==-1) { 
			left = vStr;
			right = decimals==-1 ? "00" : null;
		} else {
			left = vStr.substring(0,decPos);
			right = vStr.substring(decPos+1);
			if (decimals!=-1 && right.length()!=decimals) {
				throw new AssertionError();
			}
		}
		// With -1, "12.5" gives "50", "12" gives "00" and "1.2340" gives "234".
		if (decimals==-1) {
			int i = right.length();
			while (i>0 && right.charAt(i-1)=='0') {
				i--;
			}
			if (i==1 && right.length()<2) {
				right+="0";
			}
			right =  i==0 ? "00" : right.substring(0, Math.max(2, i));
		}
		StringBuilder sb = new StringBuilder();
		int size = left.length();
		// Walks the integer part from its last digit, inserting a group separator before every
		// third digit but never after a leading minus: "-123456" becomes "-123.456".
		for (int i=0; i<size; i++) {
			char c = left.charAt(size - i - 1);
			if (i>0 && i%3==0 && c!='-') {
				sb.insert(0, groupSeparator);
			}
			sb.insert(0, c);
		}
		if (right!=null) {
			if (maxDecimals>=0) {
				while (right.length()>maxDecimals && right.endsWith("0")) {
					right = right.substring(0, right.length()-1);
				}
			}
			if (!keepZeroDecimals) {
				boolean allZero = true;
				for (int i=0; allZero && i<right.length(); i++) {
					allZero=right.charAt(i)=='0';
				}
				if (allZero) {
					right="";
				}
			}
			if (right.length()>0) {
				sb.append(decimalSeparator);
				sb.append(right);
			}
		}
		int maxLength = maxLength();
		if (sb.length()>maxLength) {
			// Intentar quitar los puntos
			for (int i=sb.length()-1; i>=0; i--) {
				if (sb.charAt(i)==groupSeparator) {
					sb.deleteCharAt(i);
				}
			}
			if (sb.length()>maxLength) {
				int dec = sb.toString().indexOf(decimalSeparator);
				if (dec!=-1) {
					sb.delete(Math.max(dec, maxLength), sb.length());
				} 
			} 
		}
		return fitToWidth(sb.toString(), maxLength, 0);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(maxLength());
		for (int i=0; i<integerDigits; i++) {
			sb.append('4');
		}
		if (decimals>0) {
			sb.append('.');
			for (int i=0; i<decimals; i++) {
				sb.append('4');
			}
		} else if (decimals==-1) {
			sb.append(".44");
		}
		return format(new BigDecimal(sb.toString()));
	}
	

}
