/*
 * Reads the accounting calendar from the PARCONT row with CODIGO 1 on first use. It caches the
 * movement level, the lock date and fourteen period dates for the life of the instance, and
 * findPeriod maps a date onto those period dates.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import lib.util.XDate;

/**
 * Devuelve información del calendario de periodos contables
 * <p>
 *   Leyendo los datos de <code>PARCONT.CODIGO=1</code> tiene 3 propiedades:
 *   <ul>
 *     <li>Nivel de movimientos</li>
 *     <li>Fecha de bloqueo de contabilización.</li>
 *     <li>Array de 14 fechas.</li>
 *   </ul>
 * </p>
 */
public class PeriodCalendar extends SqlSession {
	private int movementLevel;
	private XDate lockDate;
	private XDate[] periodDates;

	public int getMovementLevel() throws SQLException {
		ensureLoaded();
		return movementLevel;
	}

	public XDate getPeriodDate(int index) throws SQLException {
		ensureLoaded();
		// Valid indexes run from 0 to 13, matching the columns FECHA0 to FECHA13.
		if (index < 0 || index > 13) {
			throw new SQLException("El periodo " + index + " no está entre 0 y 13.");
		}
		return periodDates[index];
	}

	public XDate getLockDate() throws SQLException {
		ensureLoaded();
		return lockDate;
	}

	public int findPeriod(XDate date) throws SQLException {
		ensureLoaded();
		if (date.compareTo(periodDates[0]) < 0
				|| date.compareTo(periodDates[13]) > 0) {
			throw new SQLException("La fecha '" + date.getDMY()
				+ "' no está comprendida entre '" + periodDates[0].getDMY()
				+ "' y '" + periodDates[13].getDMY() + "'.");
		}
		// The binary search expects the dates in ascending order. An exact match returns its
		// index; otherwise the insertion point is returned. For example, a date between FECHA2 and
		// FECHA3 gives -4 from the search and 3 here.
		int index = Arrays.binarySearch(periodDates, date);
		return index < 0 ? -index - 1 : index;
	}

	private void ensureLoaded() throws SQLException {
		// periodDates marks the load, so the row is read once per instance.
		if (periodDates == null) {
			loadCalendar();
		}
	}

	private void loadCalendar() throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("NIVMOV,FECHABLOQ");
		for (int i = 0; i < 14; ++i) {
			sb.append(",FECHA" + i);
		}
		try (PreparedStatement stmt = prepare("SELECT " + sb.toString() +
			" FROM PARCONT WHERE CODIGO=1")) {
			ResultSet rs = stmt.executeQuery();
			rs.next();
			movementLevel = rs.getInt("NIVMOV");
			lockDate = (XDate)rs.getObject("FECHABLOQ");
			periodDates = new XDate[14];
			for (int i = 0; i < periodDates.length; ++i) {
				periodDates[i] = (XDate)rs.getObject("FECHA" + i);
			}
		}
	}
}
