package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Páginas de las cartas de cheques y pagarés: una carta por documento del talonario en el rango
 * pedido (tipo, banco, serie, número inicial y final), con el destinatario, los datos del
 * documento, el texto del formato, los pagos que cubre (PAGOSTAL) y, si el formato reserva la zona
 * del talonario, el cheque o pagaré relleno en ella. Lee el formato en job.format, que usa
 * CardPrintPage para el fondo de cada página.
 */
class PaymentCardReport extends PageSource {
	private final CardPrintJob job;
	private final SQLQuery notes;
	private final SQLQuery payments;
	/**
	 * 0 until the first letter starts, then the page number within the current letter.
	 */
	private int pageNumber;
	/**
	 * True when notes already points at the next document, so the next new letter does not advance
	 * it again.
	 */
	private boolean moved;
	private TextBlock recipient;

	PaymentCardReport(CardPrintJob job, Rectangle content, Connection con, DataRow av) throws SQLException {
		super(content);
		this.job = job;
		job.format = new CardFormat(job, con, av.getInteger("FORMATO"));
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT TIPO,BANCO,SERIE,NUMERO,FECHA,FECHAVEN,IMPORTE,CONCOD,C.NOMBREF,C.NOMBREC,");
		sb.append("C.DOMICILIO,C.DOMICILIO2,C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS ");
		sb.append("FROM TALONARIO,CONTACTOS C WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND NUMERO>=?");
		// Without NUMFIN the range runs from NUMINI to the last number.
		Integer last = av.getInteger("NUMFIN");
		if (last != null)
			sb.append(" AND NUMERO<=?");
		sb.append(" ORDER BY TIPO,BANCO,SERIE,NUMERO INDEX TIPO=?,BANCO=?,SERIE=?");
		notes = new SQLQuery(con, sb.toString());
		// Values follow the placeholders in order: NUMINI, then NUMFIN if present, then the TIPO,
		// BANCO and SERIE of the INDEX clause.
		int p = 1;
		notes.set(p++, av.getValueByName("NUMINI"));
		if (last != null)
			notes.set(p++, last);
		notes.set(p++, av.getValueByName("TIPO"));
		notes.set(p++, av.getValueByName("BANCO"));
		notes.set(p, av.getValueByName("SERIE"));
		notes.run();
		// Prepared once and run again for each document in startLetter.
		payments = new SQLQuery(con, "SELECT P.DOCUMENTO,P.FECHADOC,P.FECHAVEN,P.IMPORTE FROM PAGOSTAL,PAGOS P"
			+ " WHERE PAGO=P.CODIGO ORDER BY TIPO,BANCO,SERIE,NUMERO,PAGO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
	}

	/** Abre la carta del documento actual: destinatario y pagos que cubre. */
	private void startLetter() throws SQLException {
		pageNumber = 1;
		recipient = job.format.pageMargins.createText();
		// Null columns are skipped, so the address has no empty lines.
		for (String column : new String[] { "C.NOMBREF", "C.NOMBREC", "C.DOMICILIO", "C.DOMICILIO2" })
			if (notes.getString(column) != null)
				recipient.append(notes.getString(column));
		if (notes.get("C.CPOSTAL") != null || notes.get("C.POBLACION") != null) {
			if (notes.getString("C.CPOSTAL") != null)
				recipient.appendToLine(notes.getString("C.CPOSTAL") + "  ");
			if (notes.getString("C.POBLACION") != null)
				recipient.appendToLine(notes.getString("C.POBLACION"));
			// Postal code and town share one line, which is written only when either is present.
			recipient.breakLine();
		}
		for (String column : new String[] { "C.PROVINCIA", "C.PAIS" })
			if (notes.getString(column) != null)
				recipient.append(notes.getString(column));
		payments.set(1, notes.get("TIPO"));
		payments.set(2, notes.get("BANCO"));
		payments.set(3, notes.get("SERIE"));
		payments.set(4, notes.get("NUMERO"));
		payments.run();
	}

	@Override
	public InsetBox pageAt(int page) throws SQLException {
		// A new letter starts on the first call and whenever the payments of the current letter
		// are used up.
		if (pageNumber == 0 || !payments.hasNext()) {
			// Tras una página en blanco de doble cara el documento siguiente ya es el actual.
			if (pageNumber > 0 && !moved)
				notes.next();
			moved = true;
			// null ends the report.
			if (!notes.hasNext())
				return null;
			// A doble cara, cada carta empieza en página impar: la par queda en blanco.
			if (job.format.duplexPage != null && page % 2 == 0) {
				job.rowIterator.add(page);
				return job.format.duplexPage;
			}
			startLetter();
			// Cleared so that the end of this letter advances notes.
			moved = false;
		} else
			pageNumber++;
		InsetBox pg = job.format.newPage();
		pg.addChild(recipient);
		TableLayout t = new TableLayout(job.format.builder);
		pg.addChild(t);
		t.layoutGroupDefault(job.format.headerFields);
		// Trimmed series, a dash and the number. Series "A  " with number 125 shows as "A-125".
		t.setValue("NUMERO", notes.getString("SERIE").trim() + "-" + notes.get("NUMERO"));
		t.setValue("FECHA", notes.get("FECHA"));
		t.setValue("TOTAL", notes.get("IMPORTE"));
		t.setValue("PAGINA", pageNumber);
		t.underlineKeys();
		t.updateLayout();
		// The format text and the filled note appear only on the first page of each letter.
		if (pageNumber == 1) {
			for (Object line : job.format.textBlocks)
				t.setValue("TEXTO", line);
			t.updateLayout();
			if (job.format.textArea != null)
				addNote(pg);
		}
		t.layoutGroupDefault(job.format.footerFields);
		// Without room, payments.hasNext would stay true and every call would return another page
		// with no payments.
		if (t.getAvailableHeight() == 0)
			throw new SQLException("No queda espacio para los pagos.");
		// Payments that do not fit go to the next page of the same letter.
		while (t.getAvailableHeight() > 0 && payments.hasNext()) {
			t.setValue("DOCUMENTO", payments.get("P.DOCUMENTO"));
			t.setValue("FECHADOC", payments.get("P.FECHADOC"));
			t.setValue("FECHAVEN", payments.get("P.FECHAVEN"));
			t.setValue("IMPORTE", payments.get("P.IMPORTE"));
			t.underlineKeys();
			payments.next();
		}
		return pg;
	}

	/** El cheque o pagaré en la zona del talonario, con las posiciones del formato. */
	private void addNote(InsetBox pg) {
		BigDecimal amount = notes.getBigDecimal("IMPORTE");
		// Truncates toward zero. For 1234.56, units is 1234, and the remainder times CENT_FACTOR
		// gives the céntimos, which are spelled out only when not zero.
		BigDecimal units = amount.setScale(0, RoundingMode.DOWN);
		int cents = amount.subtract(units).multiply(DecimalConstants.CENT_FACTOR).intValue();
		String words = NumberToWords.toWords(units.intValue()) + (cents == 0 ? "" : " con " + NumberToWords.toWords(cents) + " céntimos");
		// With LOCALIDAD, the issue date reads as the place, a comma, two spaces and the date.
		String place = job.format.params.isNullByName("LOCALIDAD") ? "" : job.format.params.getValueByName("LOCALIDAD") + ",  ";
		addField(pg, "SUJETO", HAlign.LEFT, notes.getString("C.NOMBREF"));
		addField(pg, "IMPORTE", HAlign.CENTER, "**" + job.format.amountFormat.format(amount) + "**");
		addField(pg, "TEXTO", HAlign.CENTER, "**" + words + "**");
		addField(pg, "FECHAE", HAlign.LEFT, place + job.format.dateFormat.format(notes.getDate("FECHA")));
		addField(pg, "FECHAV", HAlign.LEFT, job.format.dateFormat.format(notes.getDate("FECHAVEN")));
	}

	private void addField(InsetBox pg, String prefix, HAlign align, String value) {
		// Each field has prefix+X, prefix+Y and prefix+W parameters in page units, which are
		// converted to pixels.
		int width = PageUnits.toPixels(job.format.params.getIntByName(prefix + "W"));
		// Anchura cero: el formato no imprime el campo.
		if (width == 0 || value == null)
			return;
		FontStyle font = CardPrintForm.FONT_DEFAULT;
		// Positions are relative to textArea. addNote is only called when textArea is set.
		Rectangle area = job.format.textArea;
		int x = area.x + PageUnits.toPixels(job.format.params.getIntByName(prefix + "X"));
		// Y is the text baseline, so the label's top is placed one pixel above the font ascent.
		int y = area.y + PageUnits.toPixels(job.format.params.getIntByName(prefix + "Y")) - font.getAscent() - 1;
		Label label = new Label(x, y, width, font.getLineHeight(), value, font);
		label.setHAlign(align);
		pg.addChild(label);
	}
}
