/*
 * Runs CREATE VIEW: only DBA may call it, and it checks the select list and optional WHERE
 * condition against the base table. It stores a SYS.VIEWS row keyed by login and view name,
 * inserting it directly in exclusive mode or locking the key and logging it otherwise, then
 * registers the view with the session through addAlias.
 */
package app.accounting;

import java.io.IOException;
import java.util.Iterator;

import lib.util.XArray;

public final class ViewCommands {
	public static void executeCreateView(DatabaseSession session, Iterator tokens)
			throws IOException {
		if (!session.getUser().equals("DBA"))
			throw new AccessDeniedException();
		SqlToken token;
		// CREATE VIEW [ esquema . ] vista AS SELECT { * | columna, ... } FROM [
		// esquema . ] tabla [ WHERE condicion ]
		token = (SqlToken) tokens.next();
		assert token.getCode() == SqlToken.IDENTIFICE;
		String viewName = token.toString();
		token = (SqlToken) tokens.next();
		assert token.getCode() == SqlToken.SELECT;
		XArray selectList = (XArray) tokens.next();
		assert selectList.size() > 0;
		token = (SqlToken) tokens.next();
		assert token.getCode() == SqlToken.FROM;
		token = (SqlToken) tokens.next();
		assert token.getCode() == SqlToken.IDENTIFICE;
		// The FROM name is resolved by the session, so the stored schema and table come from the
		// definition found, not from the text.
		TableDefinition def = session.getTableMeta(token.toString());
		String schema = def.getSchema();
		String tableName = def.getTableName();
		Options where = null;
		if (tokens.hasNext()) {
			token = (SqlToken) tokens.next();
			assert token.getCode() == SqlToken.WHERE;
			XArray condition = (XArray) tokens.next();
			assert !tokens.hasNext();
			where = new Options(def, condition);
			// The WHERE condition is built against the base table's definition and must be of bit
			// type, so a condition such as "AMOUNT + 1" is rejected.
			if (where.getType() != SqlTypes.TYPE_BIT)
				throw new DbException("La condición de la vista debe ser booleana.");
		}
		String columns = null;
		// A single "*" leaves columns null; otherwise names are joined with commas, so "A, B" is
		// stored as "A,B".
		if (selectList.size() > 1 || !selectList.get(0).toString().equals("*")) {
			StringBuilder buf = new StringBuilder();
			for (Object o : selectList) {
				if (buf.length() > 0)
					buf.append(',');
				String s = o.toString();
				// getColumn is called on each name before it is appended; its result is not used.
				def.getColumn(s);
				buf.append(s);
			}
			columns = buf.toString();
		}
		String user = "DBA";
		int pos = viewName.indexOf('.');
		if (pos > 0) { // Existe prefijo de usuario
			// Only a prefix after position 0 counts, so ".V" keeps login DBA and the full name.
			user = viewName.substring(0, pos);
			viewName = viewName.substring(pos + 1);
		}
		boolean exclusive = session.isExclusive();
		TableCursor cursor = session.openTable("SYS.VIEWS");
		TableDefinition curDef = cursor.getTable();
		Key key = new Key(curDef.getPrimaryKey().getColumns());
		key.set(0, user);
		key.set(1, viewName);
		key.freeze();
		Grant grant = null;
		try {
			// In shared mode the disk is synced, a checkpoint prepared and the (login, name) key
			// locked before the row is built.
			if (!exclusive) {
				session.syncDisk();
				session.prepareCheckpoint();
				grant = cursor.lockRow(true, key);
			}
			Row rec = new Row(curDef);
			rec.setConvertedValue(curDef.getColumnPosition("LOGIN"), user);
			rec.setConvertedValue(curDef.getColumnPosition("NAME"), viewName);
			rec.setConvertedValue(curDef.getColumnPosition("CREATOR"), schema);
			rec.setConvertedValue(curDef.getColumnPosition("TBNAME"), tableName);
			rec.setConvertedValue(curDef.getColumnPosition("COLUMNS"), columns);
			if (where != null)
				rec.setConvertedValue(curDef.getColumnPosition("CONDITION"), where
						.toString());
			if (exclusive)
				cursor.insert(rec);
			else
				session.logRecord(cursor, rec);
			session.addAlias(user, viewName, schema, tableName, columns, where);
			session.resetTransaction(true);
		} finally {
			if (grant != null)
				grant.release();
			if (!exclusive)
				session.rollbackAll();
		}
	}

}
