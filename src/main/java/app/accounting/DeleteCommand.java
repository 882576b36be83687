/*
 * Executes a DELETE whose WHERE clause is a chain of column-equals-value tests joined by AND. The
 * constructor parses the clause once into whereValues, and each execute turns it into plain values
 * in boundValues. deleteRows seeks the index that findFirstTree picks for the bound columns and
 * walks the entries that share those leading values. It deletes each matching row, then follows
 * every foreign key in a child table that refers to this table. deleteReferencingRows restricts,
 * cascades by calling deleteRows again, or sets columns to null. The session's exclusive and
 * marked flags and whether the table is temporary decide if rows are locked and logged or changed
 * in place.
 */
package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.util.XArray;

public final class DeleteCommand extends Command {

    /**
     * Name as given to the command; deleteRows opens the table by this name on every execute.
     */
    private final String tableName;
    private final TableDefinition table;
    /**
     * View resolved at construction; checkConstraint refuses to delete a row this view does not
     * show, and a null view disables that check.
     */
    private final ViewDefinition constraint;
    /**
     * Column name to the SqlToken holding its value, filled by parseWhere; empty when the
     * statement has no WHERE.
     */
    private final HashMap whereValues = new HashMap();
    /**
     * Column name to the token's object value, rebuilt on every execute. Its identity marks the
     * statement's own call of deleteRows, because recordDelete and checkConstraint compare the map
     * they receive against this field.
     */
    private final HashMap boundValues = new HashMap();

    public DeleteCommand(WeakReference sessionRef, boolean isSleep, String tableName,
            Iterator it) {
        super(sessionRef, isSleep);
        DatabaseSession s = getSession();
        this.tableName = tableName;
        this.table = s.getTableDefinition(tableName);
        this.constraint = s.resolveAlias(table.getTableName());
        // With no further token the command has no WHERE clause. Otherwise the next token must
        // be WHERE and be followed by exactly one XArray that holds the clause.
        if (it.hasNext()) {
            if (((SqlToken) it.next()).getCode() != SqlToken.WHERE) {
                throw new AssertionError();
            }
            parseWhere((XArray) it.next());
            assert !it.hasNext();
        }
    }

    /**
     * Reads each equality as three tokens in turn: an IDENTIFICE token whose text is the column, the
     * value token, then "=". AND tokens between them are skipped. A column named twice, any
     * other token, or an empty clause is rejected, so every bound column appears exactly once.
     */
    private void parseWhere(XArray where) {
        Iterator it = where.iterator();
        while (it.hasNext()) {
            SqlToken eq = (SqlToken) it.next();
            if (eq.getCode() == SqlToken.AND) {
                continue;
            }
            if (eq.getCode() != SqlToken.IDENTIFICE) {
                throw new StatementExecException(
                        "Expresión de la cláusula WHERE no soportada.");
            }
            String columnName = eq.toString();
            // The value token is taken without checking its code, so any token kind is accepted as
            // a value.
            SqlToken value = (SqlToken) it.next();
            // put returns the token stored earlier for the same column, which is how a column
            // named twice is caught.
            Object prev = whereValues.put(columnName, value);
            if (prev != null) {
                throw new StatementExecException(
                        "Expresión de la cláusula WHERE no soportada.");
            }
            SqlToken last = (SqlToken) it.next();
            if (!last.toString().equals("=")) {
                throw new StatementExecException(
                        "Expresión de la cláusula WHERE no soportada.");
            }
        }
        if (whereValues.isEmpty()) {
            throw new StatementExecException(
                    "Expresión de la cláusula WHERE no soportada.");
        }
    }

    @Override
    public Object execute(DataReader in, DataWriter out, BaseStream previous)
            throws IOException {
        DatabaseSession s = getSession();
        // A checkpoint is prepared under the same condition that makes deleteRows take row locks:
        // a persistent table in a session that is neither exclusive nor marked.
        if (!table.isTemporary() && !s.isExclusive() && !s.isMarked()) {
            s.prepareCheckpoint();
        }
        // Tokens become values here, not at parse time; existing entries are overwritten, so a
        // repeated execute reuses the same map.
        for (Iterator it = whereValues.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            boundValues.put(entry.getKey(), ((SqlToken) entry.getValue()).getObject());
        }
        // Reached only without a WHERE clause, since parseWhere rejects an empty one; a temporary
        // table then returns countTempRows instead of scanning an index.
        if (whereValues.isEmpty() && table.isTemporary()) {
            return s.countTempRows(tableName);
        }
        return deleteRows(s, tableName, boundValues);
    }

    /**
     * Deletes every row of tableName whose index entry starts with the values in where. It returns
     * those rows plus every child row deleted or set to null through foreign keys. It is called
     * with boundValues for the statement and with a fresh map for each cascade, so it can recurse
     * through deleteReferencingRows.
     */
    private int deleteRows(DatabaseSession s, String tableName,
            HashMap where)
            throws IOException {
        int count = 0;

        TableCursor cursor = s.openTable(tableName);
        TableDefinition table = cursor.getTable();
        String qualifiedTableName = table.getFullName();
        IndexDefinition pk = table.getPrimaryKey().getColumns();
        Key treeKey = null;
        // Declared outside the try so the finally block can release a lock still held when an
        // exception leaves the loop.
        Grant rowLock = null;
        {
            boolean temp = table.isTemporary();
            boolean exclusive = s.isExclusive();
            boolean sleep = s.isMarked();
            if (!cursor.isWritable()) {
                throw new ReadOnlyTableException(qualifiedTableName);
            }

            // The privilege check runs once per call, before any row is touched.
            recordDelete(s, where, "D", table);

            int searchSize = where.size();
            // -1 means no index serves these columns, and the delete is refused rather than done
            // by a full scan.
            int treeNumber = table.findFirstTree(where.keySet());

            if (treeNumber == -1) {
                throw new StatementExecException(
                        "No puedo borrar sin índice");
            }

            IndexDefinition tree = table.getTree(treeNumber);
            // The Key constructor requires where's columns to be this index's leading columns and
            // fills the remaining fields, giving the seek start.
            Key begin = new Key(tree, where);

            ArrayList readLocks = null;
            ArrayList writeLocks = null;
            try {
                TreeIterator ti = cursor.indexCursor(treeNumber);
                ti.seekNear(begin, true);
                while (ti.isPositioned()) {
                    treeKey = ti.getCurrent();
                    // Entries are sorted, so the first one whose leading searchSize fields differ
                    // from begin ends the range; for example, where {A=1} on index (A, B) stops at
                    // the first entry with A not equal to 1.
                    if (!treeKey.hasPrefixLength(begin, searchSize)) {
                        break;
                    }
                    // Entries of a secondary index are mapped to the primary key
                    if (tree != pk) {
                        Row row = cursor.findMatch(treeKey);
                        // An index entry with no matching row is skipped.
                        if (row == null) {
                            ti.next();
                            continue;
                        }
                        // Rebuilt as a primary key entry with the same rowId, so the lock, lookup
                        // and deletion below all use the primary key.
                        treeKey = new Key(pk, treeKey.getRowId(), row);
                    }
                    if (!temp && !exclusive && !sleep) {
                        // The row is locked before it is read again, so the copy checked and
                        // logged below is read under the lock; if that read finds nothing, the
                        // lock is dropped at once.
                        rowLock = cursor.lockRow(true, treeKey);
                    }

                    Row row = cursor.findMatch(treeKey);
                    if (row == null) {
                        if (rowLock != null) {
                            rowLock.release();
                            rowLock = null;
                        }
                        ti.next();
                        continue;
                    }

                    // Temporary tables and exclusive sessions delete in place without locks or
                    // logRecordAt; child tables are followed only for persistent tables.
                    if (temp || exclusive) {
                        cursor.deleteRow(treeKey.getRowId(), row);
                        if (!temp) {
                            count += deleteReferencing(s, qualifiedTableName,
                                    table, treeKey);
                        }
                    } else {
                        // A marked session skips the lock sets but still logs the deletion.
                        checkConstraint(where, row);
                        if (!sleep) {
                            readLocks = s.selectRows(row);
                            writeLocks = s.selectIndexedAll(row);
                        }
                        s.logRecordAt(cursor, treeKey.getRowId(), row);
                        if (!sleep) {
                            // Handing the locks to the session and nulling the locals keeps the
                            // finally block from releasing them; only locks not yet handed over
                            // are released there.
                            s.queueRelease(rowLock);
                            rowLock = null;
                            s.queueReleaseAll(writeLocks);
                            writeLocks = null;
                            s.queueReleaseAll(readLocks);
                            readLocks = null;
                        }
                        // Child rows are handled after this row is logged, and their count joins
                        // the total.
                        count += deleteReferencing(s, qualifiedTableName,
                                table, treeKey);
                    }
                    ++count;
                    ti.next();
                }
            } catch (DbException e) {
                // The current treeKey goes into the message so the failing row can be identified.
                throw buildError(e, null, table, treeKey);
            } finally {
                if (rowLock != null) {
                    rowLock.release();
                }
                if (writeLocks != null) {
                    LockManager.releaseAll(writeLocks);
                }
                if (readLocks != null) {
                    LockManager.releaseAll(readLocks);
                }
            }
        }

        return count;
    }

    /**
     * type is the privilege code, and deleteRows passes "D"; schema and table name come from the
     * definition, not from the name the statement used.
     */
    private void recordDelete(DatabaseSession s, HashMap where, String type, TableDefinition table) {
        if (boundValues == where) {
            s.checkPrivilege(type, table.getSchema(), table.getTableName());
        }
    }

    /**
     * Throws AccessDeniedException, naming the session user and the view, when the row is not
     * visible through constraint; it runs after the row is found and before it is logged.
     */
    private void checkConstraint(HashMap where, Row row) {
        if (boundValues == where && constraint != null) {
            if (!constraint.isVisible(row)) {
                throw new AccessDeniedException(getSession().getUser(), "DELETE", constraint.getSchema(),
                        constraint.getName());
            }
        }
    }

    /**
     * Walks each table that getChildTables lists and each of its foreign keys, acting on those
     * whose referenced qualified name equals qualifiedTableName. A child with two such keys is
     * handled twice. Returns the sum of rows affected.
     */
    private int deleteReferencing(DatabaseSession s, String qualifiedTableName,
            TableDefinition table, Key key)
            throws IOException {
        int count = 0;
        for (Iterator i = table.getChildTables().iterator(); i.hasNext();) {
            String childName = (String) i.next();
            TableCursor cursor = s.openTable(childName);
            TableDefinition childTable = cursor.getTable();
            for (int j = 0, c = childTable.getForeignKeyCount(); j < c; ++j) {
                ForeignKey constraint = childTable.getForeignKey(j);
                if (constraint.getRefQualifiedName().equals(qualifiedTableName)) {
                    count += deleteReferencingRows(s, key, childTable, cursor,
                            constraint);
                }
            }
        }
        return count;
    }

    /**
     * Applies one foreign key's delete rule to the child rows that reference compare, the parent's
     * primary key entry. 'R' throws on the first referencing row, 'C' deletes each one through
     * deleteRows, and 'N' nulls the nullable referencing columns; the return counts affected rows,
     * cascaded ones included.
     */
    private int deleteReferencingRows(DatabaseSession s, Key compare,
            TableDefinition table, TableCursor cursor, ForeignKey constraint)
            throws IOException {
        int count = 0;

        boolean exclusive = s.isExclusive();
        boolean sleep = s.isMarked();
        IndexDefinition index = constraint.getColumns();
        char deleteRule = constraint.getOnDelete();
        Key used = null;
        Grant rowLock = null;
        ArrayList readLocks = null;
        ArrayList writeLocks = null;
        try {
            // Carries the parent's key values over to the foreign key index, so the seek starts at
            // the first child entry with those values.
            Key prefix = new Key(index, compare);
            final int treeNumber = index.getTreeNumber();
            TreeIterator ti = cursor.indexCursor(treeNumber);
            ti.seekNear(prefix, true);

            while (ti.isPositioned()) {
                Key treeKey = ti.getCurrent();
                // hasPrefix compares compare.size() leading fields, so the scan ends at the first
                // entry whose foreign key values differ.
                if (!treeKey.hasPrefix(compare)) {
                    break;
                }
                Row row = cursor.findMatch(treeKey);
                if (row == null) {
                    ti.next();
                    continue;
                }
                // The child's primary key entry names the row in messages and errors, and it
                // serves as the lock and lookup key below.
                used = new Key(table.getPrimaryKey().getColumns(), treeKey.getRowId(), row);
                if (deleteRule == 'R') {
                    throw new MessageException(
                            "No se puede borrar el registro.\n"
                            + "Está utilizándose en " + table.getTableName() + ": " + used);
                }
                if (deleteRule == 'C') {
                    // The cascade filters on the child row's full primary key, with each column
                    // named through getColumnName. A new map is built so recordDelete and
                    // checkConstraint skip the child table.
                    HashMap where = new HashMap();
                    for (int j = 0, c = used.size(); j < c; ++j) {
                        where.put(used.getColumnName(j), used.get(j));
                    }
                    // The cascade may in turn reach further child tables through deleteRows.
                    count += deleteRows(s, table.getFullName(), where);
                } else {
                    assert deleteRule == 'N';
                    if (!exclusive && !sleep) {
                        rowLock = cursor.lockRow(true, used);
                    }
                    // Re-read under the lock; if no row is found, it is skipped and its lock
                    // dropped.
                    Row oldRow = cursor.findMatch(used);
                    if (oldRow == null) {
                        if (rowLock != null) {
                            rowLock.release();
                            rowLock = null;
                        }
                        ti.next();
                        continue;
                    }
                    boolean hasNull = false;
                    Row newRow = new Row(oldRow);
                    // Only nullable referencing columns can be cleared
                    for (int k = 0; k < compare.size(); ++k) {
                        // prefix maps field k to its child column. Example: with referencing
                        // columns (A, B) where only B is nullable, B is cleared and the update
                        // goes ahead; if neither column is nullable, the delete fails.
                        int col = prefix.getColumnIndex(k);
                        if (table.getColumn(col).isNullable()) {
                            newRow.setConvertedValue(col, null);
                            hasNull = true;
                        }
                    }
                    if (!hasNull) {
                        throw new MessageException(
                                "No se ha podido borrar el registro porque se ha "
                                + "encontrado una referencia a él que no se "
                                + "puede anular.");
                    }
                    // Exclusive sessions update in place. Otherwise lock sets are taken for both
                    // row images, logRecordRange logs the change, and the locks pass to the
                    // session as in deleteRows.
                    if (exclusive) {
                        cursor.updateRow(treeKey.getRowId(), oldRow, newRow);
                    } else {
                        if (!sleep) {
                            readLocks = s.selectIndexed(oldRow, newRow);
                            writeLocks = s.selectIndexed(newRow, oldRow);
                        }
                        s.logRecordRange(cursor, treeKey.getRowId(), oldRow, newRow);
                        if (!sleep) {
                            s.queueRelease(rowLock);
                            rowLock = null;
                            s.queueReleaseAll(writeLocks);
                            writeLocks = null;
                            s.queueReleaseAll(readLocks);
                            readLocks = null;
                        }
                    }
                    ++count;
                }
                ti.next();
            }
        } catch (DbException e) {
            // The rule is boxed so buildError can tell a foreign key action from the top-level
            // delete, which passes null.
            throw buildError(e, Character.valueOf(deleteRule), table,
                    used);
        } finally {
            if (rowLock != null) {
                rowLock.release();
            }
            if (writeLocks != null) {
                LockManager.releaseAll(writeLocks);
            }
            if (readLocks != null) {
                LockManager.releaseAll(readLocks);
            }
        }
        return count;
    }

    private DbException buildError(DbException e, Character deleteRule, TableDefinition table,
            Key key) {
        // Example: rule 'N', a table whose full name is T and a key with fields 7 and 3 give the
        // detail "ON DELETE SET NULL T: 7, 3". Without a rule the detail begins "DELETE FROM ",
        // and an unknown rule leaves only "ON DELETE ".
        StringBuilder b = new StringBuilder();
        if (deleteRule != null) {
            b.append("ON DELETE ");
            if (deleteRule.charValue() == 'R') {
                b.append("RESTRICT ");
            } else if (deleteRule.charValue() == 'C') {
                b.append("CASCADE ");
            } else if (deleteRule.charValue() == 'N') {
                b.append("SET NULL ");
            }
        } else {
            b.append("DELETE FROM ");
        }
        b.append(table.getFullName());
        if (key != null) {
            b.append(": " + key);
        }
        // The cause is wrapped in a new DbException that carries the detail, and the callers throw
        // it.
        DbException ret = new DbException(e);
        ret.setDetail(b.toString());
        return ret;
    }

}
