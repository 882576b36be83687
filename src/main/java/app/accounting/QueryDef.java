/*
 * Loads one saved query from a result row: its name, file name, statement, and its parameter and
 * column rows as unmodifiable lists. A statement that contains both "function" and "queryGetSQL"
 * is treated as a script. It is loaded into a ScriptBridge on the given connection, and sql stays
 * null. Otherwise sql holds the statement, script and scriptPath are null, and scriptHasNext is
 * false.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.util.XArray;

class QueryDef {

	final Integer queryId;
	final String name;
	final String fileName;
	final String sql;
	final List params, columns;
	final ScriptBridge script;
	final boolean scriptHasNext;
	final String scriptPath;

	QueryDef( Integer code, Connection con, ResultSet row)
			throws SQLException {

		queryId = code;

		name = row.getString( "NOMBRE");
		fileName = row.getString( "FICHERO");
		String query = row.getString( "SENTENCIA");

		ArrayList params = new ArrayList();
		ArrayList columns = new ArrayList();

		// Nested QUERYPAR and QUERYCOL rows arrive as XArrays, one per parameter or column.
		for (Object xarr : (XArray)row.getObject("QUERYPAR")) {
			params.add( new QueryParam( (XArray)xarr));
			}

		for (Object xarr : (XArray)row.getObject("QUERYCOL")) {
			columns.add( new QueryFieldInfo( (XArray)xarr));
			}

		this.params = Collections.unmodifiableList( params);
		this.columns = Collections.unmodifiableList( columns);

			// Una sentencia con funciones de script se evalúa como script

		if (query.contains( "function") && query.contains( "queryGetSQL")) {
			script = new ScriptBridge();
			script.setConnection( con);
			script.setScript( query);
			scriptHasNext = script.hasFunction( "queryNext");
			// queryGetPath is called once, at load, with no arguments.
			scriptPath = script.hasFunction( "queryGetPath") ?
				(String)script.invoke( "queryGetPath", new Object[0]) : null;
			sql = null;
			}
		else {
			script = null;
			scriptHasNext = false;
			scriptPath = null;
			sql = query;
			}
		}

	} // QueryDef
