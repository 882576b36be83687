package app.accounting;

import client.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Generador de registros de ancho fijo del modelo 349.
 */
public class SummaryRecordReader extends FixedWidthRecordBase {
	private String name;
	private String taxId;
	private String nature;
	private String subcode;
	private Integer year;
	private Integer counterpartCode;
	private Integer counterpartNumber;
	private String period;
	private boolean isLagged;
	private TaxModelReport reportQuery;
	private int positiveCount;
	private int negativeCount;
	private BigDecimal positiveTotal;
	private BigDecimal negativeTotal;
	private boolean finished;

	@Override
	public void processArray(XArray x) throws SQLException {
		clearBuffer();
		Iterator i = x.iterator();
		name = (String)i.next();
		taxId = (String)i.next();
		year = (Integer)i.next();
		period = (String)i.next();
		isLagged = ((Boolean)i.next()).booleanValue();
		nature = (String)i.next();
		subcode = (String)i.next();
		counterpartCode = (Integer)i.next();
		counterpartNumber = (Integer)i.next();
		representative = (String)i.next();
		phoneNumber = (Integer)i.next();
		assert !i.hasNext();
		saveContact();
		loadPeriod();
	}

	@Override
	protected void clearBuffer() {
		super.clearBuffer();
		// The counters and totals must be reset for each run, because the header record is written
		// last and reports whatever writeDetailRecord has added up.
		positiveCount = negativeCount = 0;
		positiveTotal = negativeTotal = DecimalConstants.ZERO;
		finished = false;
	}

	// Cargar la consulta del modelo de declaración.
	private void loadPeriod() throws SQLException {
		if (reportQuery == null) {
			reportQuery = new TaxModelReport();
			reportQuery.attach(getConnection());
		}
		// The period code is always two characters: "0A" for the whole year, a digit plus 'T' for
		// a quarter, or a two-digit month.
		assert period.length() == 2;
		XDate start, end;
		GregorianCalendar c = new GregorianCalendar();
		if ("0A".equals(period)) {
			// Todo el año.
			c.set(year.intValue(), Calendar.JANUARY, 1);
			start = new XDate(c);
			c.set(year.intValue(), Calendar.DECEMBER, 31);
			end = new XDate(c);
		} else if (period.charAt(1) == 'T') {
			// Trimestre.
			int n = Integer.parseInt(period.substring(0, 1));
			assert n >= 1 && n <= 4;
			c.set(year.intValue(), Calendar.JANUARY, 1);
			// Quarter n starts 3*(n-1) months after January; for example "3T" starts on 1 July
			// and, after adding 3 months and going back one day, ends on 30 September.
			if (n > 1) c.add(Calendar.MONTH, 3 * (n - 1));
			start = new XDate(c);
			c.add(Calendar.MONTH, 3);
			c.add(Calendar.DATE, -1);
			end = new XDate(c);
		} else {
			// Mes.
			int n = Integer.parseInt(period) - 1;
			// A lagged monthly period starts one month earlier but still ends at the end of the
			// given month, so "05" lagged covers 1 April to 31 May. For "01" lagged the month
			// index is -1, which the lenient calendar rolls into December of the previous year.
			if (isLagged) c.set(year.intValue(), n - 1, 1);
			else c.set(year.intValue(), n, 1);
			start = new XDate(c);
			// Day 1 of the next month minus one day gives the last day of the month, whatever its
			// length; for month 12 the lenient calendar rolls the index over into January of the
			// next year.
			c.set(year.intValue(), n + 1, 1);
			c.add(Calendar.DATE, -1);
			end = new XDate(c);
		}
		// The query parameters are positional: only the start date, end date and model number are
		// filled in, and the slots in between stay null.
		XArray fa = new XArray();
		fa.add(start);							/* 0. Fecha inicio */
		fa.add(end);							/* 1. Fecha final */
		fa.add(null);
		fa.add(null);
		fa.add(null);
		fa.add(null);
		fa.add(null);
		fa.add(Integer.valueOf(349));			/* 7. Modelo de declaración */
		fa.add(null);
		fa.add(Boolean.FALSE);
		fa.add(Boolean.FALSE);
		fa.add(null);
		XArray params = new XArray();
		params.add(fa);
		reportQuery.runArray(params);
	}

	// Cargar el query para generar la fila de recapitulación al final del modelo.
	private void loadSummaryRow() throws SQLException {
		XArray fa = new XArray();
		fa.add(Integer.valueOf(349));			/* 0. Modelo de declaración */
		fa.add(null);
		fa.add(null);
		fa.add(Boolean.FALSE);
		XArray params = new XArray();
		params.add(fa);
		reportQuery.runArray(params);
	}

	// Genera un número de declaración: modelo y número, o ceros si no hay.
	private void writeOptionalCounter(Integer code) {
		// With no code the field is 13 zeros; otherwise it is the model number in 3 digits
		// followed by the code in 10 digits.
		if (code == null) appendNumber(null, 13);
		else {
			appendNumber(Integer.valueOf(349), 3);
			appendNumber(code, 10);
		}
	}

	// Genera el tipo de régimen.
	private void writeRegimeCode(SQLRow row) {
		String type = row.getString("TIPO");
		boolean services = row.getBoolean("SERVICIOS");
		if (type.equals("R")) appendText(services ? "S" : "E", 1);
		else {
			// Only the types "R" and "S" are expected; any other value stops the run.
			if (!type.equals("S")) throw new AssertionError();
			if (row.getBoolean("ISP") || services) appendText("I", 1);
			else appendText("A", 1);
		}
	}

	// Genera la marca de periodo desplazado.
	private void writeLagFlag() {
		if (isLagged) appendText("X", 1);
		else appendText(" ", 1);
	}

	// Genera el registro inicial de recapitulación.
	private void writeHeaderRecord() throws SQLException {
		buffer.setLength(0);
		/* Identificador del tipo de registro {1,1,N} */
		appendNumber(Integer.valueOf(1), 1);
		/* Modelo de declaración {3,3,N} */
		appendNumber(Integer.valueOf(349), 3);
		/* Ejercicio {2,4,N} */
		appendNumber(year, 4);
		/* NIF del declarante presentador {9, 9, AN} */
		appendTaxId(null, taxId, 9);
		/* Apellidos y nombre del declarante {40,40,AN} */
		appendText(name, 40);
		/* Tipo de soporte {1,1,A} */
		appendText(nature, 1);
		/* Teléfono contacto {9,9,AN} */
		appendText(phoneNumber, 9);
		/* Nombre de la persona de contacto {40,40,AN} */
		appendText(representative, 40);
		/* Número de declaración {13,13,N} */
		writeOptionalCounter(counterpartCode);
		/* Subcódigo {2,2,A} */
		appendText(subcode, 2);
		/* Número de declaración relacionada {13,13,N} */
		writeOptionalCounter(counterpartNumber);
		/* Periodo {2,2,A} */
		appendText(period, 2);
		/* Total operaciones positivas {9,9,N} */
		appendNumber(Integer.valueOf(positiveCount), 9);
		/* Importe total operaciones positivas {13,13,N} */
		appendDecimal(positiveTotal, 13, 2);
		/* Total operaciones con signo negativo {9,9,N} */
		appendNumber(Integer.valueOf(negativeCount), 9);
		/* Importe total de las operaciones con signo negativo {13,13,N} */
		appendDecimal(negativeTotal, 13, 2);
		/* Marca de periodo desplazado {1,1,A} */
		writeLagFlag();
		/* Blancos {301,301,AN} */
		appendText(null, 301);
		/* Blancos {13,13,AN} */
		appendText(null, 13);
		// Every record must be exactly 500 characters; the widths above add up to that.
		assert buffer.length() == 500;
	}

	// Genera un registro de flujo principal.
	private boolean writeDetailRecord(SQLRow row) throws SQLException {
		buffer.setLength(0);
		BigDecimal amount = row.getBigDecimal("CONSUMO");
		// Zero amounts are skipped before any counter changes, so they count as neither positive
		// nor negative.
		if (amount.signum() == 0) return false;
		output.set("SIGNO", Integer.valueOf(amount.signum()));
		boolean isNegative = amount.signum() < 0;
		if (isNegative) {
			// Amounts are written without a sign; negative rows add their absolute value to
			// negativeTotal and use the rectification layout instead.
			amount = amount.negate();
			negativeCount++;
			negativeTotal = negativeTotal.add(amount);
		} else {
			positiveCount++;
			positiveTotal = positiveTotal.add(amount);
		}
		/* Identificador del tipo de registro {1,1,N} */
		appendNumber(Integer.valueOf(2), 1);
		/* Modelo de declaración {3,3,N} */
		appendNumber(Integer.valueOf(349), 3);
		/* Ejercicio {2,4,N} */
		appendNumber(year, 4);
		/* NIF del declarante {9, 9, AN} */
		appendTaxId(null, taxId, 9);
		/* Blancos {58,58,AN} */
		appendText(null, 58);
		String countryCode = row.getString("CODPAIS");
		/* Código de país de la persona o entidad destinataria {2,2,A} */
		appendText(countryCode, 2);
		/* NIF o identificador fiscal del operador intracomunitario en el país de destino {15,15,AN} */
		appendTaxId(countryCode, row.getString("DNICIF"), 15);
		/* Razón social del operador intracomunitario {40,40,AN} */
		appendText(row.getString("NOMBREF"), 40);
		/* Clave descriptiva de las operaciones efectuadas. Tipo de régimen {1,1,A} */
		writeRegimeCode(row);
		if (isNegative) {
			/* Blancos {13,13,AN} */
			appendText(null, 13);
			/* Ejercicio de rectificación {4,4,N} */
			appendNumber(year, 4);
			/* Período de rectificación {2,2,A} */
			appendText(period, 2);
			/* Importe de las entregas de bienes recapituladas {11,11,N} */
			appendDecimal(amount, 11 ,2);
			/* Importe de las entregas de bienes a rectificar {11,11,N} */
			appendDecimal(amount, 11 ,2);
			/* Blancos {322,322,AN} */
			appendText(null, 322);
		} else {
			/* Importe total de las entregas de bienes efectuadas {11,11,N} */
			appendDecimal(amount, 11 ,2);
			/* Blancos {354,354,AN} */
			appendText(null, 354);
		}
		assert buffer.length() == 500;
		return true;
	}

	@Override
	public SQLRow fetchRow() throws SQLException {
		for (;;) {
			// Clear the fields left over from the previous row so that each returned row carries
			// only its own values.
			output.setNulls();
			// Leer siguiente dato de la consulta del modelo.
			SQLRow row = reportQuery.readRow();
			// The same reportQuery first returns the model rows and then the summary rows;
			// isWorker tells the two phases apart.
			if (reportQuery.isWorker()) {
				// When the model query ends, the summary query is loaded on the same session, and
				// the loop reads its first row.
				if (row == null) {
					// Fin de la consulta del modelo: cargar la fila "resumen".
					loadSummaryRow();
					continue;
				}
				// Línea del registro.
				output.set("LINEA", row, "MESSAGE");
			} else {
				if (row == null) {
					// Fin de la consulta "resumen".
					if (finished) return null;
					writeHeaderRecord();
					emit(true);
					finished = true;
				} else {
					// Dato para la consulta del modelo.
					if (!writeDetailRecord(row)) continue;
					emit(false);
				}
			}
			break;
		}
		return output;
	}

	@Override
	public void close() throws SQLException {
		if (reportQuery != null) reportQuery.closeSession();
	}
}
