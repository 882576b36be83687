/*
 * Loads a CSV file into the database table named after the file, updating rows that match key
 * columns and inserting the rest. importCsv opens the reader and connection from the arguments,
 * disables autocommit, locks every table and reads two header lines: column types, then column
 * names, where a leading '*' marks a key column. It builds an INSERT, plus an UPDATE filtered on
 * the keys when any exist, runs them for each data row and commits once at the end. The method
 * ends the JVM with System.exit on every path, including after a failure.
 */
package app.accounting;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import client.jdbc.ConnectionFactory;

public class CsvTableImporter {

	public static void importCsv(String[] args) {
		if (args.length == 0 || args[0].equals("-?") || args[0].equals("-help")) {
			System.out.println("""
					
					Actualizar tabla desde csv

					PARAMETROS:  URL login password TABLA.csv
					             [separador separadorTexto comaDecimal formatoFecha]

					Por defecto:  ; " , dd/MM/yyyy
					""");
			System.exit(0);
		}
		for (int n = 0; n < args.length; ++n) {
			System.out.println("PARAMETRO " + n + ":  " + args[n]);
		}
		// Arguments 0–2 are used by connect and argument 3 onward by createCsvReader, so at least
		// four are required.
		try (var in = createCsvReader(args)) {
			try (var con = connect(args)) {
				con.setAutoCommit(false);
				lockTables(con);
				var tableName = tableNameFromPath(args[3]);
				var columnTypes = new ArrayList<>();
				var columnNames = new ArrayList<String>();
				var keyColumns = new HashSet<String>();
				readHeader(in, columnTypes, columnNames, keyColumns);
				var queryParams = new ArrayList<Integer>();
				// queryParams gets the CSV column indexes in bind order: non-key columns first,
				// then key columns, each group in header order. The UPDATE lists SET columns and
				// WHERE keys in the same order, so one list binds both statements.
				var stmt = buildInsert(con, tableName, columnNames, keyColumns, queryParams);
				try (stmt) {
					// A null resource in try-with-resources is allowed and is simply not closed,
					// so a table without keys runs inserts only.
					var stmtUpdate = keyColumns.isEmpty() ? null : buildUpdate(con, tableName, columnNames, keyColumns);
					try (stmtUpdate) {
						int rowNumber = 1;
						var values = new Object[columnNames.size()];
						// Lines with no column are skipped without numbering, but nextLine still
						// advances past them.
						while (in.hasChar()) {
							if (in.hasColumn()) {
								System.out.println("Guardando fila: " + rowNumber++);
								readRow(in, columnTypes, values);
								if (stmtUpdate != null) {
									bindParams(stmtUpdate, values, queryParams);
									// An update count of zero means no row matched the key values,
									// so the row is inserted instead.
									if (stmtUpdate.executeUpdate() <= 0) {
										bindParams(stmt, values, queryParams);
										stmt.executeUpdate();
									}
								} else {
									bindParams(stmt, values, queryParams);
									stmt.executeUpdate();
								}
							}
							in.nextLine();
						}
						con.commit();
					}
				}
			}
		} catch (Throwable e) {
			lib.util.Diagnostics.printError(e);
		} finally {
			System.exit(0);
		}
	}

	/**
	 * Takes the upper-cased file name between the last '/' or '\' and ".CSV", e.g.
	 * "data/Clientes.csv" gives fPos 5, extPos 13 and "CLIENTES". Without a ".CSV" after the last
	 * separator, the whole upper-cased path is returned.
	 */
	protected static String tableNameFromPath(String path) {
		var name = path.toUpperCase();
		var fPos = 1 + Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		var extPos = name.indexOf(".CSV", fPos);
		if (extPos > 0) {
			name = name.substring(fPos, extPos);
		}
		return name;
	}

	/**
	 * Optional arguments 4–7 override the field separator, text quote, decimal separator and date
	 * pattern. A missing one falls back to its default, so later ones can only be given if earlier
	 * ones are.
	 */
	public static CsvReader createCsvReader(String[] args) throws IOException {
		int paramsIdx = 3;
		String fileName = args[paramsIdx++];
		boolean isInput = false;
		char fieldSeparator = charParam(args, paramsIdx++, ';');
		char textSeparator = charParam(args, paramsIdx++, '"');
		char decimalSeparator = charParam(args, paramsIdx++, ',');
		String dateFormat = stringParam(args, paramsIdx++, "dd/MM/yyyy");

		return new CsvReader(fileName, isInput, fieldSeparator, textSeparator, decimalSeparator, dateFormat);
	}

	protected static char charParam(String[] args, int n, char def) {
		if (n >= args.length) {
			return def;
		}
		// The length check only runs with assertions enabled. Otherwise only the first character
		// of a longer argument is used.
		assert (args[n].length() == 1);
		return args[n].charAt(0);
	}

	protected static String stringParam(String[] args, int n, String def) {
		if (n >= args.length) {
			return def;
		}
		return args[n];
	}

	public static Connection connect(String[] args) throws SQLException {
		int paramIdx = 0;
		String host = args[paramIdx++];
		String login = args[paramIdx++];
		String password = args[paramIdx++];
		return ConnectionFactory.connect("jdbc:bd4://" + host, login, password);
	}

	public static void lockTables(Connection con) throws SQLException {
		try (var stmt = con.createStatement()) {
			stmt.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
		}
	}

	/**
	 * Type names are case-insensitive, and any other name fails the import. Key names keep their
	 * '*' in both colnames and keys, so later lookups must use the prefixed form.
	 */
	protected static void readHeader(CsvReader in, ArrayList coltypes, ArrayList<String> colnames, HashSet<String> keys) throws IOException {
		while (in.hasColumn()) {
			String type = in.readString().toUpperCase();
			if (type.equals("CHAR")) {
				coltypes.add(Types.CHAR);
			} else if (type.equals("INTEGER")) {
				coltypes.add(Types.INTEGER);
			} else if (type.equals("DECIMAL")) {
				coltypes.add(Types.DECIMAL);
			} else if (type.equals("DATE")) {
				coltypes.add(Types.DATE);
			} else if (type.equals("TIME")) {
				coltypes.add(Types.TIME);
			} else if (type.equals("BIT")) {
				coltypes.add(Types.BIT);
			} else {
				throw new IOException("Tipo erróneo: " + type);
			}
		}
		in.nextLine();
		while (in.hasColumn()) {
			String name = in.readString();
			if (name.charAt(0) == '*') {
				keys.add(name);
			}
			colnames.add(name);
		}
		in.nextLine();

		if (colnames.size() != coltypes.size()) {
			throw new IOException("Número de columnas != tipos");
		}
	}

	private static PreparedStatement buildInsert(Connection con, String tableName, ArrayList<String> colnames, HashSet<String> keys, ArrayList<Integer> queryParams) throws SQLException {
		var sql = new StringBuilder();
		sql.append("INSERT INTO " + tableName + " (");
		var base = sql.length();
		for (int n = 0; n < colnames.size(); ++n) {
			var name = colnames.get(n);
			if (!keys.contains(name)) {
				if (sql.length() > base) {
					sql.append(',');
				}
				sql.append(name);
				queryParams.add(n);
			}
		}
		for (int n = 0; n < colnames.size(); ++n) {
			var name = colnames.get(n);
			if (keys.contains(name)) {
				if (sql.length() > base) {
					sql.append(',');
				}
				assert (name.charAt(0) == '*');
				sql.append(name.substring(1));
				queryParams.add(n);
			}
		}
		// A placeholder is emitted for every column, matching the total number of entries added to
		// queryParams.
		sql.append(") VALUES (?");
		for (int i = 1; i < colnames.size(); ++i) {
			sql.append(",?");
		}
		sql.append(')');
		assert (colnames.size() == queryParams.size());
		return con.prepareStatement(sql.toString());
	}

	private static PreparedStatement buildUpdate(Connection con, String tableName, ArrayList<String> colnames, HashSet<String> keys) throws SQLException {
		// CASCADE is added only when every unprefixed column also appears as a '*' key.
		boolean updateAll = true;
		for (var name : colnames) {
			if (name.charAt(0) != '*' && !keys.contains("*" + name)) {
				updateAll = false;
				break;
			}
		}
		var sql = new StringBuilder();
		sql.append("UPDATE ");
		if (updateAll) {
			sql.append("CASCADE ");
		}
		sql.append(tableName);
		var base = sql.length();
		for (var name : colnames) {
			if (!keys.contains(name)) {
				sql.append(sql.length() == base ? " SET " : ",");
				sql.append(name).append("=?");
			}
		}
		base = sql.length();
		for (var name : colnames) {
			if (keys.contains(name)) {
				assert (name.charAt(0) == '*');
				sql.append(sql.length() == base ? " WHERE " : " AND ");
				sql.append(name.substring(1)).append("=?");
			}
		}
		return con.prepareStatement(sql.toString());
	}

	/**
	 * Columns missing at the end of a line become null. Every slot is reassigned on each call, so
	 * the shared array carries nothing over from the previous row.
	 */
	protected static void readRow(CsvReader in, ArrayList coltypes, Object[] row) throws IOException {
		assert (coltypes.size() == row.length);
		for (int n = 0; n < row.length; ++n) {
			Object value = null;
			if (in.hasColumn()) {
				value = readValue(in, (Integer)coltypes.get(n));
			}
			row[n] = value;
		}
	}

	private static void bindParams(PreparedStatement stmt, Object[] row, ArrayList<Integer> queryParams) throws SQLException {
		int n = 1;
		for (var param : queryParams) {
			stmt.setObject(n++, row[param]);
		}
	}

	private static Object readValue(CsvReader in, int type) throws IOException {
		Object value;
		switch (type) {
			case Types.DATE:
				value = in.readDate();
				break;
			case Types.TIME:
				value = in.readTime();
				break;
			case Types.INTEGER:
				value = in.readInteger();
				break;
			case Types.DECIMAL:
				value = in.readDecimal();
				break;
			case Types.CHAR:
				value = in.readString();
				break;
			case Types.BIT:
				value = in.readBoolean();
				break;
			// readHeader only stores the six types handled here, so this branch is unreachable for
			// headers it accepted.
			default:
				throw new AssertionError();
		}
		return value;
	}

}
