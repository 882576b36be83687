/*
 * Runs a privilege statement that only the DBA user may execute. It reads a privilege list (or ALL
 * PRIVILEGES), a table name and a user list (or PUBLIC) from the token iterator, and expands named
 * users through group membership. Then, for each privilege and each resulting user other than DBA,
 * grantOnObject works on that user's rows in SYS.TABGRANTS and SYS.COLGRANTS. When the session is
 * not exclusive, execute first requires idle, prepares a checkpoint and pins SYS.USERS, and its
 * finally block releases the pin and calls rollbackAll. In that mode grant rows go to
 * session.logRecordAt or logRecord instead of being deleted or inserted directly.
 */
package app.accounting;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;

public final class GrantStatement {
   
    /**
     * The iterator must yield, in order, a privilege list or ALL PRIVILEGES, a table name token, a
     * users list or PUBLIC, and then nothing more. Any extra token raises StatementExecException
     * before anything is pinned or written.
     */
    public static void execute(DatabaseSession session, Iterator it) throws IOException {
        
        XArray privilegeArr;
        SqlToken   token;
        String   table;
        Grant pageOwner;
        
        // The name check is an exact String.equals against DBA and runs before any token is read.
        if (!session.getUser().equals("DBA")) {
            throw new AccessDeniedException();
        }
        
        Object o = it.next();
        // A privilege list arrives as an XArray of entries, each holding a privilege token and
        // optionally a column list as its second element. Otherwise the next two tokens must be
        // ALL and then PRIVILEGES.
        if (o instanceof XArray) {
            privilegeArr = (XArray)o;
        } else {
            token = (SqlToken)o;
            
            if (token.getCode() != SqlToken.ALL) {
                throw new StatementExecException();
            }
            token = (SqlToken)it.next();
            if (token.getCode() != SqlToken.PRIVILEGES) {
                throw new StatementExecException();
            }
            
            // Todos los privilegios.
            
            privilegeArr = new XArray(4);
            // ALL PRIVILEGES is rebuilt into the same shape as a parsed list: four one-element
            // entries for INSERT, SELECT, UPDATE and DELETE. The loop below therefore treats both
            // forms alike, and none of these entries carries columns.
            XArray privArr;
            privilegeArr.add(privArr = new XArray(1));
            privArr.add(SqlToken.forCode(SqlToken.INSERT));            
            privilegeArr.add(privArr = new XArray(1));
            privArr.add(SqlToken.forCode(SqlToken.SELECT));
            privilegeArr.add(privArr = new XArray(1));
            privArr.add(SqlToken.forCode(SqlToken.UPDATE));
            privilegeArr.add(privArr = new XArray(1));
            privArr.add(SqlToken.forCode(SqlToken.DELETE));
        }
        
        // The table name is the token's text. The users part is read here but only interpreted
        // inside the try, after SYS.USERS has been pinned.
        table = ((SqlToken)it.next()).toString();
        Object usersObj = it.next();
        if (it.hasNext()) {
            throw new StatementExecException();
        }
        
        // isExclusive is read once and governs both the setup below and the cleanup in finally, so
        // the two stay paired.
        boolean isExclusive = session.isExclusive();
        pageOwner = null;
        
        try {
            // Only non-exclusive sessions pin SYS.USERS. In exclusive mode pageOwner stays null,
            // and that null is what finally tests before calling release.
            if (!isExclusive) {
                session.requireIdle();
                session.prepareCheckpoint();
                pageOwner = session.pinTable("SYS.USERS", true);
            }
            
            LinkedList users;
            // Named users must exist, and expandGroups then refills the list with themselves plus
            // every transitive group member. PUBLIC instead takes every name that
            // GrantCommand.getUserNames returns.
            if (usersObj instanceof XArray) {
                users = new LinkedList();
                for (Object user: (XArray)usersObj) {
                    users.add(user.toString());
                }
                GrantCommand.checkUsersExist(session, users);
                expandGroups(session, users);
            } else {
                token = (SqlToken)usersObj;
                if (token.getCode() != SqlToken.PUBLIC) {
                    throw new StatementExecException();
                }
                users = GrantCommand.getUserNames(session, true);
            }
            
            for (XArray privArr: (Iterable<XArray>)privilegeArr) {
                XArray columns;
                
                // An entry of size 1 applies to the whole table, and an entry of size 2 carries a
                // column XArray at index 1. Any other size is rejected.
                switch (privArr.size()) {
                case 1:
                    columns = null;
                    break;
                case 2:
                    columns = (XArray)privArr.get(1);
                    break;
                default:
                    throw new StatementExecException();
                }
                
                int type;
                // The privilege becomes a one-letter type code that goes into the grant keys.
                // DELETE and INSERT refuse column lists, while SELECT and UPDATE accept them.
                switch (((SqlToken)privArr.get(0)).getCode()) {
                case SqlToken.DELETE:
                    type = 'D';
                    if (columns != null) {
                        throw new StatementExecException();
                    }
                    break;
                case SqlToken.INSERT:
                    type = 'I';
                    if (columns != null) {
                        throw new StatementExecException();
                    }
                    break;
                case SqlToken.SELECT:
                    type = 'S';
                    break;
                case SqlToken.UPDATE:
                    type = 'U';
                    break;
                default:
                    throw new StatementExecException();
                }
                
                // The table definition is looked up once per privilege entry, before looping over
                // users.
                TableDefinition tableDef = session.getTableDefinition(table);
                
                for (String name: (LinkedList<String>)users) {
                    // DBA is skipped, so its grant rows are never touched here, even when it comes
                    // in through PUBLIC or group expansion.
                    if (!name.equals("DBA")) {
                        grantOnObject(session, name, (char)type, tableDef, columns);
                    }
                }
            }
            
            // On success a non-exclusive session calls resetTransaction(true) before finally runs.
            // The user cache is cleared in both modes.
            if (!isExclusive) {
                session.resetTransaction(true);
            }
            session.clearUserCache();
        } finally {
            // This runs on success and on exception. The pin is released only if it was taken, and
            // a non-exclusive session always ends with rollbackAll; on the success path that call
            // comes after resetTransaction.
            if (pageOwner != null) {
                pageOwner.release();
            }
            if (!isExclusive) {
                session.rollbackAll();
            }
        }
    }
    
    /**
     * Walks the USERGROUP,LOGIN index of SYS.USERS breadth-first, using the list as a queue of
     * names still to expand and found as every name already seen. Each popped name is treated as a
     * group, and each LOGIN under it that is not yet in found is queued. The found set stops both
     * cycles and duplicates. For example, with [G], where G holds A and B and A holds B, the
     * result has G, A and B once each, in HashSet order.
     */
    private static void expandGroups(DatabaseSession session, LinkedList users) throws IOException {
        HashSet found = new HashSet(users);
        
        TableCursor usersCursor = session.openTable("SYS.USERS");
        TreeIterator ti = usersCursor.indexCursor(usersCursor.getTable().findTreeForColumns("USERGROUP,LOGIN"));
        while (users.size() > 0) {
            String group = (String)users.removeFirst();
            
            Key key = ti.newKey();
            key.set(0, group);
            key.set(1, null);
            // The seek starts from the key (group, null). The inner loop then stops at the first
            // key whose USERGROUP differs from the group being expanded.
            ti.seekNear(key, true);
            
            while (ti.hasCurrent()) {
                key = ti.getCurrent();
                if (!key.matches(0, group)) {
                    break;
                }
                String user = (String)key.get(1);
                if (found.add(user)) {
                    users.add(user);
                }
                ti.next();
            }
        }
        
        // The outer loop only exits once the queue is empty, and only then is the list refilled
        // with every collected name.
        if (users.size() > 0) {
            throw new AssertionError();
        }
        users.addAll(found);
    }
    
    /**
     * Works on the grant rows of one user, type code and table. The table key is (owner, type,
     * schema, table), and the column key adds the column name at position 4. A matching row is
     * deleted directly in an exclusive session; otherwise it is passed with its row id to
     * session.logRecordAt.
     */
    private static void grantOnObject(
        DatabaseSession session,
        String owner, char type,
        TableDefinition table, XArray columns) throws IOException
    {
        boolean isExclusive = session.isExclusive();
        
        TableCursor tabGrantsCursor = session.openTable("SYS.TABGRANTS");
        TableCursor colGrantsCursor = session.openTable("SYS.COLGRANTS");

        TableDefinition tabGrantsTable = tabGrantsCursor.getTable();
        TableDefinition colGrantsTable = colGrantsCursor.getTable();

        Key tabKey = new Key(tabGrantsTable.getPrimaryKey().getColumns());
        Key colKey = new Key(colGrantsTable.getPrimaryKey().getColumns());

        tabKey.set(0, owner);
        tabKey.set(1, Character.valueOf(type));
        tabKey.set(2, table.getSchema());
        tabKey.set(3, table.getTableName());

        colKey.set(0, owner);
        colKey.set(1, Character.valueOf(type));
        colKey.set(2, table.getSchema());
        colKey.set(3, table.getTableName());
                 
        // Without a column list the table-level row is handled first. Then every column of the
        // table is probed in SYS.COLGRANTS, so column-level rows of the same type are handled as
        // well.
        if (columns == null) {
            int rid = tabGrantsCursor.lookupRowId(tabKey);
            Row row = tabGrantsCursor.readRowById(rid);
            if (row != null) {
                if (isExclusive) {
                    tabGrantsCursor.deleteRow(rid, row);
                } else {
                    session.logRecordAt(tabGrantsCursor, rid, row);
                }
            }
            
            for(int i = 0; i < table.getColumnCount(); i++){
                colKey.set(4, table.getColumn(i).getName());
                rid = colGrantsCursor.lookupRowId(colKey);
                row = colGrantsCursor.readRowById(rid);
                if (row != null) {
                    if (isExclusive) {
                        colGrantsCursor.deleteRow(rid, row);
                    } else {
                        session.logRecordAt(colGrantsCursor, rid, row);
                    }
                }
            }
        } else {
            // With a column list, an existing table-level row is handled first and replaced by one
            // SYS.COLGRANTS row per table column. The listed columns are then looked up below. For
            // example, a table-level U row on a table with columns A, B and C, given the column
            // list [B], yields U rows for A, B and C, after which B's row is looked up and
            // handled.
            int rid = tabGrantsCursor.lookupRowId(tabKey);
            Row row = tabGrantsCursor.readRowById(rid);
            if (row != null) {
                if (isExclusive) {
                    tabGrantsCursor.deleteRow(rid, row);
                } else {
                    session.logRecordAt(tabGrantsCursor, rid, row);
                }
                
                // Column positions are found by name, so the row is filled correctly whatever the
                // column order of SYS.COLGRANTS.
                int loginPos =   colGrantsTable.getColumnPosition("LOGIN");
                int typePos =    colGrantsTable.getColumnPosition("TYPE");
                int creatorPos = colGrantsTable.getColumnPosition("CREATOR");
                int tbnamePos =  colGrantsTable.getColumnPosition("TBNAME");
                int colnamePos = colGrantsTable.getColumnPosition("COLNAME");

                row = new Row(colGrantsTable);
                row.setConvertedValue(loginPos,   owner);
                row.setConvertedValue(typePos,    Character.valueOf(type));
                row.setConvertedValue(creatorPos, table.getSchema());
                row.setConvertedValue(tbnamePos,  table.getTableName());
                // One Row instance is reused for every column, and only COLNAME changes between
                // the insert or logRecord calls.
                for(int i = 0; i < table.getColumnCount(); i++){
                    row.setConvertedValue(colnamePos, table.getColumn(i).getName());
                    if (isExclusive) {
                        colGrantsCursor.insert(row);
                    } else {
                        session.logRecord(colGrantsCursor, row);
                    }
                }
            }
            
            // Only the listed names are probed here, each with owner, type and table already set
            // in colKey.
            for (Object col: columns) {
                String column = col.toString();
                
                colKey.set(4, column);
                rid = colGrantsCursor.lookupRowId(colKey);
                row = colGrantsCursor.readRowById(rid);
                if (row != null) {
                    if (isExclusive) {
                        colGrantsCursor.deleteRow(rid, row);
                    } else {
                        session.logRecordAt(colGrantsCursor, rid, row);
                    }
                }
            }
        }
    }
}
