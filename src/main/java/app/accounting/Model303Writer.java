/*
 * Produces the form 303 file. The constructor reads year, period, refund type and the
 * monthly-refund flag from the parameters and sets the header. run writes the auxiliary header,
 * section 01, section 03, the identification section and the footer in that order. Section 01
 * records the offsets of two placeholders: the result code, patched once the result is read, and
 * the cash-criterion flag, patched in section 03 when that section's base is non-zero. result,
 * read from the row titled with the general-regime result, feeds section 03 and the identification
 * section, so section 01 must run first.
 */
package app.accounting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import lombok.SneakyThrows;

class Model303Writer extends AeatFileWriter {
	private BigDecimal result;
	private char refundTypeCode;
	private boolean monthlyRefund;
	private int cashCriterionFlagPos;

	final VatReturn303Report report;

	Model303Writer(VatReturn303Report owner, File file, Connection conn, DataRow args) throws FileNotFoundException, UnsupportedEncodingException, SQLException {
		super(owner, file, conn, args);
		this.report = owner;

		// The year may be stored as a number, so its string form is used.
		String year = args.getValueByName("ANYO").toString();
		String period = args.getStringByName("PERIODO");
		String refundType = args.getStringByName("TIPO_DEVOLUCION");
		// The refund type must be a single character, which resultCode returns when the result is
		// negative.
		assert refundType.length() == 1;
		refundTypeCode = refundType.charAt(0);
		monthlyRefund = args.getBooleanByName("DEVOLUCION_MENSUAL");
		setHeader("303", year, period);
	}

	@Override
	public void run() {
		writeAuxHeader();
		writeSection01();
		writeSection03();
		writeIdSection();
		writeFooter();
	}

	@SneakyThrows
	private void writeSection01() {
		writeText("<T30301000> ");
		// Se sustituye el '?' por el tipo de resultado al final de la sección
		int resultPos = currentLength();
		writeText("?");

		String taxId = report.context.getTaxId();
		// The method does not declare SQLException; @SneakyThrows lets it propagate unchecked.
		if (taxId == null) throw new SQLException("No se ha definido el DNI o CIF de la empresa.");
		writeField(9, taxId);

		writeField(80, report.context.getName());

		writeText(year);
		writeText(period);
		writeText("2");

		writeText(monthlyRefund ? "1" : "2");

		writeText("3");

		writeText("2");
		writeText("2");
		// Posición de la marca de criterio de caja, que se fija en la sección 03
		cashCriterionFlagPos = currentLength();
		writeText("2");
		writeText("2");

		writeText("2");
		writeText("2");
		writeSpaces(8);
		writeText(" ");
		writeText("2");
		// Writes "2" only for period "12" or "4T", and "0" for every other period.
		writeText(!"12".equals(period) && !"4T".equals(period) ? "0" : "2");
		writeText("0");

		writeTotalSection("Régimen general");
		writeSectionIfNonZero("Adquisiciones intracomunitarias de bienes y servicios");
		writeSectionIfNonZero("Otras operaciones con inversión del sujeto pasivo");
		writeSectionIfNonZero("Modificación bases y cuotas");
		writeTotalSection("Recargo de equivalencia");
		writeSectionIfNonZero("Modificación bases y cuotas del recargo de equivalencia");
		writeAmountSection("IVA DEVENGADO");
		writeSectionIfNonZero("Operaciones interiores corrientes");
		writeSectionIfNonZero("Operaciones interiores con bienes de inversión");
		writeSectionIfNonZero("Importaciones de bienes corrientes");
		writeSectionIfNonZero("Importaciones de bienes de inversión");
		writeSectionIfNonZero("Adquisiciones intracomunitarias de bienes y servicios corrientes");
		writeSectionIfNonZero("Adquisiciones intracomunitarias de bienes de inversión");
		writeSectionIfNonZero("Rectificación de deducciones");
		writeAmountSection("Régimen especial de agricultura, ganadería y pesca");
		writeZeros();
		writeZeros();

		writeAmountSection("IVA DEDUCIBLE");
		// After writeAmountSection the query stands on the next titled row, so this reads the
		// IMPORTE of the general-regime result row before that section consumes it.
		result = dataQuery.getBigDecimal("IMPORTE");

		writeAmountSection("RESULTADO RÉGIMEN GENERAL");
		setCharAt(resultPos, resultCode());
		writeSpaces(613);
		writeText("</T30301000>");
		// The section length is checked from the end of the auxiliary header.
		endSection(1581);
	}

	private void writeSection03() {
		writeText("<T30303000>");
		writeBaseSection("Entregas intracomunitarias de bienes y servicios");
		writeBaseSection("Exportaciones y operaciones asimiladas");
		writeBaseSection("Operaciones no sujetas por reglas de localización");
		writeBaseSection("Operaciones sujetas con inversión del sujeto pasivo");
		writeBaseSection("Op. no suj. p. reglas de localización acogidas a r. e. ventanilla única");
		writeZeros();
		writeZeros();
		writeZeros();
		// Overwrites the placeholder recorded in section 01 only when the base total is non-zero.
		if (writeSectionIfNonZero("Importe de las adquisiciones sujetas al R.E. Criterio de Caja"))
			setCharAt(cashCriterionFlagPos, '1');
		writeZeros();
		writeBase(result);
		// Writes the hundredPercent constant in the 5-character rate format.
		writeRate(DecimalConstants.hundredPercent);
		writeBase(result);
		writeZeros();
		writeZeros();
		writeZeros();
		writeZeros();
		writeZeros();
		writeBase(result);
		writeZeros();
		writeZeros();
		writeBase(result);
		writeSpaces(615);
		writeText("</T30303000>");
		endSection(1017);
	}

	private void writeIdSection() {
		// A zero or positive result leaves the owner fields blank; countryType also returns "0" in
		// that case.
		boolean paying = result.signum() >= 0;
		writeText("<T303DID00>");
		writeField(11, companyName()); //  11,0
		writeField(34, fiscalId());    //  45,0
		writeField(70, paying ? "" : firstSurname()); // 115,0
		writeField(35, paying ? "" : secondSurname()); // 150,0
		writeField(30, paying ? "" : givenName()); // 180,0
		writeField(2, paying ? "" : countryCode()); // 182,0
		writeField(1, countryType()); // 183,0
		writeSpaces(617);
		writeText("</T303DID00>");
		endSection(823);
	}

	/**
	 * A negative result returns the chosen refund code, zero returns 'N', and a positive result
	 * returns 'U' when both BIC and IBAN are configured, otherwise 'I'.
	 */
	private char resultCode() {
		int sign = result.signum();
		if (sign < 0) return refundTypeCode;
		if (sign == 0) return 'N';
		assert sign > 0;
		VatSettings vs = report.context.getVatSettings();
		return vs.getBic() != null && vs.getBankIban() != null ? 'U' : 'I';
	}

	/**
	 * Returns "" for country types "0" and "1"; otherwise returns the configured BIC.
	 */
	private String companyName() {
		switch (countryType()) {
		case "0":
		case "1":
			return "";
		default:
			String name = report.context.getVatSettings().getBic();
			return name == null ? "" : name;
		}
	}

	/**
	 * Returns the IBAN with spaces removed, so "AB12 3456" becomes "AB123456"; a missing IBAN
	 * gives "".
	 */
	private String fiscalId() {
		String accountNumber = report.context.getVatSettings().getBankIban();
		if (accountNumber == null) return "";
		int length = accountNumber.length();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char c = accountNumber.charAt(i);
			if (c != ' ') sb.append(c);
		}
		return sb.toString();
	}

	private String firstSurname() {
		return stripNonAlphanumeric(report.context.getVatSettings().getBankOwnerName());
	}

	private String secondSurname() {
		return stripNonAlphanumeric(report.context.getVatSettings().getOwnerAddress());
	}

	private String givenName() {
		return stripNonAlphanumeric(report.context.getVatSettings().getOwnerCity());
	}

	private String countryCode() {
		return report.context.getVatSettings().getOwnerCountry();
	}

	/**
	 * Returns "0" when no country is set or the result is not negative, "1" for "ES", "2" for the
	 * listed codes and "3" for every other code.
	 */
	private String countryType() {
		String countryCode = report.context.getVatSettings().getOwnerCountry();
		if (countryCode == null) return "0";
		if (result.signum() >= 0) return "0";
		switch (countryCode) {
		case "ES":
			return "1";
		case "DE": // Alemania
		case "AT": // Austria
		case "BE": // Bélgica
		case "HR": // Croacia
		case "CY": // Chipre
		case "SK": // Eslovaquia
		case "SI": // Eslovenia
		case "EE": // Estonia
		case "FR": // Francia
		case "FI": // Finlandia
		case "GR": // Grecia
		case "IT": // Italia
		case "IE": // Irlanda
		case "LU": // Luxemburgo
		case "LV": // Letonia
		case "LT": // Lituania
		case "MT": // Malta
		case "NL": // Holanda
		case "PT": // Portugal
			return "2";
		default:
			return "3";
		}
	}

	/**
	 * Keeps letters and digits, turns any Unicode space character into a plain space and drops
	 * everything else, so "A-B C" becomes "AB C".
	 */
	private String stripNonAlphanumeric(String text) {
		if (text == null) return "";
		int length = text.length();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c))
				sb.append(c);
			else if (Character.isSpaceChar(c))
				sb.append(' ');
		}
		return sb.toString();
	}
}
