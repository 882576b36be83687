/*
 * Builds the rows of a party's record sheet from a single request map and streams them out through
 * fetchRow. processArray closes any earlier queries, then loadFromMap runs the main query over the
 * party table joined with CONTACTOS and only prepares the classification and contact-segment
 * queries. Each fetchRow call first drains a queue of buffered rows, then any registered
 * subqueries, and only then reads the next party. For that party it queues the party row and its
 * classification rows and registers its contact segments as a subquery. Every row shares one row
 * type that is the union of all columns, and subclasses add to it through addColumn and the
 * buildSelect, fillRow and processMainRow hooks.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.util.ArrayDeque;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Prepares the rows of the record (ficha) of a party.
 */
public class PartyRecord extends client.jdbc.RowTypedSession {

	/**
	 * Runs in loadMainQuery and stays open while fetchRow walks it; it is null before processArray
	 * and again after close.
	 */
	private SQLQuery mainQuery;
	private SQLQuery classQuery; // to select TIPOS from CLITIPOS, etc.
	private SQLQuery segmentQuery; // to select from CONTACTOSEG
	// maps from DB column name to sql row column name
	private LinkedHashMap columnMap = new LinkedHashMap();
	// Subsidiary queries by sql row table name
	private LinkedHashMap subQueries = new LinkedHashMap();
	/**
	 * Name of the party table; it is the first FROM table, and its first one or three letters form
	 * the segment key and the classification table names.
	 */
	private final String partyType;
	/**
	 * One layout for every row this session emits; main, classification, segment and subclass rows
	 * each fill only their own columns.
	 */
	protected final SQLRowType rowType = new SQLRowType();
	/**
	 * Holds rows waiting for fetchRow, returned first-in first-out.
	 */
	private ArrayDeque rowBuffer = new ArrayDeque();

	public PartyRecord(String partyType) {
		this.partyType = partyType;
		// Registered first, so the column map is never empty when buildSelect takes its first key;
		// the per-party queries also read CODIGO from the main query.
		addColumn("CODIGO", Types.INTEGER);
		addAliasedColumn("X.NOMBREF", "NOMBREF", Types.CHAR);
		addAliasedColumn("X.NOMBREC", "NOMBREC", Types.CHAR);
		addAliasedColumn("X.DOMICILIO", "DOMICILIO", Types.CHAR);
		addAliasedColumn("X.DOMICILIO2", "DOMICILIO2", Types.CHAR);
		addAliasedColumn("X.CPOSTAL", "CPOSTAL", Types.CHAR);
		addAliasedColumn("X.POBLACION", "POBLACION", Types.CHAR);
		addAliasedColumn("X.PROVINCIA", "PROVINCIA", Types.CHAR);
		addAliasedColumn("X.PAIS", "PAIS", Types.CHAR);
		addAliasedColumn("X.DNICIF", "DNICIF", Types.CHAR);
		addAliasedColumn("X.TELEFONO1", "TELEFONO1", Types.CHAR);
		addAliasedColumn("X.TELEFONO2", "TELEFONO2", Types.CHAR);
		addAliasedColumn("X.FAX", "FAX", Types.CHAR);
		addAliasedColumn("X.EMAIL", "EMAIL", Types.CHAR);
		addAliasedColumn("X.WEB", "WEB", Types.CHAR);
		addAliasedColumn("X.CONTACTO", "CONTACTO", Types.CHAR);
		addAliasedColumn("X.OBSERV", "OBSERV", Types.CHAR);

		// These columns are not in the column map; only the classification and contact-segment
		// code fills them.
		rowType.add("CLASIFIC_CODIGO", Types.CHAR);
		rowType.add("CLASIFIC_NOMBRE", Types.CHAR);
		rowType.add("TABLA", Types.CHAR);
		rowType.add("CONTACTOSEG_FECHA", Types.DATE);
		rowType.add("CONTACTOSEG_OPERARIO", Types.CHAR);
		rowType.add("CONTACTOSEG_CONCEPTO", Types.CHAR);
		rowType.add("CONTACTOSEG_OBSERV", Types.CHAR);
	}

	protected void addColumn(String name, int type) {
		addAliasedColumn(name, name, type);
	}

	protected void addAliasedColumn(String name, String alias, int type) {
		// A repeated DB column would overwrite its alias in the map while still adding a second
		// column to the row type.
		assert !columnMap.containsKey(name);
		columnMap.put(name, alias);
		rowType.add(alias, type);
	}

	@Override
	public void processArray(XArray array) throws SQLException {
		// Drops the queries of any previous request, so the same session can be reused.
		close();
		setRowType(rowType);
		// Only the first map is read; with assertions off, any extra elements are ignored.
		assert array.size() == 1;
		loadFromMap((XMap) array.get(0));
	}

	protected void loadFromMap(XMap map) throws SQLException {
		loadMainQuery(map);
		loadClassifications(map);
		loadContactSegments(map);
	}

	private void loadMainQuery(XMap map) throws SQLException {
		int paramIndex;
		Integer startCode = map.getInteger("INICIO");
		Integer endCode = map.getInteger("FIN");
		String typeTable = null;
		String typeColumn = null;
		Boolean allTypes = map.getBoolean("TIPTODOS");
		XArray typeCodes = (XArray) map.get("TIPTIPOS");
		// A TIPTIPOS list turns on filtering by party type through TIPOS_COMPROBAR, which needs
		// the link table and its party column; any other party type throws AssertionError.
		if (typeCodes != null) {
			// get type table and column from party type:
			if (partyType.equals("CLIENTES")) {
				typeTable = "CLITIPOS";
				typeColumn = "CLIENTE";
			} else if (partyType.equals("PROVEEDORES")) {
				typeTable = "PROTIPOS";
				typeColumn = "PROVEEDOR";
			} else if (partyType.equals("ACREEDORES")) {
				typeTable = "ACRTIPOS";
				typeColumn = "ACREEDOR";
			} else {
				throw new AssertionError();
			}
		}

		StringBuilder selectList = new StringBuilder();
		StringBuilder fromList = new StringBuilder();
		StringBuilder whereList = new StringBuilder();
		buildSelect(map, selectList, fromList, whereList);

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT " + selectList);
		sql.append(" FROM " + fromList);
		if (typeCodes != null) {
			// Its four placeholders are bound below in this order: table, column, the TIPTODOS
			// flag and the code list.
			sql.append(",TIPOS_COMPROBAR (?,?,CODIGO,?,?)");
		}
		sql.append(" WHERE " + whereList);
		// Parties with FBAJA set are excluded unless INICIO and FIN give the same code, so a
		// lookup of one code still finds such a party.
		if (startCode == null || !startCode.equals(endCode)) {
			sql.append(" AND X.FBAJA=NULL");
		}
		if (typeCodes != null) {
			sql.append(" AND TIPOS_COMPROBAR");
		}
		sql.append(" ORDER BY CODIGO");
		// Example: INICIO=FIN=7 gives INDEX CODIGO=7; INICIO=5 with FIN=9 gives INDEX
		// CODIGO>5,CODIGO<9; INICIO=5 alone gives INDEX CODIGO>5.
		if (startCode != null || endCode != null) {
			sql.append(" INDEX ");
			if (startCode != null && startCode.equals(endCode)) {
				sql.append("CODIGO=" + startCode);
			} else {
				if (startCode != null) {
					sql.append("CODIGO>" + startCode);
					if (endCode != null)
						sql.append(',');
				}
				if (endCode != null) {
					sql.append("CODIGO<" + endCode);
				}
			}
		}
		mainQuery = createQuery(sql.toString());
		// Parameters exist only when the TIPOS_COMPROBAR placeholders were added above.
		if (typeCodes != null) {
			paramIndex = 1;
			mainQuery.set(paramIndex++, typeTable);
			mainQuery.set(paramIndex++, typeColumn);
			mainQuery.set(paramIndex++, allTypes);
			mainQuery.set(paramIndex++, typeCodes);
		}
		mainQuery.run();
	}

	protected void buildSelect(XMap map, StringBuilder selectList,
			StringBuilder fromList, StringBuilder whereList) {
		Iterator iterator = columnMap.keySet().iterator();
		// Select expressions are listed in the order they were registered through addColumn.
		selectList.append((String) iterator.next());
		while (iterator.hasNext())
			selectList.append("," + (String) iterator.next());
		// Subclass overrides call this first and then append text that starts with a comma or AND,
		// which fits only after this base text.
		fromList.append(partyType + ",CONTACTOS X");
		whereList.append("TIPO=X.TIPO AND CODIGO=X.CODIGO");
	}

	/**
	 * fetchRow calls this before loading classifications, so the party row comes first.
	 */
	private void buildRow(SQLQuery query) {
		SQLRow row = newRow();
		fillRow(query, row);
		addRow(row);
	}

	protected void fillRow(SQLQuery query, SQLRow row) {
		Iterator iterator = columnMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			// Copies each select expression from the current row under its alias, for example
			// X.NOMBREF into NOMBREF.
			row.set((String) entry.getValue(), query.get((String) entry.getKey()));
		}
	}

	/**
	 * Same mapping as the type filter in loadMainQuery; REPRESENTANTES and any other type throw
	 * AssertionError.
	 */
	private String getPartyKey() {
		// Key column used in the classification query
		if (partyType.equals("CLIENTES")) {
			return "CLIENTE";
		} else if (partyType.equals("PROVEEDORES")) {
			return "PROVEEDOR";
		} else if (partyType.equals("ACREEDORES")) {
			return "ACREEDOR";
		} else {
			throw new AssertionError();
		}
	}

	private void loadClassifications(XMap map) throws SQLException {
		Boolean flag = map.getBoolean("CLASIFICACION");
		if (flag == null || !flag)
			return;
		// Example: CLIENTES gives type table TIPOSCLI and link table CLITIPOS, keyed by CLIENTE.
		String typeTable = "TIPOS" + partyType.substring(0, 3);
		String linkTable = partyType.substring(0, 3) + "TIPOS";
		String partyKey = getPartyKey();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT TIPO,T.NOMBRE");
		sql.append(" FROM " + linkTable + "," + typeTable + " T");
		sql.append(" WHERE TIPO=T.CODIGO");
		sql.append(" ORDER BY " + partyKey);
		sql.append(" INDEX " + partyKey + "=?");
		classQuery = createQuery(sql.toString());
	}

	private void loadClassificationRows(SQLQuery query) throws SQLException {
		if (classQuery == null) {
			return;
		}
		// Reads CODIGO from the current main row, so this must run before fetchRow advances the
		// main query.
		classQuery.set(1, query.get("CODIGO"));
		classQuery.run();

		while (classQuery.hasNext()) {
			SQLRow row = newRow();
			row.set("CLASIFIC_CODIGO", classQuery, "TIPO");
			row.set("CLASIFIC_NOMBRE", classQuery, "T.NOMBRE");
			addRow(row);
			classQuery.next();
		}
	}

	/**
	 * Final, so every extra row goes through the queue that fetchRow drains before anything else.
	 */
	protected final void addRow(SQLRow row) {
		rowBuffer.enqueue(row);
	}

	/**
	 * Hook called once per party after its classification rows; overrides must call super to keep
	 * the segment subquery.
	 */
	protected void processMainRow(SQLQuery query) throws SQLException {
		loadContactSegmentRows(query);
	}

	// Adds a subquery to be expanded as a table.
	protected final void addSubQuery(String name, SQLQuery query) {
		// Re-putting a name still in the map replaces its query without changing its place, and
		// fetchRow serves subqueries in map order.
		subQueries.put(name, query);
	}

	private void loadContactSegments(XMap map) throws SQLException {
		Boolean flag = map.getBoolean("CONTACTOSEG");
		if (flag == null || !flag)
			return;
		// For example, CLIENTES gives CONTIP='C'.
		String partyCode = partyType.substring(0, 1);
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT FECHA,O.NOMBREF,T.NOMBRE,OBSERV ");
		sql.append("FROM CONTACTOSEG,CONTACTOS O,SEGTIPOS T ");
		sql.append("WHERE 'O'=O.TIPO AND OPERARIO=O.CODIGO ");
		sql.append("AND SEGTIPO=T.CODIGO ");
		// Sorting in descending order returns the latest FECHA first.
		sql.append("ORDER BY CONTIP DESC,CONCOD DESC,FECHA DESC,LINEA DESC ");
		sql.append("INDEX CONTIP='" + partyCode + "',CONCOD=?");
		XDate segmentDate = (XDate) map.get("FECHASEG");
		if (segmentDate != null) {
			// Keeps only segments dated before FECHASEG, splicing in the date's string form.
			sql.append(",FECHA<'" + segmentDate + "'");
		}
		segmentQuery = createQuery(sql.toString());
	}

	private void loadContactSegmentRows(SQLQuery query)
			throws SQLException {
		if (segmentQuery != null) {
			segmentQuery.set(1, query.get("CODIGO"));
			segmentQuery.run();
			// Registered rather than buffered, so its rows come out only once the buffer is empty.
			addSubQuery("CONTACTOSEG", segmentQuery);
		}
	}

	protected String joinGroupedCode(SQLQuery query,
			String firstColumn, String secondColumn, String thirdColumn,
			String fourthColumn, String fifthColumn) {

		String value = query.getString(firstColumn);
		// Fewer than four characters, or null, yields null; more than four is taken as a complete
		// code and returned ungrouped.
		if (value == null || value.length() < 4) {
			return null;
		} else if (value.length() > 4) {
			return value;
		}

		// With exactly four characters, the first part is joined with each non-null later part.
		StringBuilder joined = new StringBuilder();
		joined.append(value);
		if ((value = query.getString(secondColumn)) != null) {
			joined.append(value);
		}
		if ((value = query.getString(thirdColumn)) != null) {
			joined.append(value);
		}
		if ((value = query.getString(fourthColumn)) != null) {
			joined.append(value);
		}
		if ((value = query.getString(fifthColumn)) != null) {
			joined.append(value);
		}

		// group the digits in blocks of four
		for (int pos = 4; pos + 1 < joined.length(); pos += 5) {
			// Each insert lengthens the text by one, hence steps of five; 24 characters give six
			// blocks of four separated by five spaces, and a single leftover last character stays
			// in the last block.
			joined.insert(pos, ' ');
		}
		return joined.toString();
	}

	protected SQLRow createSubRow(String name) throws SQLException {
		if ("CONTACTOSEG".equals(name)) {
			SQLRow row = newRow();
			// Once the cursor is exhausted, the row carries no data, and fetchRow still returns it
			// with only TABLA set.
			if (!segmentQuery.hasNext()) {
				return row;
			}
			row.set("CONTACTOSEG_FECHA", segmentQuery, "FECHA");
			row.set("CONTACTOSEG_OPERARIO", segmentQuery, "O.NOMBREF");
			row.set("CONTACTOSEG_CONCEPTO", segmentQuery, "T.NOMBRE");
			row.set("CONTACTOSEG_OBSERV", segmentQuery, "OBSERV");
			return row;
		}
		// Only CONTACTOSEG is handled here; a subclass that registers another subquery must
		// override this method.
		throw new SQLException("No se ha le\u00eddo la tabla: " + name);
	}

	@Override
	public final SQLRow fetchRow() throws SQLException {
		// First, return buffered rows
		if (!rowBuffer.isEmpty()) {
			return (SQLRow) rowBuffer.removeFirst();
		}
		// Read from subquery
		if (!subQueries.isEmpty()) {
			// Always serves the earliest-registered subquery until that subquery is removed.
			String subQueryName = (String) ((Map.Entry) subQueries.entrySet()
					.iterator().next())
					.getKey();
			SQLQuery subQuery = (SQLQuery) subQueries.get(subQueryName);
			// Removed once it has no current row, yet one more row is still built: a subquery with
			// n rows yields n+1 rows, and the last has only TABLA set.
			if (!subQuery.hasNext()) {
				subQueries.remove(subQueryName);
			}
			SQLRow row = createSubRow(subQueryName);
			row.set("TABLA", subQueryName);
			if (subQuery.hasNext()) {
				subQuery.next();
			}
			return row;
		}
		// Otherwise, get main query:
		if (rowBuffer.isEmpty() && mainQuery.hasNext()) {
			buildRow(mainQuery);
			// Order matters: the party row is queued first, then its classifications, then
			// processMainRow may queue more rows or register subqueries, and each of them reads
			// CODIGO before next() moves on.
			loadClassificationRows(mainQuery);
			processMainRow(mainQuery);
			mainQuery.next();
		}
		// Null once the main query is exhausted, which ends the stream.
		return rowBuffer.isEmpty() ? null : (SQLRow) rowBuffer.removeFirst();
	}

	@Override
	public void close() throws SQLException {
		// Each query is nulled after closing, so the per-party loaders skip any query that the
		// next request does not prepare.
		closeQuietly(mainQuery);
		mainQuery = null;
		closeQuietly(classQuery);
		classQuery = null;
		closeQuietly(segmentQuery);
		segmentQuery = null;
	}

}
