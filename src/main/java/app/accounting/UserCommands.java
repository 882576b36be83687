/*
 * Runs CREATE USER: only DBA may call it, and it builds a SYS.USERS row from the user name, an
 * optional password and optional SET assignments. In exclusive mode the row is inserted directly;
 * otherwise the row is locked by its key and logged. Under server mode the user is also registered
 * with the session's trigger registry, and the session's user cache is cleared in both modes.
 */
package app.accounting;

import java.io.IOException;
import java.util.Iterator;

import lib.util.XArray;

public final class UserCommands {
	/**
	 * Expects the user name, then a password token that is SET, NULL, a string or a parameter,
	 * then optionally SET followed by one XArray per assignment.
	 */
	public static void executeCreateUser(DatabaseSession session, Iterator tokens)
			throws IOException {
		if (!session.getUser().equals("DBA"))
			throw new AccessDeniedException();
		SqlToken token = (SqlToken) tokens.next();
		if (token.getCode() != SqlToken.IDENTIFICE)
			throw new StatementExecException();
		// Names are stored in upper case, so "webuser" becomes WEBUSER and gets a MAXCONN default
		// of 50 instead of 5.
		String user = token.toString().toUpperCase();
		String group = null;
		Object passw = null;
		int maxConn = "WEBUSER".equals(user) ? 50 : 5;
		if (user.equals("TMP") || user.equals("SYS"))
			throw new StatementExecException(
					"Los nombres 'TMP' y 'SYS' no son válidos para definir usuarios");
		token = (SqlToken) tokens.next();
		switch (token.getCode()) {
		case SqlToken.SET:
		case SqlToken.NULL:
			break;
		case SqlToken.CHAR:
		case SqlToken.PARAM:
			passw = token.getObject();
			if (passw instanceof String) {
				// Only String passwords are hashed; a parameter value of another type is stored as
				// given.
				passw = lib.util.PasswordHash.hash((String) passw);
			}
			break;
		default:
			throw new StatementExecException();
		}
		// The password column is written, and the user registered, only when this flag is set.
		boolean serverMode = Schema.isPlain(session.getName());
		TableCursor cursor = session.openTable("SYS.USERS");
		TableDefinition curDef = cursor.getTable();
		boolean exclusive = session.isExclusive();
		Key key = new Key(curDef.getPrimaryKey().getColumns());
		key.set(0, user);
		key.freeze();
		Grant grant = null;
		try {
			Row rec = new Row(curDef);
			rec.setConvertedValue(curDef.getColumnPosition("LOGIN"), user);
			rec.setConvertedValue(curDef.getColumnPosition("MAXCONN"), Integer.valueOf(maxConn));
			if (serverMode)
				rec.setConvertedValue(curDef.getColumnPosition("PASSWORD"), passw);
			if (tokens.hasNext()) {
				// When the password token was itself SET, the assignments follow directly;
				// otherwise the next token must be SET.
				if (token.getCode() != SqlToken.SET) {
					token = (SqlToken) tokens.next();
					if (token.getCode() != SqlToken.SET)
						throw new StatementExecException();
				}
				if (!tokens.hasNext())
					throw new StatementExecException();
				do {
					Iterator it = ((XArray) tokens.next()).iterator();
					token = (SqlToken) it.next();
					if (token.getCode() != SqlToken.IDENTIFICE)
						throw new StatementExecException();
					String id = token.toString();
					String value = null;
					token = (SqlToken) it.next();
					switch (token.getCode()) {
					case SqlToken.NULL:
						break;
					case SqlToken.PARAM:
					case SqlToken.CHAR:
					case SqlToken.INTEGER:
						value = lib.util.TextUtil.asString(token.getObject());
						break;
					default:
						throw new StatementExecException();
					}
					// Each assignment is an identifier and one value, and the identifier is also
					// used as the column name written below.
					switch (id) {
					case "USERGROUP":
						if (value != null)
							value = value.toUpperCase();
						// Because the group is upper-cased first, a group written "alice" for user
						// ALICE is rejected.
						if (user.equals(value))
							throw new DbException("El usuario '" + user
									+ "' no puede pertenecer a un grupo homónimo.");
						group = value;
						break;
					case "NAME":
						break;
					case "MAXCONN":
						// A NULL value reaches parseInt and fails, and the parsed number replaces
						// the default only for the registry call.
						maxConn = Integer.parseInt(value);
						break;
					default:
						throw new StatementExecException();
					}
					rec.setConvertedValue(curDef.getColumnPosition(id), value);
					if (it.hasNext())
						throw new StatementExecException();
				} while (tokens.hasNext());
			}
			if (exclusive) {
				cursor.insert(rec);
			} else {
				// In shared mode the disk is synced and a checkpoint prepared before the row is
				// locked and logged.
				session.syncDisk();
				session.prepareCheckpoint();
				grant = cursor.lockRow(true, key);
				session.logRecord(cursor, rec);
				session.resetTransaction(true);
			}
			if (serverMode)
				session.getTriggerRegistry().addUser(user, (byte[]) passw, group, maxConn);
			session.clearUserCache();
		} finally {
			if (grant != null)
				grant.release();
			// When not exclusive, rollbackAll runs on every path, after the grant on the key is
			// released.
			if (!exclusive)
				session.rollbackAll();
		}
	}

}
