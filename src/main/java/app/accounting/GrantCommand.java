package app.accounting;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;

/**
 * GRANT privileges ON table TO users|PUBLIC: writes SYS.TABGRANTS rows, or SYS.COLGRANTS rows for
 * SELECT/UPDATE with a column list.
 */
public final class GrantCommand {

    /**
     * it yields, in order: an XArray of privileges (each holding a token and optionally a column
     * list) or ALL PRIVILEGES, then the table token, then an XArray of users or PUBLIC. Any
     * further token is rejected. Only DBA may grant.
     */
    public static void grant(DatabaseSession session, Iterator it) throws IOException {
        if (!session.getUser().equals("DBA")) {
            throw new AccessDeniedException();
        }
        Object o = it.next();
        XArray privileges;
        if (o instanceof XArray) {
            privileges = (XArray) o;
        } else {
            if (((SqlToken) o).getCode() != SqlToken.ALL || ((SqlToken) it.next()).getCode() != SqlToken.PRIVILEGES) {
                throw new StatementExecException();
            }
            // ALL PRIVILEGES expands to the four table-wide grants, with no column lists.
            privileges = new XArray(4);
            for (int code : new int[] {SqlToken.INSERT, SqlToken.SELECT, SqlToken.UPDATE, SqlToken.DELETE}) {
                XArray p = new XArray(1);
                p.add(SqlToken.forCode(code));
                privileges.add(p);
            }
        }
        TableDefinition table = session.getTableDefinition(((SqlToken) it.next()).toString());
        Object usersObj = it.next();
        if (it.hasNext()) {
            throw new StatementExecException();
        }

        // An exclusive session inserts rows directly. Otherwise the session must be idle,
        // SYS.USERS is pinned and rows are logged.
        boolean exclusive = session.isExclusive();
        Grant page = null;
        try {
            if (!exclusive) {
                session.requireIdle();
                session.prepareCheckpoint();
                page = session.pinTable("SYS.USERS", true);
            }
            LinkedList users;
            if (usersObj instanceof XArray) {
                users = new LinkedList();
                for (Object u : (XArray) usersObj) {
                    users.add(u.toString());
                }
                // Every named user is checked before any row is written, so one unknown login
                // aborts the whole grant.
                checkUsersExist(session, users);
            } else {
                if (((SqlToken) usersObj).getCode() != SqlToken.PUBLIC) {
                    throw new StatementExecException();
                }
                // PUBLIC means the users that exist now, without DBA; a user added later receives
                // no rows from this grant.
                users = getUserNames(session, false);
            }
            for (XArray p : (Iterable<XArray>) privileges) {
                XArray columns = p.size() == 2 ? (XArray) p.get(1) : null;
                String type;
                switch (((SqlToken) p.get(0)).getCode()) {
                    case SqlToken.DELETE: type = "D"; break;
                    case SqlToken.INSERT: type = "I"; break;
                    case SqlToken.SELECT: type = "S"; break;
                    case SqlToken.UPDATE: type = "U"; break;
                    default: throw new StatementExecException();
                }
                for (String user : (LinkedList<String>) users) {
                    // DBA never gets grant rows, even when named explicitly.
                    if (user.equals("DBA")) {
                        continue;
                    }
                    if (columns == null) {
                        insert(session, "SYS.TABGRANTS", user, type, table, null);
                    } else {
                        for (Object c : columns) {
                            // Checked inside the user loop, so an unknown column aborts after rows
                            // for earlier users were already inserted or logged.
                            if (!table.hasColumn(c.toString())) {
                                throw new NoSuchColumnException(table.getFullName(), c.toString());
                            }
                            insert(session, "SYS.COLGRANTS", user, type, table, c.toString());
                        }
                    }
                }
            }
            if (!exclusive) {
                session.resetTransaction(true);
            }
            session.clearUserCache();
        } finally {
            if (page != null) {
                page.release();
            }
            if (!exclusive) {
                session.rollbackAll();
            }
        }
    }

    /** Adds the grant row unless it is already there. */
    private static void insert(DatabaseSession session, String sysTable, String user, String type,
            TableDefinition table, String column) throws IOException {
        TableCursor cursor = session.openTable(sysTable);
        TableDefinition def = cursor.getTable();
        Row row = new Row(def);
        row.setConvertedValue(def.getColumnPosition("LOGIN"), user);
        row.setConvertedValue(def.getColumnPosition("TYPE"), type);
        row.setConvertedValue(def.getColumnPosition("CREATOR"), table.getSchema());
        row.setConvertedValue(def.getColumnPosition("TBNAME"), table.getTableName());
        if (column != null) {
            row.setConvertedValue(def.getColumnPosition("COLNAME"), column);
        }
        Key key = new Key(def.getPrimaryKey().getColumns(), row);
        // An existing row is left alone, so repeating a GRANT adds nothing.
        if (cursor.findMatch(key) != null) {
            return;
        }
        if (session.isExclusive()) {
            cursor.insert(row);
        } else {
            session.logRecord(cursor, row);
        }
    }

    public static void checkUsersExist(DatabaseSession session, LinkedList users) throws IOException {
        TableCursor cursor = session.openTable("SYS.USERS");
        IndexDefinition pk = cursor.getTable().getPrimaryKey().getColumns();
        for (String user : (LinkedList<String>) users) {
            HashMap values = new HashMap();
            values.put("LOGIN", user);
            if (cursor.findMatch(new Key(pk, values)) == null) {
                throw new DbException("No existe el usuario " + user);
            }
        }
    }

    /** Every login in SYS.USERS, DBA only when withDba is set. */
    public static LinkedList getUserNames(DatabaseSession session, boolean withDba) throws IOException {
        LinkedList users = new LinkedList();
        TreeIterator it = session.openTable("SYS.USERS").primaryKeyCursor();
        for (it.first(); it.isPositioned(); it.next()) {
            // Column 0 of each row is read as the login. Rows come in primary key order.
            String login = (String) it.getCurrent().get(0);
            if (withDba || !login.equals("DBA")) {
                users.add(login);
            }
        }
        return users;
    }
}
