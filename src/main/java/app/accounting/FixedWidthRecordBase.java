package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Funciones comunes a los generadores de registros de declaración
 * de ancho fijo.
 */
public abstract class FixedWidthRecordBase extends RowTypedSession {
	/** Nombre del representante. */
	protected String representative;
	/** Teléfono del representante. */
	protected Integer phoneNumber;
	/**
	 * Buffer de trabajo para generar el registro.
	 */
	protected StringBuilder buffer = new StringBuilder(500);
	/**
	 * Dato de retorno.
	 */
	protected SQLRow output = newRowOf(outputType);
	/**
	 * Tipo del dato de salida: marca de total, línea generada y signo.
	 */
	protected static final SQLRowType outputType = new SQLRowType();
	static {
		outputType.add("TOTAL", Types.BIT);
		outputType.add("LINEA", Types.CHAR);
		outputType.add("SIGNO", Types.INTEGER);
	}

	protected void clearBuffer() {
		buffer.setLength(0);
	}

	// Guardar el teléfono y el nombre de contacto.
	protected void saveContact() throws SQLException {
		try (PreparedStatement sta = prepare("UPDATE PARIVA" +
			" SET REPRESENTANTE=?,REPTELEFONO=?" +
			" WHERE CODIGO=1")) {
			sta.setObject(1, representative);
			sta.setObject(2, phoneNumber);
			// There must be a PARIVA row with CODIGO=1; if no row is updated, the run fails.
			if (sta.executeUpdate() == 0) throw new SQLException();
			beginTransaction();
		}
	}

	// Genera un número con ceros delante.
	protected void appendNumber(Integer value, int width) {
		// Only non-negative values are allowed; null is written as all zeros. For example, 7 with
		// width 4 becomes "0007".
		assert value == null || value.intValue() >= 0;
		String text = value == null ? "0" : value.toString();
		assert text.length() <= width;
		for (int i = text.length(); i < width; i++) buffer.append('0');
		buffer.append(text);
	}

	// Genera un decimal sin signo con ceros delante y ceros después.
	protected void appendDecimal(BigDecimal value, int width, int scale) {
		// The sign is dropped and the decimal point is removed. For example, 12.5 with width 11
		// and scale 2 becomes "00000000012" followed by "50".
		if (value == null) value = DecimalConstants.ZERO;
		if (value.signum() < 0) value = value.negate();
		String text = value.toString();
		String left, right;
		int index = text.indexOf('.');
		if (index >= 0) {
			left = text.substring(0, index);
			right = text.substring(index + 1);
		} else {
			left = text;
			right = "";
		}
		assert left.length() <= width;
		assert right.length() <= scale;
		for (int i = left.length(); i < width; i++) buffer.append('0');
		buffer.append(left);
		buffer.append(right);
		for (int i = right.length(); i < scale; i++) buffer.append('0');
	}

	// Genera un número con signo, que se precede de una N si es negativo.
	protected void appendSignedDecimal(BigDecimal value, int width, int scale) {
		if (value == null) value = DecimalConstants.ZERO;
		// The marker takes one column: "N" when the value is negative, and a blank otherwise.
		appendText(value.signum() < 0 ? "N" : "", 1);
		appendDecimal(value, width, scale);
	}

	// Tabla de conversión a mayúsculas.
	private static final char[] upperCaseMap;
	static {
		// Each character from 0 to 255 is mapped to uppercase. Accented vowels, Ñ and Ç become
		// plain letters, and anything that is not A-Z or 0-9 becomes a space.
		upperCaseMap = new char[256];
		for (int i = 0; i < upperCaseMap.length; i++) {
			upperCaseMap[i] = Character.toUpperCase((char)i);
		}
		upperCaseMap[0xC4] = upperCaseMap[0xC2] = upperCaseMap[0xC0] = upperCaseMap[0xC1] = 'A';
		upperCaseMap[0xCB] = upperCaseMap[0xCA] = upperCaseMap[0xC8] = upperCaseMap[0xC9] = 'E';
		upperCaseMap[0xCF] = upperCaseMap[0xCE] = upperCaseMap[0xCC] = upperCaseMap[0xCD] = 'I';
		upperCaseMap[0xD6] = upperCaseMap[0xD4] = upperCaseMap[0xD2] = upperCaseMap[0xD3] = 'O';
		upperCaseMap[0xDC] = upperCaseMap[0xDB] = upperCaseMap[0xD9] = upperCaseMap[0xDA] = 'U';
		upperCaseMap[0xD1] = 'N';
		upperCaseMap[0xC7] = 'C';
		for (int i = 0; i < upperCaseMap.length; i++) {
			char ch = upperCaseMap[i];
			if (ch < upperCaseMap.length) ch = upperCaseMap[i] = upperCaseMap[ch];
			if (ch < '0' || ch > '9')
			if (ch < 'A' || ch > 'Z') upperCaseMap[i] = ' ';
		}
	}

	// Genera un texto en mayúsculas sin acentos, con espacios después.
	protected void appendText(Object text, int width) {
		String s = text == null ? null : text.toString();
		int length = s == null ? 0 : s.length(), index = buffer.length();
		// Text longer than the field is an error and is never truncated.
		if (length > width) throw new AssertionError("Cadena demasiado larga: " + s);
		if (s != null) {
			for (int i = 0; i < length; i++) {
				char ch = s.charAt(i);
				// Eliminar acentos, diéresis, etc: pasar a mayúscula no es suficiente.
				if (ch >= 0 && ch <= 255) ch = upperCaseMap[ch];
				else ch = ' ';
				// Comprimir los espacios en blanco.
				if (ch != ' ' || index == buffer.length() || buffer.charAt(buffer.length() - 1) != ' ') {
					buffer.append(ch);
				}
			}
		}
		for (int i = buffer.length() - index; i < width; i++) {
			buffer.append(' ');
		}
	}

	// Genera una identificación fiscal eliminando un prefijo si hace falta.
	protected void appendTaxId(String prefix, String value, int width) throws SQLException {
		// The prefix is removed without regard to case, for example country code "FR" from
		// "fr123".
		if (prefix != null && value != null && value.toUpperCase().startsWith(prefix.toUpperCase())) {
			value = value.substring(prefix.length());
		}
		if (value != null && value.length() > width) {
			throw new SQLException("NIF demasiado largo: " + value);
		}
		appendText(value, width);
	}

	protected void emit(boolean summary) {
		// Only complete 500-character records may be emitted.
		assert buffer.length() == 500;
		output.set("TOTAL", Boolean.valueOf(summary));
		output.set("LINEA", buffer.toString());
	}
}
