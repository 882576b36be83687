/*
 * Lists depreciation entries from AMORTIZ, filtered by acquisition dates, type, method, and either
 * an extra condition or a null FECHABAJ, loading each entry's detail through a DepreciationLoader.
 * processArray reads five positional parameters, closes any previous statement and opens a new
 * cursor. fetchRow advances that cursor, loads the entry for each TIPO/CODIGO pair and returns the
 * shared resultRow, or null at the end. The SQL selects only keys; the method filter is applied in
 * Java after each entry is loaded.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;
import client.jdbc.RowTypedSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class DepreciationQuery extends RowTypedSession {

	@Override
	public void processArray(XArray params) throws SQLException {
		Iterator it = params.iterator();
		typeFilter = (Integer)it.next();
		methodFilter = (Integer)it.next();
		fromDate = (XDate)it.next();
		toDate = (XDate)it.next();
		extraFilter = (String)it.next();
		assert !it.hasNext();
		// Releases the statement from any earlier call before the new one is prepared.
		close();
		openCursor();
	}

	private void openCursor() throws SQLException {
		if (depreciation == null) {
			depreciation = new DepreciationLoader();
			depreciation.attach(this);
		}
		StringBuilder s = new StringBuilder();
		s.append("SELECT TIPO,CODIGO FROM AMORTIZ");
		ArrayList conditions = new ArrayList();
		if (fromDate != null) conditions.add("FECHAADQ>=?");
		if (toDate != null) conditions.add("FECHAADQ<=?");
		// Without an extra filter only entries with FECHABAJ null are listed; a supplied
		// extraFilter replaces that condition and is appended as it stands.
		if (extraFilter == null) conditions.add("FECHABAJ=NULL");
		else conditions.add(extraFilter);
		// For example, with fromDate set, toDate null and no extra filter, this yields " WHERE
		// FECHAADQ>=? AND FECHABAJ=NULL".
		if (conditions.size() > 0) {
			s.append(" WHERE ");
			s.append((String)conditions.get(0));
			for (int i = 1 ; i < conditions.size() ; ++i) {
				s.append(" AND ");
				s.append((String)conditions.get(i));
			}
		}
		s.append(" ORDER BY TIPO,CODIGO");
		if (typeFilter != null) {
			s.append(" INDEX TIPO=?");
		}
		statement = prepare(s.toString());
		// Values are bound in the order their placeholders were appended: dates in the WHERE
		// clause first, then the TIPO index key.
		int param = 1;
		if (fromDate != null) statement.setObject(param++, fromDate);
		if (toDate != null) statement.setObject(param++, toDate);
		if (typeFilter != null) statement.setObject(param++, typeFilter);
		resultSet = statement.executeQuery();
	}

	@Override
	public SQLRow fetchRow() throws SQLException {
		while (resultSet.next()) {
			Integer type = (Integer)resultSet.getObject("TIPO");
			Integer code = (Integer)resultSet.getObject("CODIGO");
			depreciation.loadEntry(type, code);
			SQLRow row = depreciation.fetchRow();
			// An entry whose METODO differs from methodFilter is skipped, and the loop moves on to
			// the next key.
			if ((methodFilter != null) && !methodFilter.equals(row.get("METODO"))) continue;
			BigDecimal initialCost = (BigDecimal)row.get("COSTEINI");
			// The base is initial cost minus residual value, e.g. 1000 - 100 = 900.
			BigDecimal base = initialCost.subtract((BigDecimal)row.get("RESIDUAL"));
			// FIN is "X" when FECHAFIN exists; otherwise FIN is null and the FECHAFIN column shows
			// FECHAPFIN instead.
			String finished = "X";
			XDate finishDate = row.getDate("FECHAFIN");
			if (finishDate == null) {
				finished = null;
				finishDate = row.getDate("FECHAPFIN");
			}
			resultRow.set("TIPO", type);
			resultRow.set("CODIGO", code);
			resultRow.set("COSTEINI", initialCost);
			resultRow.set("BASE", base);
			resultRow.set("COEF", row);
			resultRow.set("VIDAUTIL", row);
			resultRow.set("FECHAADQ", row);
			resultRow.set("FECHAFIN", finishDate);
			resultRow.set("FIN", finished);
			resultRow.set("FECHABAJ", row);
			resultRow.set("MOTIVOBAJ", row);
			resultRow.set("ACUMULADA", row);
			resultRow.set("PENDIENTE", row);
			resultRow.set("NOMBRE", row);
			// METODO is filled with the method's name from M_NOMBRE, not the value methodFilter is
			// compared against.
			resultRow.set("METODO", row.get("M_NOMBRE"));
			// The same resultRow instance is returned on every call.
			return resultRow;
		}
		return null;
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(statement);
		statement = null;
		resultSet = null;
		closeQuietly(depreciation);
	}

	private PreparedStatement statement;
	private ResultSet resultSet;
	private DepreciationLoader depreciation;
	private Integer typeFilter;
	private Integer methodFilter;
	private XDate fromDate, toDate;
	private String extraFilter;

	private final SQLRow resultRow = newRowOf(rowType);
	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("TIPO", Types.INTEGER);
		rowType.add("CODIGO", Types.INTEGER);
		rowType.add("COSTEINI", Types.DECIMAL);
		rowType.add("BASE", Types.DECIMAL);
		rowType.add("COEF", Types.DECIMAL);
		rowType.add("VIDAUTIL", Types.DECIMAL);
		rowType.add("FECHAADQ", Types.DATE);
		rowType.add("FECHAFIN", Types.DATE);
		rowType.add("FIN", Types.CHAR);
		rowType.add("FECHABAJ", Types.DATE);
		rowType.add("MOTIVOBAJ", Types.CHAR);
		rowType.add("ACUMULADA", Types.DECIMAL);
		rowType.add("PENDIENTE", Types.DECIMAL);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("METODO", Types.CHAR);
	}
}
