/*
 * Produces one row per account with the debit and credit sums up to the end date from
 * SUMAS_CUENTA. When a concept is given, the matching APUNTES movements are added. processArray
 * derives a code-range suffix and then opens either one summary and one movement query on the
 * session connection, or a pair per company connection. fetchRow either walks the single summary
 * query or merges the company queries by account code, summing their amounts. The same outputRow
 * is refilled and returned on every call.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
	Mayor de Cuentas por Empresa o Global.
	rowType:
	CODIGO: CUENTAS.CODIGO.
	NOMBRE: CUENTAS.NOMBRE.
	DEBE,HABER: SUMAS_CUENTA a la fecha final, más los apuntes del concepto.
*/
public class SumsAndBalancesQuery extends client.jdbc.RowTypedSession {
	private static final SQLRowType columns = new SQLRowType();

	static {
		columns.add("CODIGO", Types.CHAR);
		columns.add("NOMBRE", Types.CHAR);
		columns.add("DEBE", Types.DECIMAL);
		columns.add("HABER", Types.DECIMAL);
	}

	/** La cuenta inicial, o null. */
	private String fromCode;
	/** La cuenta final, o null. */
	private String toCode;
	/** "9" con la diferencia NIVMOV-level, o null. */
	private String upperBoundSuffix;
	/** El concepto, o null. */
	private Integer concept;
	/** La fecha final, o null. */
	private XDate endDate;
	/** El nivel. */
	private int level;
	/** La consulta de SUMAS_CUENTA. */
	private SQLQuery summaryQuery;
	/** La consulta de apuntes, o null. */
	private SQLQuery movementQuery;
	/** Una consulta de sumas x cada empresa. */
	private SQLQuery[] companyQueries;
	/** Consultas que añadir a los contadores en consolidado. */
	private SQLQuery[] companyMovementQueries;
	/** Las conexiones para el consolidado, o null. */
	private CompanyGroupConnections connections;

	/** Salida. */
	private final SQLRow outputRow = newRowOf(columns);

	public SumsAndBalancesQuery() {}

	@Override
	public void processArray(final XArray args) throws SQLException {

		Iterator<?> it = args.iterator();
		// Six arguments are read in order: from code, to code, level, end date, concept and
		// consolidated flag. Level must not be null, since it is unboxed.
		fromCode = (String)it.next();
		toCode = (String)it.next();
		level = (Integer)it.next();
		endDate = XDate.get(it.next());
		concept = (Integer)it.next();
		boolean consolidado = ((Boolean)it.next()).booleanValue();

		assert !it.hasNext();

		close();

		// This must run before the movement queries are built, because their text depends on
		// upperBoundSuffix.
		computePadding();
		if (consolidado)
			openCompanyQueries();
		else {
			summaryQuery = buildBalanceQuery (getConnection());
			movementQuery = buildMovementQuery (getConnection());
		}
	}

	/**
	 * With a concept, the end date must be non-null and equal FECHA0 for concept 1, or FECHA12
	 * otherwise. Below NIVMOV one '9' is added per missing level. For example, level 3 with NIVMOV
	 * 6 gives "999", so account 430 matches movements from 430 to 430999.
	 */
	private void computePadding() throws SQLException {

		upperBoundSuffix = null;
		if (concept == null) return;

		try (PreparedStatement stmt = prepare(
			"SELECT NIVMOV,FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1")) {
			ResultSet result = stmt.executeQuery();
			result.next();
			int nivmov = result.getInt("NIVMOV");
			if (concept.intValue() == 1) {
				if (!endDate.equals(result.getObject("FECHA0")))
					throw new SQLException("La fecha fin incorrecta.");
			} else {
				assert concept.intValue() == 2
					|| concept.intValue() == 3;
				if (!endDate.equals(result.getObject("FECHA12")))
					throw new SQLException("La fecha fin incorrecta.");
			}

			if (level < nivmov) {
				StringBuilder tmp = new StringBuilder(nivmov - level);
				for (int i = level; i < nivmov; i++) tmp.append('9');
				upperBoundSuffix = tmp.toString();
			}
		}
	}

	/**
	 * Position i of both arrays refers to the same connection, taken in the map's value order.
	 */
	private void openCompanyQueries() throws SQLException {
		if (connections == null) {
			connections = new CompanyGroupConnections();
			connections.attach(this);
		}
		TreeMap<?, Connection> connections = this.connections.getConnections();
		companyQueries = new SQLQuery[connections.size()];
		companyMovementQueries = new SQLQuery[connections.size()];
		int i = 0;
		for (Connection co: connections.values()) {
			companyQueries[i] = buildBalanceQuery (co);
			companyMovementQueries[i] = buildMovementQuery (co);
			i++;
		}
	}

	/**
	 * Runs at once. The from code is bound before the to code, matching the order the placeholders
	 * are appended.
	 */
	private SQLQuery buildBalanceQuery (final Connection co) throws SQLException {
		// Tenemos saldos si DEBE<>0 OR HABER<>0.
		StringBuilder query = new StringBuilder();
		query.append("SELECT CODIGO,NOMBRE,S.DEBE,S.HABER ");
		query.append("FROM CUENTAS,SUMAS_CUENTA(CODIGO,'" + endDate + "') S ");
		query.append("WHERE S.DEBE<>0 OR S.HABER<>0 ");
		query.append("ORDER BY NIVEL,CODIGO INDEX NIVEL=" + level);
		if (fromCode != null) query.append(",CODIGO>?");
		if (toCode != null) query.append(",CODIGO<?");
		SQLQuery q = new SQLQuery(co, query.toString());
		int param = 1;
		if (fromCode != null) q.set(param++, fromCode);
		if (toCode != null) q.set(param++, toCode);
		q.run();
		return q;
	}

	/**
	 * Returns an unrun query, or null without a concept. Concept 3 covers concepts 2 and 3, and
	 * any value outside 1 to 3 throws. Without a suffix the account is matched exactly, via
	 * CUENTA=?.
	 */
	private SQLQuery buildMovementQuery (final Connection co) throws SQLException {
		if (concept == null) return null;

		StringBuilder query = new StringBuilder();
		query.append("SELECT ESDEBE,VALOR FROM APUNTES ");
		query.append("WHERE ");
		switch (concept.intValue()) {
		case 1:
		case 2:
			query.append("CONCEP=" + concept);
			break;
		case 3:
			query.append("(CONCEP=2 OR CONCEP=3)");
			break;
		default:
			throw new SQLException("Concepto erróneo: " + concept);
		}

		if (upperBoundSuffix != null) query.append(" AND CUENTA>=? AND CUENTA<=? ");
		query.append(" ORDER BY CUENTA,FECHA INDEX ");
		if (upperBoundSuffix == null) query.append("CUENTA=?,");
		query.append("FECHA='" + endDate + "'");

		return new SQLQuery(co, query.toString());
	}

	/**
	 * Adds each VALOR onto DEBE or HABER of outputRow, so CODIGO must already be set.
	 */
	private void addMovements (final SQLQuery q) throws SQLException {
		String code = outputRow.getString("CODIGO");
		q.set(1, code);
		if (upperBoundSuffix != null) q.set(2, code + upperBoundSuffix);
		q.run();
		while (q.hasNext()) {
			boolean esDebe = q.getBoolean(1);
			BigDecimal valor = q.getBigDecimal(2);
			outputRow.add((esDebe ? "DEBE" : "HABER"), valor);
			q.next();
		}
	}

	private SQLRow nextSummaryRow() throws SQLException {
		if (!summaryQuery.hasNext()) return null;

		// CODIGO,NOMBRE,DEBE,HABER de SUMAS_CUENTA, sin movimiento.
		for (int i = 1; i <= 4; i++)
			outputRow.set(i, summaryQuery.get(i));
		// The query advances before the movements are added, and addMovements reads the code from
		// outputRow.
		summaryQuery.next();
		if (concept != null) {
			if (concept.intValue() == 1) {
				// No mostrarlo cuando el concepto es de apertura.
				outputRow.set("DEBE", DecimalConstants.ZERO);
				outputRow.set("HABER", DecimalConstants.ZERO);
			}
			addMovements (movementQuery);
		}
		return outputRow;
	}

	/**
	 * Picks the smallest current code across companies, keeping the name of the first query
	 * holding it. Every query on that code then adds its sums and advances. For example, heads 430
	 * and 400 yield 400 now and 430 next. Ascending codes in each query are assumed.
	 */
	private SQLRow nextMergedRow() throws SQLException {
		// Elegir mínimo.
		String nextCode = null;
		BigDecimal sumDebe = DecimalConstants.ZERO;
		BigDecimal sumHaber = DecimalConstants.ZERO;
		for (SQLQuery q: companyQueries) {
			if (!q.hasNext()) continue;
			String code = q.getString(1);
			if (nextCode == null || code.compareTo(nextCode) < 0) {
				nextCode = code;
				outputRow.set("NOMBRE", q.get(2));
			}
		}
		if (nextCode == null) return null;

		// Sumar.
		boolean add = concept == null || concept.intValue() != 1;
		// For concept 1 the sums stay zero, but each matching query still advances.
		for (SQLQuery q: companyQueries) {
			if (!q.hasNext() || !nextCode.equals(q.getString(1))) continue;
			if (add) {
				sumDebe = sumDebe.add(q.getBigDecimal(3));
				sumHaber = sumHaber.add(q.getBigDecimal(4));
			}
			q.next();
		}
		outputRow.set("CODIGO", nextCode);
		outputRow.set("DEBE", sumDebe);
		outputRow.set("HABER", sumHaber);

		if (concept != null) for (SQLQuery q: companyMovementQueries) addMovements(q);

		return outputRow;
	}

	@Override
	public SQLRow fetchRow() throws SQLException {
		// companyQueries is set only in consolidated mode.
		if (companyQueries == null)
			return nextSummaryRow();
		else	
			return nextMergedRow();
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(summaryQuery);
		summaryQuery = null;
		closeQuietly(movementQuery);
		movementQuery = null;
		if (companyQueries != null) {
			for (SQLQuery q: companyQueries) closeQuietly(q);
			companyQueries = null;
		}
		if (companyMovementQueries != null) {
			for (SQLQuery q: companyMovementQueries) closeQuietly(q);
			companyMovementQueries = null;
		}
		// Releasing the group connections makes the next consolidated run open them again.
		closeQuietly(connections);
		connections = null;
	}
}
