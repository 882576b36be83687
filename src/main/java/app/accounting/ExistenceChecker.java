/*
 * Checks whether a key value appears in a named table column for a list of TIPO values, and
 * returns the answer as a one-row BIT result. processArray stores the answer, and fetchRow hands
 * it out once. The query is cached for the current table and column, and it is rebuilt when either
 * one changes.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.regex.Pattern;

import lib.util.XArray;

public class ExistenceChecker extends RowTypedSession {

	//*** Constructor

	public ExistenceChecker() {
		resultRow = newRowOf(resultRowType);
	}


	//*** Callback routines

	@Override
	public void processArray(XArray record) throws SQLException {
		Iterator i = record.iterator();
		String tableName = (String) i.next();
		String columnName = (String) i.next();
		Object key = i.next();
		// The fifth element is either an XArray of TIPO values, which must then be the last
		// element, or the first of one or more TIPO strings that run to the end of the record.
		boolean exists = ((Boolean) i.next()).booleanValue();
		XArray list;
		Object types = i.next();
		if (types instanceof XArray) {
			list = (XArray) types;
			assert !i.hasNext();
		} else {
			list = new XArray();
			list.add((String) types);
			while (i.hasNext()) {
				list.add((String) i.next());
			}
		}
		boolean answer = exists(tableName, columnName, key, exists, list);
		rowReady = true;
		resultRow.set(1, Boolean.valueOf(answer));
	}

	@Override
	public SQLRow fetchRow() {
		// The flag is cleared so that each processArray yields exactly one row and the next fetch
		// returns null.
		boolean res = rowReady;
		rowReady = false;
		return res ? resultRow : null;
	}


	//*** Public routines

	public boolean exists(String tableName, String columnName, Object key, boolean exists, XArray list)
			throws SQLException {
		if (!equalValues(this.tableName, tableName) || !equalValues(this.columnName, columnName)) {
			close();
			this.tableName = tableName;
			this.columnName = columnName;
		}
		if (existsQuery == null) {
			// Table and column names are concatenated into the SQL, so they must be plain identifiers
			checkIdentifier(tableName);
			checkIdentifier(columnName);
			existsQuery = prepare("SELECT " + columnName + " FROM " + tableName + " WHERE "
					+ columnName + "=? AND TIPO=?");
		}
		existsQuery.setObject(1, key);
		Iterator i = list.iterator();
		// With exists true, every TIPO must match, and the first one missing returns false; with
		// exists false, the first match returns true. Example: a key found for "P" but not for "A"
		// gives false and true respectively, and an empty list returns exists.
		while (i.hasNext()) {
			existsQuery.setObject(2, i.next());
			ResultSet rset = existsQuery.executeQuery();
			if (rset.next()) {
				if (!exists) {
					return true;
				}
			} else {
				if (exists) {
					return false;
				}
			}
		}
		return exists;
	}


	//*** Private routines

	private static void checkIdentifier(String name) throws SQLException {
		if (name != null && !IDENTIFIER.matcher(name).matches()) {
			throw new SQLException("Invalid identifier: " + name);
		}
	}


	//*** Object routines

	@Override
	public void close() throws SQLException {
		closeQuietly(existsQuery);
		existsQuery = null;
	}


	//*** Private data

	private PreparedStatement existsQuery;
	private String tableName;
	private String columnName;
	private boolean rowReady;
	private final SQLRow resultRow;

	/**
	 * A name must start with a letter or underscore, followed by letters, digits, underscore,
	 * dollar sign or dot, so qualified names pass.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$.]*");

	private static final SQLRowType resultRowType = new SQLRowType();
	static {
		resultRowType.add("VALOR", Types.BIT);
	}

}
