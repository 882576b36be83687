/*
 * Builds a fixed-width declaration file by appending fields to an in-memory buffer while walking
 * the rows of a query that the owner creates with the detail flag off. The buffer is written to
 * the file in ISO-8859-1 only when close is called. Subclasses call setHeader first. They then
 * write sections, and each section is closed by endSection, which checks its length against the
 * offset where the previous section ended. writeFooter comes last and requires that nothing was
 * appended after the last endSection. The section helpers check the TIPO or TOTAL title of the
 * current row, then consume rows until the next title row, a missing amount or the end of the
 * results, and leave the query on that row for the next helper.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

public abstract class AeatFileWriter extends Job {
	/**
	 * Each section helper reads the current row of this query and advances it, so the order of
	 * helper calls must match the order of the rows.
	 */
	protected SQLQuery dataQuery;
	protected String year;
	protected String period;
	/** Usado internamente para escribir los datos de la base de datos en formato AEAT */
	private Writer output;
	/**
	 * Holds the whole file text; offsets returned by currentLength are indexes into it and are
	 * later patched through setCharAt.
	 */
	private StringBuilder buffer = new StringBuilder();
	/**
	 * Buffer offset just after the last endSection; it starts at 0, so the first section's length
	 * also counts the opening record-header tag.
	 */
	private int sectionStart;
	private String recordHeader;
	/**
	 * Running sums filled by writeRecordRows and written and reset by flushBase and flushQuota.
	 */
	private BigDecimal baseTotal, quotaTotal;

	final VatQueryBase owner;

	protected AeatFileWriter(VatQueryBase owner, File file, Connection conn, DataRow args)
	throws FileNotFoundException, UnsupportedEncodingException, SQLException {
		super();
		this.owner = owner;
		dataQuery = owner.createQuery(conn, args, false);
		// FileOutputStream creates or truncates the file here, but its content is written only in
		// close.
		output = new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1");
	}

	protected void setHeader(String model, String year, String period) {
		this.year = year;
		this.period = period;
		// A 3-character model, a 4-digit year and a 2-character period give 1+3+1+4+2+4 = 15
		// characters, which the assert checks.
		recordHeader = "T" + model + "0" + year + period + "0000";
		assert recordHeader.length() == 15;
	}

	protected void writeAuxHeader() {
		writeText("<" + recordHeader + ">");
		writeText("<AUX>");
		writeSpaces(70);
		writeText("1   ");
		writeSpaces(4);
		writeText("B00000000");
		writeSpaces(213);
		writeText("</AUX>");
		// 328 = 17 for the header tag + 5 + 70 + 4 + 4 + 9 + 213 + 6.
		endSection(328);
	}

	protected void writeFooter() {
		// Requires that the last section was closed with endSection and that nothing was appended
		// after it.
		checkLength(0);
		writeText("</" + recordHeader + ">");
	}

	/**
	 * For tax type "J" the whole name is returned; for "F" only the text before the first comma,
	 * trimmed, so "X, Y" gives "X"; any other type fails.
	 */
	protected String fullName() {
		String fullName = owner.context.getName();
		switch (owner.context.getTaxType()) {
		case "J": return fullName;
		case "F":
			int comma = fullName.indexOf(',');
			if (comma != -1) fullName = fullName.substring(0, comma).trim();
			return fullName;
		default: throw new AssertionError();
		}
	}

	/**
	 * For "F" this returns the trimmed text after the first comma, cut to 20 characters; it
	 * returns "" for "J" or when there is no comma.
	 */
	protected String lastNames() {
		switch (owner.context.getTaxType()) {
		case "J": return "";
		case "F":
			String fullName = owner.context.getName();
			int comma = fullName.indexOf(',');
			if (comma == -1) return "";
			fullName = fullName.substring(comma + 1).trim();
			if (fullName.length() > 20) fullName = fullName.substring(0, 20);
			return fullName;
		default: throw new AssertionError();
		}
	}

	protected void writeText(String text) {
		buffer.append(text);
	}

	/**
	 * Writes exactly length characters, treating null as blank: with length 3, "ABCDE" is cut to
	 * "ABC" and "A" is padded to "A  ".
	 */
	protected void writeField(int length, String value) {
		if (value == null) value = "";
		int i = buffer.length();
		buffer.append(value);
		if (value.length() > length) buffer.setLength(i + length);
		for (i = value.length(); i < length; i++)
			buffer.append(' ');
	}

	/**
	 * Writes the amount with two implied decimals, zero-padded to intDigits+2 characters; a
	 * negative value starts with 'N', which takes the place of one digit. For example, intDigits
	 * 15 and -12.5 give unscaled "1250", which is padded to 16 digits after 'N', for 17 characters
	 * in all. setScale(2) without a rounding mode throws ArithmeticException when rounding would
	 * be needed.
	 */
	protected void writeAmount(int intDigits, BigDecimal amount) {
		int decimals = 2;
		int totalDigits = intDigits + decimals;
		if (amount.signum() < 0) {
			buffer.append('N');
			totalDigits--;
		}
		String unscaled = amount.setScale(decimals).abs().unscaledValue().toString();
		for (int i = unscaled.length(); i < totalDigits; i++)
			buffer.append('0');
		buffer.append(unscaled);
	}

	/**
	 * 17 zeros, the same width as writeBase (15+2), written in place of an empty amount.
	 */
	protected void writeZeros() {
		for (int i = 0; i < 17; i++) buffer.append('0');
	}

	protected void writeRate(BigDecimal rate) {
		// 3,2
		writeAmount(3, rate);
	}

	protected void writeBase(BigDecimal base) {
		// 15,2
		writeAmount(15, base);
	}

	protected void writeSpaces(int length) {
		for (int i = 0; i < length; i++)
			buffer.append(' ');
	}

	/**
	 * Each row produces base, rate and quota (17+5+17 = 39 characters). The end check comes after
	 * writing, so at least the titled row is always written.
	 */
	protected void writeTotalSection(String title) {
		checkSectionTitle(title);
		BigDecimal base, rate, quota;
		for (;;) {
			base = dataQuery.getBigDecimal("BASE");
			rate = dataQuery.getBigDecimal("PORCENT");
			quota = dataQuery.getBigDecimal("IMPORTE");
			writeBase(base);
			writeRate(rate);
			writeBase(quota);
			dataQuery.next();
			if (atSectionEnd()) break;
		}
	}

	/**
	 * Lee hasta {@code length} registros de la sección y escribe la base y la cuota de cada uno.
	 * Los registros que faltan se escriben a ceros.
	 * @param length Número de registros.
	 * @param title Título de la sección. Se leen registros hasta completar {@code length}
	 * o hasta que cambie la sección.
	 */
	protected void writeRecordRows(int length, String title) {
		checkSectionTitle(title);
		BigDecimal base, quota;
		// Resetting here makes flushBase and flushQuota report only this section's rows.
		baseTotal = quotaTotal = DecimalConstants.zero;
		int index = 0;
		while (index < length) {
			index++;
			writeBase(base = dataQuery.getBigDecimal("BASE"));
			writeBase(quota = dataQuery.getBigDecimal("IMPORTE"));
			baseTotal = baseTotal.add(base);
			quotaTotal = quotaTotal.add(quota);
			dataQuery.next();
			// When the section has more than length rows, reading stops after length rows and the
			// query stays on the next detail row.
			if (atSectionEnd()) break;
		}
		// Pads the missing rows with zeros so the output is always length*34 characters; with 2
		// rows and length 4, two base/quota pairs of zeros follow.
		while (index < length) {
			index++;
			writeZeros(); // base
			writeZeros(); // cuota
		}
	}

	protected void flushBase() {
		writeBase(baseTotal);
		baseTotal = DecimalConstants.zero;
	}

	protected void flushQuota() {
		writeBase(quotaTotal);
		quotaTotal = DecimalConstants.zero;
	}

	/**
	 * Sums base and quota over the section into locals that shadow the fields, and writes both
	 * totals (34 characters) even when they are zero. The return value only reports whether the
	 * base total is non-zero.
	 */
	protected boolean writeSectionIfNonZero(String title) {
		BigDecimal base, quota, baseTotal, quotaTotal;
		baseTotal = quotaTotal = DecimalConstants.zero;
		checkSectionTitle(title);
		for (;;) {
			baseTotal = baseTotal.add(base = dataQuery.getBigDecimal("BASE"));
			quotaTotal = quotaTotal.add(quota = dataQuery.getBigDecimal("IMPORTE"));
			dataQuery.next();
			if (atSectionEnd()) break;
		}
		writeBase(baseTotal);
		writeBase(quotaTotal);
		return baseTotal.signum() != 0 ? true : false;
	}

	protected void writeAmountSection(String title) {
		BigDecimal quota, total = DecimalConstants.zero;
		checkSectionTitle(title);
		for (;;) {
			quota = dataQuery.getBigDecimal("IMPORTE");
			// A null IMPORTE is skipped rather than added; this can only happen on the titled
			// first row, because a later null ends the section.
			if (quota != null) total = total.add(quota);
			dataQuery.next();
			if (atSectionEnd()) break;
		}
		writeBase(total);
	}

	protected void writeBaseSection(String title) {
		BigDecimal base, total = DecimalConstants.zero;
		checkSectionTitle(title);
		for (;;) {
			base = dataQuery.getBigDecimal("BASE");
			if (base != null) total = total.add(base);
			dataQuery.next();
			// Unlike atSectionEnd, a missing BASE rather than a missing IMPORTE ends this section.
			if (atBaseSectionEnd()) break;
		}
		writeBase(total);
	}

	/**
	 * A row matches when TIPO equals the title exactly or TOTAL contains it. A mismatch means the
	 * writer calls and the query rows are out of step, and it throws AssertionError whether or not
	 * assertions are enabled.
	 */
	protected void checkSectionTitle(String title) {
		String type = dataQuery.getString("TIPO");
		String total = dataQuery.getString("TOTAL");
		if (type == null) type = "";
		if (total == null) total = "";
		if ((!type.equals(title) && !total.contains(title)))
			throw new AssertionError("El título no coincide.\n" +
"Título: " + title + "\n" +
"  Tipo: " + type + "\n" +
" Total: " + total);
	}

	/**
	 * Checked after next(): true when hasNext is false or the current row carries a TIPO or TOTAL
	 * title or has no IMPORTE.
	 */
	private boolean atSectionEnd() {
		return !dataQuery.hasNext() ||
			dataQuery.getString("TIPO") != null ||
			dataQuery.getString("TOTAL") != null ||
			dataQuery.getBigDecimal("IMPORTE") == null;
	}

	private boolean atBaseSectionEnd() {
		return !dataQuery.hasNext() ||
			dataQuery.getString("TIPO") != null ||
			dataQuery.getString("TOTAL") != null ||
			dataQuery.getBigDecimal("BASE") == null;
	}

	/** Para calcular la longitud de las secciones. */
	protected int currentLength() {
		return buffer.length();
	}

	protected void checkLength(int length) {
		// Measured from the end of the previous section, not from the start of the file.
		int len = buffer.length() - sectionStart;
		if (len != length)
			throw new AssertionError(len + " != " + length);
	}

	protected void setCharAt(int index, char ch) {
		buffer.setCharAt(index, ch);
	}

	/**
	 * Records the new start only after the length check passes, so a wrong section length aborts
	 * the write.
	 */
	protected void endSection(int length) {
		checkLength(length);
		sectionStart = buffer.length();
	}

	@Override
	public void close() throws IOException {
		// The whole file is produced here in one write.
		output.write(buffer.toString());
		output.close();
	}
}
