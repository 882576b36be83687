/*
 * Spells a non-negative int as upper-case Spanish words. toWords splits the decimal digits into
 * groups of three from the right, spells each group with appendHundreds or appendBelowHundred, and
 * appends the thousands or millions word its position calls for. pick maps a 1-based index to a
 * name, with zero giving nothing.
 */
package app.accounting;

public class NumberToWords {
	
	private static final String[] unitNames = {
			"UN", "DOS", "TRES", "CUATRO", "CINCO", "SEIS", "SIETE", "OCHO", "NUEVE", "DIEZ", 
			"ONCE", "DOCE", "TRECE", "CATORCE", "QUINCE", "DIECISÉIS", "DIECISIETE", "DIECIOCHO", "DIECINUEVE",
			"VEINTE", "VEINTIÚN", "VEINTIDÓS", "VEINTITRÉS", "VEINTICUATRO", "VEINTICINCO",
			"VEINTISÉIS", "VEINTISIETE", "VEINTIOCHO", "VEINTINUEVE"
	};
	private static final String[] tensNames = { "DIEZ", "VEINTE", "TREINTA", "CUARENTA", "CINCUENTA", "SESENTA", "SETENTA", "OCHENTA", "NOVENTA", "CIEN"
	};
	
	private static final String[] hundredNames = { "CIENTO", "DOSCIENTOS", "TRESCIENTOS", "CUATROCIENTOS", "QUINIENTOS", "SEISCIENTOS", "SETECIENTOS", "OCHOCIENTOS", "NOVECIENTOS"
	};
	
	public static String toWords(int number) {
		if (number == 0) {
			return "CERO";
		}
		assert number>0;
		StringBuilder sb = new StringBuilder();
		int magnitude = 0;
		String d = Integer.toString(number);
		int lastPos = d.length();
		// start counts digits not yet read. The first group takes one to three digits, and
		// magnitude numbers the group from the right: 1 for units, 2 for thousands, 3 for
		// millions, 4 for thousands of millions. For example, 1234567 reads 1 (magnitude 3), 234
		// (2) and 567 (1), giving "UN MILLÓN DOSCIENTOS TREINTA Y CUATRO MIL QUINIENTOS SESENTA Y
		// SIETE".
		for (int start=lastPos; start>=1; ) {
			magnitude = start / 3;
			int count = start % 3;
			if (count == 0) {
				count = 3;
			} else {
				magnitude++;
			}
			int num = Integer.parseInt(d.substring(lastPos-start, lastPos-start+count));
			if (start<lastPos && num>0) {
				sb.append(' ');
			}
			if (num > 100) {
				appendHundreds(sb, num);
			} else if (num==1 && magnitude>1) {
				if (magnitude==2 || magnitude==4) {
					sb.append("MIL");
				} else if (magnitude==3) {
					if (lastPos>7) {
						sb.append("UN MILLONES");
					} else {
						sb.append("UN MILLÓN");
					}
				}
			} else {
				appendBelowHundred(sb, num);
			} 
			if (num != 1) {
				if (magnitude==2 && num>1 || magnitude==4) {
					sb.append(" MIL");
				} else if (magnitude==3) {
					sb.append(" MILLONES");
				}
			}
			start = start - count;
		}
		return sb.toString();
	}
	
	private static void appendHundreds(StringBuilder sb, int num) {
		sb.append(pick(hundredNames, num/100));
		num %= 100;
		if (num>0) {
			sb.append(' ');
			appendBelowHundred(sb, num);
		}
	}
		
	private static void appendBelowHundred(StringBuilder sb, int num) {
		// Up to 29 each value has its own name; above that the tens word is used, and 100 maps to
		// the tenth tens entry, "CIEN", with no unit.
		if (num>unitNames.length) {
			sb.append(pick(tensNames, num/10));
			num %= 10;
			if (num>0) {
				sb.append(" Y ");
			}
		}
		sb.append(pick(unitNames, num));
	}
	
	private static String pick(String[] list, int idx) {
		return idx<=0 ? "" : list[idx-1];
	}
	
	
}
