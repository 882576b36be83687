package app.accounting;

import java.math.BigDecimal;

import lib.util.XDate;

/**
 * Escritor de documentos XML en memoria: begin abre un elemento, end lo cierra, element escribe un
 * elemento con su valor; toString devuelve el documento.
 */
public class RecordWriter {
	private final StringBuilder text = new StringBuilder();

	/** Texto tal cual (declaración XML, cabeceras con espacios de nombres...). */
	public void append(String raw) {
		text.append(raw);
	}

	public void clear() {
		text.setLength(0);
	}

	/** Abre un elemento; tag puede llevar atributos detrás del nombre. */
	public void begin(String tag) {
		// The tag, attributes included, is written without escaping. Only element values pass
		// through escape.
		text.append('<').append(tag).append('>');
	}

	public void end(String tag) {
		text.append("</").append(tag).append('>');
	}

	/** Elemento con valor; fechas como aaaa-mm-dd, importes sin notación exponencial. */
	public void element(String tag, Object value) {
		String s;
		if(value == null) {
			// A null value gives an empty element, <tag></tag>.
			s = "";
		} else if(value instanceof BigDecimal) {
			// toPlainString avoids exponents. For example, 1E+3 is written as 1000.
			s = ((BigDecimal) value).toPlainString();
		} else if(value instanceof XDate) {
			s = ((XDate) value).getYMD();
		} else {
			s = value.toString();
		}
		begin(tag);
		escape(s);
		end(tag);
	}

	private void escape(String s) {
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '<': text.append("&lt;"); break;
			case '>': text.append("&gt;"); break;
			case '&': text.append("&amp;"); break;
			case '"': text.append("&quot;"); break;
			case '\'': text.append("&apos;"); break;
			default: text.append(c);
			}
		}
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
