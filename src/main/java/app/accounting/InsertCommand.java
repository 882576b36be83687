package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;

/**
 * INSERT INTO t (columns) VALUES (values) [INDEX (c1,...,cn)]... Each INDEX clause names an
 * ascending index; when its last column is not given (or given as null), it is numbered as the highest value among
 * the rows sharing the first n-1 columns plus one. The first clause's number, given or made, is the
 * statement's result.
 */
public final class InsertCommand extends Command {

    private final TableCursor table;
    private final ViewDefinition constraint;
    private final int[] columns;
    private final ArrayList values = new ArrayList();
    /** Trees of the INDEX clauses; their last column is numbered here unless given a value. */
    private final ArrayList numbered = new ArrayList();

    public InsertCommand(WeakReference sessionRef, boolean autoCommit, Iterator tokens) throws IOException {
        super(sessionRef, autoCommit);
        DatabaseSession session = getSession();
        if (((SqlToken) tokens.next()).getCode() != SqlToken.INTO) {
            throw new StatementExecException();
        }
        String name = tokens.next().toString();
        table = session.openTable(name);
        TableDefinition def = table.getTable();
        constraint = session.resolveAlias(def.getTableName());
        if (!table.isWritable()) {
            throw new ReadOnlyTableException(name);
        }
        session.checkPrivilege("I", def.getSchema(), def.getTableName());

        XArray names = (XArray) tokens.next();
        if (((SqlToken) tokens.next()).getCode() != SqlToken.VALUES) {
            throw new StatementExecException();
        }
        XArray list = (XArray) tokens.next();
        if (names.size() != list.size()) {
            throw new StatementExecException("El número de valores no coincide con el de columnas.");
        }
        columns = new int[names.size()];
        for (int i = 0; i < columns.length; i++) {
            String column = names.get(i).toString();
            if (!def.hasColumn(column)) {
                throw new NoSuchColumnException(def.getFullName(), column);
            }
            columns[i] = def.getColumnPosition(column);
            values.add(list.get(i));
        }

        while (tokens.hasNext()) {
            if (((SqlToken) tokens.next()).getCode() != SqlToken.INDEX) {
                throw new StatementExecException();
            }
            XArray index = (XArray) tokens.next();
            String[] cols = new String[index.size()];
            for (int i = 0; i < cols.length; i++) {
                cols[i] = index.get(i).toString();
            }
            int tree = def.findTree(cols);
            if (tree == -1) {
                throw new StatementExecException("No existe el índice (" + String.join(",", cols) + ")");
            }
            // A given last column is numbered too when its value comes as null (see execute).
            numbered.add(tree);
        }
    }

    @Override
    public Object execute(DataReader in, DataWriter out, BaseStream previous) throws IOException {
        DatabaseSession session = getSession();
        TableDefinition def = table.getTable();
        boolean local = def.isTemporary();
        boolean exclu = session.isExclusive();
        boolean passi = session.isMarked();
        boolean locking = !local && !exclu && !passi;
        if (locking) {
            session.prepareCheckpoint();
        }

        Row row = new Row(def);
        boolean[] set = new boolean[def.getColumnCount()];
        boolean[] numberedColumn = new boolean[set.length];
        for (int tree : (ArrayList<Integer>) numbered) {
            IndexDefinition t = def.getTree(tree);
            numberedColumn[t.getColumnPosition(t.fieldCount() - 1)] = true;
        }
        for (int i = 0; i < columns.length; i++) {
            Object value = ((SqlToken) values.get(i)).getObject();
            // A null for a numbered column is left to the numbering below.
            if (value == null && numberedColumn[columns[i]]) {
                continue;
            }
            row.setConvertedValue(columns[i], value);
            set[columns[i]] = true;
        }

        ArrayList locks = new ArrayList();
        ArrayList refLocks = null;
        ArrayList indexLocks = null;
        int result = 1;
        try {
            for (int tree : (ArrayList<Integer>) numbered) {
                IndexDefinition t = def.getTree(tree);
                int last = t.getColumnPosition(t.fieldCount() - 1);
                if (set[last]) {
                    // A value given for the first clause is the number used, and so the result.
                    if (tree == (Integer) numbered.get(0) && row.getValue(last) instanceof Number) {
                        result = ((Number) row.getValue(last)).intValue();
                    }
                    continue;
                }
                int next = nextNumber(tree, row, locking, locks);
                // Only the first clause's number is the result; a later clause numbers its column alone.
                if (tree == (Integer) numbered.get(0)) {
                    result = next;
                }
                set[last] = true;
            }
            for (int c = 0; c < set.length; c++) {
                if (!set[c]) {
                    row.setConvertedValue(c, def.getColumn(c).getDefault());
                }
            }

            IndexDefinition pk = def.getPrimaryKey().getColumns();
            if (locking) {
                locks.add(table.lockRow(true, new Key(pk, row)));
            }
            if (local || exclu) {
                if (!local) {
                    session.updateRows(row);
                }
                table.insert(row);
            } else {
                checkConstraint(row);
                if (passi) {
                    session.updateRows(row);
                } else {
                    refLocks = session.selectAll(row);
                    indexLocks = session.selectIndexedAll(row);
                }
                session.logRecord(table, row);
                // The row, its numbering and referenced rows stay locked until the transaction ends.
                session.queueReleaseAll(locks);
                session.queueReleaseAll(indexLocks);
                session.queueReleaseAll(refLocks);
            }
        } catch (DbException e) {
            DbException x = new DbException(e);
            x.setDetail("INSERT " + def.getFullName());
            throw x;
        } finally {
            LockManager.releaseAll(locks);
            LockManager.releaseAll(indexLocks);
            LockManager.releaseAll(refLocks);
        }
        return result;
    }

    /**
     * Sets the last column of the tree to one more than the highest value among the rows that share
     * the other columns of the tree, and returns it.
     */
    private int nextNumber(int treeId, Row row, boolean locking, ArrayList locks) throws IOException {
        IndexDefinition tree = table.getTable().getTree(treeId);
        int n = tree.fieldCount() - 1;
        HashMap prefix = new HashMap();
        for (int i = 0; i < n; i++) {
            prefix.put(tree.getColumnName(i), row.getValue(tree.getColumnPosition(i)));
        }
        Key start = new Key(tree, prefix);
        if (locking) {
            locks.add(table.lockRow(true, start));
        }
        long max = 0;
        TreeIterator it = table.indexCursor(treeId);
        // With no leading columns the last key of the (ascending) tree holds the highest value.
        if (n == 0) {
            it.last();
        } else {
            it.seekNear(start, true);
        }
        for (; it.isPositioned(); it.next()) {
            Key key = it.getCurrent();
            if (!key.hasPrefixLength(start, n)) {
                break;
            }
            Object v = key.get(n);
            if (v instanceof Number && ((Number) v).longValue() > max) {
                max = ((Number) v).longValue();
            }
        }
        int next = (int) (max + 1);
        row.setConvertedValue(tree.getColumnPosition(n), Integer.valueOf(next));
        return next;
    }

    private void checkConstraint(Row row) {
        if (constraint == null || constraint.isVisible(row)) {
            return;
        }
        throw new AccessDeniedException(getSession().getUser(), "INSERT", constraint.getSchema(), constraint.getName());
    }
}
