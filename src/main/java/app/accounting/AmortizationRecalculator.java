/*
 * Reverses the amortization line the code treats as the latest, either for every AMORTIZ record or
 * for the one chosen by TIPO and CODIGO. openCursor loads the current fiscal year bounds, prepares
 * all statements and opens the AMORTIZ cursor; fetchRow then walks it, checks each record and, for
 * those that pass, subtracts the line's amount from the header, deletes the line and deletes its
 * journal entry if there is one. Work is done in time slices: fetchRow returns a progress row
 * after about one second and null once the cursor is exhausted.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AmortizationRecalculator extends RowTypedSession {

	private PreparedStatement selectAmortsStmt;

	private PreparedStatement updateAccumStmt;

	private PreparedStatement selectAmortDatesStmt;
	private PreparedStatement selectCostStmt;

	private PreparedStatement selectAmortLinesStmt;
	private PreparedStatement deleteAmortLineStmt;

	private JournalEntryEditor journal;
	
	/**
	 * code holds the TIPO filter and type the CODIGO filter; a null code means all records, which
	 * turns per-record errors into skips.
	 */
	private Integer code, type;
	private XDate startDate, endDate;
	
	/**
	 * AMORTIZ cursor opened by openCursor and advanced across fetchRow calls.
	 */
	private ResultSet resultSet;
	
	private final SQLRow row = newRowOf(rowType);
	private static final SQLRowType rowType;
	static {
		rowType = new SQLRowType();
		rowType.add("FICHA",Types.CHAR);
	}

	/**
	 * No arguments select every record; otherwise exactly two are expected, TIPO then CODIGO.
	 */
	@Override
	public void processArray(XArray args) throws SQLException {
		Integer code = null, type = null;
		Iterator it = args.iterator();
		if (it.hasNext()) {
			code = (Integer)it.next();
			type = (Integer)it.next();
			assert !it.hasNext();
		}
		openCursor(code, type);
	}
		
	public void openCursor(Integer code, Integer type) throws SQLException {
		this.code = code;
		this.type = type;
		// Releases statements from an earlier run before new ones are prepared.
		close();
		loadFiscalDates();
		prepareAmortQuery();
		prepareStatements();
		resultSet = selectAmortsStmt.executeQuery();
	}

	@Override
	public SQLRow fetchRow() throws SQLException {
		// Número máximo aproximado de milisegundos antes de devolver una fila suelta.
		final long TIME_LIMIT = 1000;
		// The limit is checked only after a record is posted. Example: at 300 ms per record, the
		// fourth record makes elapsed 1200 and the call returns.
		long startTime = System.currentTimeMillis();
		while (resultSet.next()) {
			// Each check below skips the record when all records are processed and throws when one
			// record was requested.
			Integer code = (Integer)resultSet.getObject("TIPO");
			Integer type = (Integer)resultSet.getObject("CODIGO");
				selectAmortDatesStmt.setObject(1, code);
				selectAmortDatesStmt.setObject(2, type);
			// The first FECHAINI returned is taken as the record's current cost data.
			ResultSet rs = selectAmortDatesStmt.executeQuery();
			rs.next();
			XDate fechaini = (XDate)rs.getObject("FECHAINI");		
				selectAmortLinesStmt.setObject(1, code);
				selectAmortLinesStmt.setObject(2, type);
			// The first line returned is taken as the latest and must belong to that cost data.
			rs = selectAmortLinesStmt.executeQuery();
			if (!rs.next()) {
				if (this.code == null)
					continue;
				throw new SQLException("No hay líneas de amortización.");
			}	
			if (!fechaini.equals((XDate)rs.getObject("FECHAINI"))) {
				if (this.code == null)
					continue;
				throw new SQLException("La última línea de amortización no pertenece a los datos actuales de la ficha.");	
			}
			XDate fecha = (XDate)rs.getObject("FECHA");		
			// With one record requested, only a line before the fiscal start throws; a line after
			// the year end falls through and is undone.
			if (fecha.compareTo(startDate) < 0 || fecha.compareTo(endDate) > 0) {
				if (this.code == null)
					continue;
				if (fecha.compareTo(startDate) < 0)		
					throw new SQLException("La última línea de amortización no pertenece a este ejercicio.");			
			}
			if (resultSet.getObject("FECHABAJ") != null) {
				if (this.code == null)
					continue;
				throw new SQLException("La ficha está dada de baja en activo.");			
			}
				selectCostStmt.setObject(1, code);
				selectCostStmt.setObject(2, type);
				selectCostStmt.setObject(3, fechaini);
			selectCostStmt.executeQuery().next();
			postLine(code, type, fechaini, fecha, rs.getBigDecimal("IMPORTE"), (Integer)rs.getObject("ASIENTO"));
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed > TIME_LIMIT) {
				// Progress row of the form 'TIPO : CODIGO'; the caller calls fetchRow again to
				// continue until it gets null.
				row.set(1, code + " : " + type);
				return row;
			}
		}
		return null;
	}
	
	/**
	 * ACUMULADA drops by the line amount and FECHAFIN is cleared, then the line is deleted, and
	 * its journal entry, when present, is loaded and deleted through a JournalEntryEditor attached
	 * to this session. A zero update or delete count throws.
	 */
	private void postLine(Integer code, Integer type, XDate fechaini, XDate fecha, BigDecimal importe, Integer asiento) throws SQLException {
		int i = 1; 
			updateAccumStmt.setObject(i++, importe);
			updateAccumStmt.setObject(i++, code);
			updateAccumStmt.setObject(i++, type);
		if (updateAccumStmt.executeUpdate() == 0)
			throw new SQLException(); 
		i = 1; 
			deleteAmortLineStmt.setObject(i++, code);
			deleteAmortLineStmt.setObject(i++, type);
			deleteAmortLineStmt.setObject(i++, fechaini);
			deleteAmortLineStmt.setObject(i++, fecha);
		if (deleteAmortLineStmt.executeUpdate() == 0)
			throw new SQLException(); 
		if (asiento != null) {
			if (journal == null) {
				journal = new JournalEntryEditor();
				journal.attach(this);
			}
			journal.clearState();
			journal.fetchByKey(new Object[]{asiento});
			journal.delete();	
		}
	}
	
	/**
	 * Reads the fiscal year bounds from PARCONT columns FECHA0 and FECHA12 on every openCursor.
	 */
	private void loadFiscalDates() throws SQLException {
		PreparedStatement stmt = prepare("SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1");
		try (stmt) {
			ResultSet rs = stmt.executeQuery();
			rs.next();
			startDate = (XDate)rs.getObject(1);
			endDate = (XDate)rs.getObject(2);
		}
	}
	
	/**
	 * Without a filter the whole table is read in key order; with one, the TIPO and CODIGO values
	 * are written into the SQL text.
	 */
	private void prepareAmortQuery() {
		StringBuilder b = new StringBuilder();
		b.append("SELECT EXCLUSIVE TIPO,CODIGO,FECHAFIN,FECHABAJ,ACUMULADA");
		b.append(" FROM AMORTIZ ");
		if (code == null)
			b.append("ORDER BY TIPO,CODIGO");
		else
			b.append("WHERE TIPO=" + code + " AND CODIGO=" + type);
		selectAmortsStmt = prepare(b.toString());
	}

	/**
	 * Fetch size 1 on the two indexed lookups, as only their first row is read.
	 */
	private void prepareStatements() throws SQLException {
		StringBuilder b = new StringBuilder();
		b.append("UPDATE AMORTIZ SET FECHAFIN=NULL,");
		b.append("ACUMULADA=ACUMULADA-? WHERE TIPO=? AND CODIGO=?");
		updateAccumStmt = prepare(b.toString());
		b.setLength(0);
		b.append("SELECT FECHAINI FROM AMORDAT ORDER BY ");
		b.append("TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?");
		selectAmortDatesStmt = prepare(b.toString());
		selectAmortDatesStmt.setFetchSize(1);
		b.setLength(0);
		b.append("SELECT COSTEINI-RESIDUAL+ACUMIMP FROM AMORDAT ");
		b.append("WHERE TIPO=? AND CODIGO=? AND FECHAINI=?");
		selectCostStmt = prepare(b.toString());		
		b.setLength(0);
		b.append("SELECT FECHAINI,FECHA,IMPORTE,ASIENTO FROM AMORLIN ");
		b.append("ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?");
		selectAmortLinesStmt = prepare(b.toString());
		selectAmortLinesStmt.setFetchSize(1);
		b.setLength(0);
		b.append("DELETE FROM AMORLIN WHERE ");
		b.append("TIPO=? AND CODIGO=? AND FECHAINI=? AND FECHA=?");
		deleteAmortLineStmt = prepare(b.toString());
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(selectAmortsStmt);
		selectAmortsStmt = null;
		closeQuietly(updateAccumStmt);
		updateAccumStmt = null;
		closeQuietly(selectAmortDatesStmt);
		selectAmortDatesStmt = null;
		closeQuietly(selectCostStmt);
		selectCostStmt = null;
		closeQuietly(selectAmortLinesStmt);
		selectAmortLinesStmt = null;
		closeQuietly(deleteAmortLineStmt);
		deleteAmortLineStmt = null;
		closeQuietly(journal);
		journal = null;
	}

}
