package app.accounting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Deletes catalog rows: those of a table in SYS.TABLES, COLUMNS, TREES, COLSTREES, INDEXES and
 * FOREIGNKEYS, or any rows found by the leading columns of a catalog table's primary key.
 */
public final class TableDropper {

    public static void deleteTableMetadata(DatabaseSession session, TableDefinition def) throws IOException {
        String creator = def.getSchema();
        String table = def.getTableName();
        // SYS.TABLES keys its rows by CREATOR and NAME, while the other catalog tables use CREATOR
        // and TBNAME. Passing true deletes the rows at once instead of logging them.
        deleteRows(session, "SYS.TABLES", true, "CREATOR", creator, "NAME", table);
        for (String sys : new String[] {"SYS.COLUMNS", "SYS.TREES", "SYS.COLSTREES", "SYS.INDEXES", "SYS.FOREIGNKEYS"}) {
            deleteRows(session, sys, true, "CREATOR", creator, "TBNAME", table);
        }
    }

    /**
     * Deletes the rows whose leading primary key columns hold the given name/value pairs; directly
     * when direct is set or the session is exclusive, otherwise through the session log. Returns
     * the number of rows deleted.
     */
    static int deleteRows(DatabaseSession session, String sysTable, boolean direct, Object... prefix) throws IOException {
        TableCursor cursor = session.openTable(sysTable);
        IndexDefinition pk = cursor.getTable().getPrimaryKey().getColumns();
        HashMap values = new HashMap();
        // prefix must alternate column name and value; an odd length throws. A repeated name keeps
        // only its last value, which shortens the prefix that is matched.
        for (int i = 0; i < prefix.length; i += 2) {
            values.put(prefix[i], prefix[i + 1]);
        }
        Key start = new Key(pk, values);
        // Row ids are collected before anything is deleted, so deleting never disturbs the primary
        // key walk.
        ArrayList ids = new ArrayList();
        TreeIterator it = cursor.primaryKeyCursor();
        // The scan stops at the first key whose leading values.size() columns differ from start.
        for (it.seekNear(start, true); it.isPositioned() && it.getCurrent().hasPrefixLength(start, values.size()); it.next()) {
            ids.add(cursor.lookupRowId(it.getCurrent()));
        }
        for (Integer id : (ArrayList<Integer>) ids) {
            Row row = cursor.readRowById(id);
            if (direct || session.isExclusive()) {
                cursor.deleteRow(id, row);
            } else {
                session.logRecordAt(cursor, id, row);
            }
        }
        // The count includes rows that were only logged.
        return ids.size();
    }
}
