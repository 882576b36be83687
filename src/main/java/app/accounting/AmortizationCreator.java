/*
 * Creates a fixed-asset amortization record from one argument array. It validates the values,
 * inserts the AMORTIZ header and the AMORDAT cost row, and, when the start-up date falls before
 * the current fiscal year, writes one AMORLIN line per past fiscal year, each computed by an
 * attached AmortizationScheduleReader. The fiscal year bounds are read from PARCONT on the first
 * call and kept for later calls. Prepared statements are created on first use and reused until
 * close. After processArray inserts a header, fetchRow returns the new record's CODIGO once.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AmortizationCreator extends RowTypedSession {

	private PreparedStatement insertAmortizStmt;

	private PreparedStatement insertAmordatStmt;

	private PreparedStatement insertAmorlinStmt;

	private PreparedStatement updateAmortizStmt;

	private PreparedStatement selectAmorlinStmt;

	private PreparedStatement updateAmorlinStmt;

	/**
	 * Attached to this session on first need and kept across calls; each call to it yields the
	 * line for one past fiscal year.
	 */
	private RowTypedSession lineGenerator;

	/**
	 * Start and end of the current fiscal year, taken from PARCONT columns FECHA0 and FECHA13,
	 * loaded only while fiscalYearEnd is still null.
	 */
	private XDate fiscalYearStart, fiscalYearEnd;

	/**
	 * Records which SQL variant insertAmortizStmt was prepared with; insertHeader rebuilds the
	 * statement when a call asks for the other one.
	 */
	private boolean withIndex;
	
	/**
	 * Single-column result handed out by fetchRow, holding the CODIGO of the last header inserted.
	 */
	private final SQLRow row = newRowOf(rowType);
	private static final SQLRowType rowType;
	static {
		rowType = new SQLRowType();
		rowType.add("CODIGO",Types.INTEGER);
	}

	/**
	 * Set by insertHeader and cleared by fetchRow, so each inserted header is reported only once.
	 */
	private boolean created;
	
	/**
	 * Arguments are read in fixed order: tipo, codigo, name, new flag, acquisition date, three
	 * account codes, prior accumulated amount, notes, start-up date, method, initial cost,
	 * residual value, coefficient, useful-life value, end date, and an optional withIndex flag
	 * that defaults to false. All casts happen before anything is written.
	 */
	@Override
	public void processArray(XArray args) throws SQLException {
		Iterator<?> it = args.iterator();
		Integer tipo = (Integer)it.next();
		Integer codigo = (Integer)it.next();
		String nombre = (String)it.next();
		Boolean nuevo = (Boolean)it.next();
		XDate fechaAdq = (XDate)it.next();
		String cuInmov = (String)it.next();
		String cuAmacu = (String)it.next();
		String cuDotac = (String)it.next();
		BigDecimal acumuladaAnterior = (BigDecimal)it.next();
		String observ = (String)it.next();
		XDate fechaPuesta = (XDate)it.next();
		Integer metodo = (Integer)it.next();
		BigDecimal costeIni = (BigDecimal)it.next();
		BigDecimal residual = (BigDecimal)it.next();
		BigDecimal coeficiente = (BigDecimal)it.next();
		BigDecimal finVidaUtil = (BigDecimal)it.next();
		XDate fechaFin = (XDate)it.next();
		boolean withIndex = it.hasNext() && (boolean)it.next();
		assert !it.hasNext();
		// Cleared first so a call that fails validation leaves fetchRow returning null.
		created = false;
		if (acumuladaAnterior.signum() < 0)
			throw new SQLException("La amortización acumulada anterior debe ser mayor o igual que 0.");
		if (costeIni.signum() <= 0)
			throw new SQLException("El coste inicial debe ser mayor que 0");
		if (metodo != 5 && costeIni.compareTo(residual) <= 0)
			throw new SQLException("El valor residual debe ser menor que el coste inicial.");
		if (fechaPuesta.compareTo(fechaAdq) < 0)
			throw new SQLException("La fecha de puesta en marcha debe ser igual o posterior a la de adquisición.");
		// Only the first call queries PARCONT; later calls reuse the cached dates.
		if (fiscalYearEnd == null) {
			Statement stmt = createStatement();
			try (stmt) {
				ResultSet rs = stmt.executeQuery("SELECT FECHA0,FECHA13 FROM PARCONT WHERE CODIGO=1");
				rs.next();
				fiscalYearStart = (XDate) rs.getObject(1);
				fiscalYearEnd = (XDate) rs.getObject(2);
			}
		}
		if (fechaPuesta.compareTo(fiscalYearEnd) > 0)
			throw new SQLException("La fecha de puesta en marcha debe ser menor o igual que '" + fiscalYearEnd.getDMY() + "'.");
		// A prior accumulated amount is accepted only for assets started before the current fiscal
		// year, the only ones that get past-year lines to hold it.
		if (acumuladaAnterior.signum() != 0 && fechaPuesta.compareTo(fiscalYearStart) >= 0)
			throw new SQLException("La amortización acumulada anterior debe ser 0 porque la fecha de puesta en marcha pertenece al ejercicio actual.");
		XDate fechaBaja = null;
		// Method 5 leaves nothing to amortize: residual equals cost, the header's FECHAFIN gets
		// the start-up date and any prior amount is dropped. Other methods have their coefficient
		// turned into a rate by DepreciationLoader.toRate before it is stored.
		if (metodo == 5) {
			residual = costeIni;
			fechaBaja = fechaPuesta;
			acumuladaAnterior = DecimalConstants.ZERO;
		} else if (costeIni.subtract(residual).signum() == 0)
			// Amortizado totalmente.
			fechaBaja = fechaFin;
		else
			coeficiente = DepreciationLoader.toRate(metodo, coeficiente);
		// With withIndex set, the returned code replaces the one passed in, and the cost row and
		// lines use it.
		codigo = insertHeader(tipo, codigo, withIndex, nombre, fechaAdq, nuevo, fechaBaja, cuInmov, cuAmacu, cuDotac, observ);
		// The cost row is keyed by the start-up date, which also becomes FECHAINI of every
		// generated line.
		insertCostRow(tipo, codigo, fechaPuesta, metodo, costeIni, residual, coeficiente, finVidaUtil);
		// Puesta en marcha anterior al ejercicio: generar las líneas de los ejercicios pasados.
		if (fechaPuesta.compareTo(fiscalYearStart) < 0) {
			if (lineGenerator == null) {
				lineGenerator = new AmortizationScheduleReader();
				lineGenerator.attach(this);
			}
			// Layout passed to the schedule reader: FALSE, period end, tipo, codigo, period start,
			// amount accumulated so far. The three null slots are filled on each pass through
			// their remembered indexes.
			XArray scheduleArgs = new XArray();
			scheduleArgs.add(Boolean.FALSE);
			int finIndex = scheduleArgs.size();
			scheduleArgs.add(null);
			scheduleArgs.add(tipo);
			scheduleArgs.add(codigo);
			int iniIndex = scheduleArgs.size();
			scheduleArgs.add(null);
			int amortIndex = scheduleArgs.size();
			scheduleArgs.add(null);
			// The first period runs from the day before start-up to the day before the fiscal
			// start's anniversary in the next year. Example: fiscal year starting 1 Jan 2024 and
			// start-up 15 Mar 2021 give fini 14 Mar 2021 and ffin 31 Dec 2021.
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(fechaPuesta);
			int year = gc.get(Calendar.YEAR);
			gc.add(Calendar.DAY_OF_MONTH, -1);
			// Primera fecha de amortización.
			XDate fini = new XDate(gc);
			gc.setTime(fiscalYearStart);
			gc.set(Calendar.YEAR, year+1);
			gc.add(Calendar.DAY_OF_MONTH, -1);
			XDate ffin = new XDate(gc);
			// If the period end is not after its start, it is moved one year later.
			if (fini.compareTo(ffin) >= 0) {
				gc.add(Calendar.DAY_OF_MONTH, 1);
				gc.add(Calendar.YEAR, 1);
				gc.add(Calendar.DAY_OF_MONTH, -1);
				ffin = new XDate(gc);
			}
			// dispon is the amount still to amortize: cost minus residual, reduced by each line
			// written.
			BigDecimal acumulada = DecimalConstants.ZERO;
			BigDecimal dispon = costeIni.subtract(residual);
			// One line per fiscal year that ended before the current one, stopping early once
			// nothing is left to amortize. In the example, if each returned FECHA equals its
			// period end, lines are written for years ending 31 Dec 2021, 2022 and 2023; the next
			// end, 31 Dec 2024, is not before the fiscal start.
			while (ffin.compareTo(fiscalYearStart) < 0 && dispon.signum() > 0) {
				// Lanzar el cursor de amortización.
				scheduleArgs.set(finIndex, ffin);
				scheduleArgs.set(iniIndex, fini);
				scheduleArgs.set(amortIndex, acumulada);
				lineGenerator.processArray(scheduleArgs);
				SQLRow row = lineGenerator.fetchRow();
				BigDecimal importe = row.getBigDecimal("IMPORTE");
				XDate fecha = row.getDate("FECHA");
				acumulada = acumulada.add(importe);
				dispon = dispon.subtract(importe);
				insertLine(tipo, codigo, fechaPuesta, fecha, row.getBigDecimal("BASE"), 
						row.getBigDecimal("FACTOR"), (Integer)row.get("DIAS"), importe);
				// The next period starts at the returned line date; adding a day, a year, then
				// subtracting a day keeps month ends right, so 28 Feb 2023 leads to 29 Feb 2024.
				fini = fecha;
				gc.setTime(fecha);
				gc.add(Calendar.DAY_OF_MONTH, 1);
				gc.add(Calendar.YEAR, 1);
				gc.add(Calendar.DAY_OF_MONTH, -1);
				ffin = new XDate(gc);
			}
			// The difference goes into the oldest line so the stored total equals the declared
			// prior amount. Example: lines summing 1200 with a declared 1500 add 300 to the first
			// line and lower dispon by 300.
			if (acumuladaAnterior.signum() != 0 && acumuladaAnterior.compareTo(acumulada) != 0) {
				// Ajustar la primera línea para que el acumulado coincida con el anterior indicado.
				BigDecimal importe = acumuladaAnterior.subtract(acumulada);
				addToLine(tipo, codigo, fechaPuesta, importe);
				dispon = dispon.subtract(importe);
				acumulada = acumuladaAnterior;
			}	
			// FECHAFIN becomes the last line date only if dispon reached exactly zero.
			updateTotals(tipo, codigo, acumulada, dispon, fini);
		}
	}
	
	/**
	 * Inserts the header with ACUMULADA at zero; updateTotals writes the real total later. The
	 * code is stored in row and created is set so fetchRow reports it.
	 */
	private Integer insertHeader(Integer tipo, Integer codigo, boolean withIndex, String nombre, XDate fechaAdq, 
			Boolean nuevo, XDate fechaBaja, String cuInmov, String cuAmacu, 
			String cuDotac, String observ) throws SQLException {
		if (insertAmortizStmt == null || this.withIndex != withIndex) {
			closeQuietly(insertAmortizStmt);
			this.withIndex = withIndex;
			StringBuilder b = new StringBuilder();
			b.append("INSERT INTO AMORTIZ (TIPO,CODIGO,NOMBRE,FECHAADQ,");
			b.append("NUEVO,FECHAFIN,CUINMOV,CUAMACU,CUDOTAC,ACUMULADA,");
			b.append("OBSERV) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
			if (withIndex)
				b.append(" INDEX (TIPO,CODIGO)");
			insertAmortizStmt = prepare(b.toString());
		}
		int i = 1; 
			insertAmortizStmt.setObject(i++, tipo);
			insertAmortizStmt.setObject(i++, codigo);
			insertAmortizStmt.setObject(i++, nombre);
			insertAmortizStmt.setObject(i++, fechaAdq);
			insertAmortizStmt.setObject(i++, nuevo);
			insertAmortizStmt.setObject(i++, fechaBaja);
			insertAmortizStmt.setObject(i++, cuInmov);
			insertAmortizStmt.setObject(i++, cuAmacu);
			insertAmortizStmt.setObject(i++, cuDotac);
			insertAmortizStmt.setObject(i++, DecimalConstants.ZERO);
			insertAmortizStmt.setObject(i++, observ);
		// The value returned by executeUpdate is reused: with the INDEX clause it is taken as the
		// new record's code.
		i = insertAmortizStmt.executeUpdate();
		if (withIndex)
			codigo = i;
		row.set("CODIGO", codigo);
		created = true;
		return codigo;
	}

	/**
	 * Inserts the cost row with ACUMIMP at 0; finVidaUtil is stored in PORCENT.
	 */
	private void insertCostRow(Integer tipo, Integer codigo, XDate fecha, Integer metodo, 
			BigDecimal costeIni, BigDecimal residual, 
			BigDecimal coeficiente, BigDecimal finVidaUtil) throws SQLException {
		if (insertAmordatStmt == null)
			insertAmordatStmt = prepare("INSERT INTO AMORDAT (TIPO,CODIGO,FECHAINI,METODO,COSTEINI,RESIDUAL,COEF,PORCENT,ACUMIMP) VALUES (?,?,?,?,?,?,?,?,0)");
		int i = 1; 
			insertAmordatStmt.setObject(i++, tipo);
			insertAmordatStmt.setObject(i++, codigo);
			insertAmordatStmt.setObject(i++, fecha);
			insertAmordatStmt.setObject(i++, metodo);
			insertAmordatStmt.setObject(i++, costeIni);
			insertAmordatStmt.setObject(i++, residual);
			insertAmordatStmt.setObject(i++, coeficiente);
			insertAmordatStmt.setObject(i++, finVidaUtil);
		insertAmordatStmt.executeUpdate();
	}

	/**
	 * fechaIni ties the line to the cost row with the same FECHAINI.
	 */
	private void insertLine(Integer tipo, Integer codigo, XDate fechaIni, 
		XDate fecha, BigDecimal base, BigDecimal coeficiente, Integer dias, 
		BigDecimal importe) throws SQLException {
		if (insertAmorlinStmt == null)
			insertAmorlinStmt = prepare("INSERT INTO AMORLIN (TIPO,CODIGO,FECHAINI,FECHA,BASE,FACTOR,DIAS,IMPORTE) VALUES (?,?,?,?,?,?,?,?)");
		int i = 1; 
			insertAmorlinStmt.setObject(i++, tipo);
			insertAmorlinStmt.setObject(i++, codigo);
			insertAmorlinStmt.setObject(i++, fechaIni);
			insertAmorlinStmt.setObject(i++, fecha);
			insertAmorlinStmt.setObject(i++, base);
			insertAmorlinStmt.setObject(i++, coeficiente);
			insertAmorlinStmt.setObject(i++, dias);
			insertAmorlinStmt.setObject(i++, importe);
		insertAmorlinStmt.executeUpdate();
	}
	
	// Suma el importe indicado a la línea más antigua de la ficha.
	private void addToLine(Integer tipo, Integer codigo, XDate fechaIni, BigDecimal importe) throws SQLException {
		// The INDEX clause fixes tipo, codigo and fechaIni, and ordering by FECHA puts the
		// earliest line first.
		if (selectAmorlinStmt == null)
			selectAmorlinStmt = prepare("SELECT FECHA,IMPORTE FROM AMORLIN ORDER BY TIPO,CODIGO,FECHAINI," +
					"FECHA INDEX TIPO=?,CODIGO=?,FECHAINI=?");
		selectAmorlinStmt.setFetchSize(0);
		int i = 1;
			selectAmorlinStmt.setObject(i++, tipo);
			selectAmorlinStmt.setObject(i++, codigo);
			selectAmorlinStmt.setObject(i++, fechaIni);
		ResultSet rs = selectAmorlinStmt.executeQuery();	
		rs.next();
		// Fecha de la primera línea.
		XDate fecha = (XDate)rs.getObject("FECHA");
		// Importe de la primera línea más el ajuste.
		BigDecimal iniAmount = rs.getBigDecimal("IMPORTE").add(importe);
		if (updateAmorlinStmt == null)
			updateAmorlinStmt = prepare("UPDATE AMORLIN SET IMPORTE=? WHERE TIPO=? "
					+ "AND CODIGO=? AND FECHAINI=? AND FECHA=?");
		i = 1; 
			updateAmorlinStmt.setObject(i++, iniAmount);
			updateAmorlinStmt.setObject(i++, tipo);
			updateAmorlinStmt.setObject(i++, codigo);
			updateAmorlinStmt.setObject(i++, fechaIni);
			updateAmorlinStmt.setObject(i++, fecha);
		// A zero count means no line matched, and a plain SQLException is thrown.
		if (updateAmorlinStmt.executeUpdate() == 0) 
			throw new SQLException();		
	}

	/**
	 * A negative dispon means the lines exceed cost minus residual; that case throws before
	 * AMORTIZ is updated.
	 */
	private void updateTotals(Integer tipo, Integer codigo, BigDecimal acumulada, BigDecimal dispon, XDate fini)
			throws SQLException {
		if (updateAmortizStmt == null)
			updateAmortizStmt = prepare("UPDATE AMORTIZ SET FECHAFIN=?,ACUMULADA=? WHERE TIPO=? AND CODIGO=?");
		XDate ffin = null;
		if (dispon.signum() == 0)
			// Amortizado a 100%.
			ffin = fini;
		else if (dispon.signum() > 0)
			// Amortizado a no más del 100%.
			ffin = null;
		else
			// Amortizado a más del 100%.
			throw new SQLException();
		int i = 1; 
			updateAmortizStmt.setObject(i++, ffin);
			updateAmortizStmt.setObject(i++, acumulada);
			updateAmortizStmt.setObject(i++, tipo);
			updateAmortizStmt.setObject(i++, codigo);
		updateAmortizStmt.executeUpdate();
	}

	@Override
	public SQLRow fetchRow() {
		boolean aux = created;
		created = false;
		return (aux) ? row : null;
	}
	
	/**
	 * Closes and drops every cached statement so later calls prepare them again, and closes the
	 * schedule reader.
	 */
	@Override
	public void close() throws SQLException {
		closeQuietly(insertAmortizStmt);
		insertAmortizStmt = null;
		closeQuietly(insertAmordatStmt);
		insertAmordatStmt = null;
		closeQuietly(insertAmorlinStmt);
		insertAmorlinStmt = null;
		closeQuietly(updateAmortizStmt);
		updateAmortizStmt = null;
		closeQuietly(selectAmorlinStmt);
		selectAmorlinStmt = null;
		closeQuietly(updateAmorlinStmt);
		updateAmorlinStmt = null;
		closeQuietly(lineGenerator);
	}

}
