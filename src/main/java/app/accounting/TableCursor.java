package app.accounting;

import java.io.IOException;
import java.io.InterruptedIOException;
import lib.util.BitArray;
import lib.util.Diagnostics;

/** Puntero para acceder a un árbol y sus índices. */
public final class TableCursor implements AutoCloseable {
    /** Si se ha cerrado. */
    private boolean closed;
    /** Comprobación para abortar consultas largas. */
    private final BooleanTask watcher;
    /** Puntero al árbol principal con los datos de cada fila. */
    final BTreeCursor dataStore;
    /** Punteros hacia los índices. */
    private final IndexTreeCursor[] indexes;
    /**
     * Assertion checks below run only when assertions are enabled for Table.
     */
    private static final boolean assertionsOff = !Table.class.desiredAssertionStatus();
    final Table table;

    /*package*/ TableCursor(Table table, BooleanTask watcher) throws IOException {
        this.table = table;
        this.watcher = watcher;
        dataStore = table.dataTree.openCursor();
        indexes = new IndexTreeCursor[table.indexes.length];
        // Cursors follow the order of table.indexes, and lookupRowId picks one by tree number, so
        // slot n must be the cursor for tree n.
        for (int n = 0; n < indexes.length; n++) indexes[n] = table.indexes[n].openCursor();
    }

    // Leer filas.

    /** Lee una fila.
     * @param columns solo se devuelven las columnas marcadas. Si se omite, todos los campos.
     * @param exportando sustituye el valor de la columna PASSWORD.
     * @return la fila o Null si no existe ese número de fila. */
    public Row readRow(int rowId, BitArray columns, boolean exportando) throws IOException {
        byte[] content;
        // Row number zero means no row, so the data tree is not read for it.
        if (rowId != 0 && null != (content = dataStore.get(rowId))) {
            Row row = columns == null ? new Row(rowId, table.schema, content) : new Row(rowId, table.schema, content, columns);
            if (table.passwordIndex != -1 && exportando) {
                // On export a non-null password is replaced with a single zero byte; null stays
                // null.
                if (row.getValue(table.passwordIndex) != null) row.setValue(table.passwordIndex, Table.zeroBytes, false);
            }
            return row;
        } else {
            return null;
        }
    }

    /** Si se informa la fila, se devuelve si coincide la clave.
     * Si tiene el número de registro, leerá el registro directamente, de otro modo consulta al índice.
     * Devuelve nulo si no coincide. */
    public Row readMatch(Key condition, BitArray filter, boolean exportando) throws IOException {
        int rowNumber = condition.getRowId();
        if (rowNumber == 0) {
            // Without a row number the row is found through the index named by the condition; a
            // miss gives zero and then null.
            return readRow(lookupRowId(condition), filter, exportando);
        } else {
            Row row = readRow(rowNumber, filter, exportando);  // Accede directamente al árbol por la clave numérica y solo se muestra si coincide.
            // A direct read is only returned when the row still matches the key.
            if (row != null && condition.matchesRow(row)) return row;
            return null;
        }
    }

    /** Lee una fila de la tabla.
     * @return Null si no existe ese identificador de fila. */
    public Row readRowById(int id) throws IOException {
        byte[] content;
        // Unlike readRow, every column is read and the password value is kept as stored.
        return id != 0 && null != (content = dataStore.get(id)) ? new Row(id, table.schema, content) : null;
    }

    /** Si la consulta proporciona una fila buscará una fila con la misma clave.
     * Si no tiene el número de registro, consulta al índice. */
    public Row findMatch(Key condition) throws IOException {
        int rowNumber = condition.getRowId();
        if (rowNumber == 0) {
            return readRowById(lookupRowId(condition));
        } else {
            Row row = readRowById(rowNumber);  // Accede directamente al árbol por la clave numérica y solo se muestra si coincide.
            if (row != null && condition.matchesRow(row)) return row;
            return null;
        }
    }

    /** Número de filas navegables. */
    public int rowCount() {
        return dataStore.getSize();
    }

    // Modificar filas

    /** Escribe una fila. */
    public void insert(Row row) throws IOException {
        // fail is cleared only after every index succeeds, so the finally block also undoes the
        // row on unchecked exceptions and errors, not just IOException.
        boolean fail = true;
        // The row is stored first so that its number exists for the index keys.
        int rowId = storeRow(row);
        int inserted = 0;
        try {
            while (inserted < indexes.length) {
                insertIndexEntry(indexes[inserted], rowId, row);
                ++inserted;
            }
            fail = false;
        } finally {
            if (fail) {
                // On failure only the indexes already written are undone, then the data row is
                // removed, so no partial row is left behind.
                for (int n = 0; n < inserted; ++n) removeIndexEntry(indexes[n], rowId, row);
                dataStore.remove(rowId);
            }
        }
    }

    /** Agrega una fila solo en el árbol de datos.
     * Debe llamarse al procedimiento para agregar entradas en cada índice. */
    public int storeRow(Row row) throws IOException {
        // Checks by identity that the row was built for this table's schema; it runs only with
        // assertions enabled.
        if (!assertionsOff && table.schema != row.getTable()) throw new AssertionError();
        return dataStore.insert(row.toBytes());
    }

    /** Rellena los índices recorriendo todas las filas. Muestra el progreso por consola. */
    public void rebuildIndexes() throws IOException {
        String tableName = table.schema.getFullName();
        int rowCount = rowCount();
        // mark starts at the call time, so the first progress line appears only after more than a
        // second.
        long mark = System.currentTimeMillis();
        RowIterator position = newRowIterator();
        for (int n = 0; n < indexes.length; ++n) {
            String progress = "  Index " + tableName + " " + (n + 1) + "/" + indexes.length + "... ";
            IndexTreeCursor index = indexes[n];
            // Each index is expected to be empty before it is filled.
            if (!assertionsOff && index.getModCount() != 0) throw new AssertionError();
            // step counts rows visited in this index from 1, so the printed figure is the current
            // row out of rowCount.
            int step = 1;
            // The same iterator is reused for each index, starting again with first.
            position.first();
            while (position.isPositioned()) {
                if (System.currentTimeMillis() - mark > 1000L) {
                    mark = System.currentTimeMillis();
                    System.out.println(progress + step + " / " + rowCount);
                }
                int rowId = position.getPosition();
                // Each row is read again in full for every index, so a rebuild reads the data tree
                // once per index.
                addIndexEntry(index, rowId, readRowById(rowId), n);
                ++step;
                position.next();
            }
        }
    }

    private void addIndexEntry(IndexTreeCursor index, int rowId, Row row, int indexNumber) throws IOException {
        try {
            insertIndexEntry(index, rowId, row);
        } catch (DuplicateKeyException e) {
            // A duplicate key is only reported, so the row stays without an entry in that index
            // and the rebuild goes on.
            System.out.println("Fila repetida en tabla '" + table.schema.getFullName() + "' índice " + indexNumber + ": " + row);
        }
    }

    private void insertIndexEntry(IndexTreeCursor index, int rowId, Row row) throws IOException {
        index.insert(new Key(index.getDefinition(), rowId, row));
    }

    /** Modificar fila localizada por clave primaria. */
    public void updateByKey(Row search, Row n) throws IOException {
        IndexDefinition pkd = indexes[table.primaryKeyIndex].getDefinition();
        Key key = new Key(pkd, search);
        int rowId = lookupRowId(key);
        // Zero from the index means no row has that primary key.
        if (rowId == 0) throw new IOException("No se ha encontrado la fila: " + key);
        // The search row is used as the old values, so it must hold the current value of every
        // indexed column, not only the key.
        updateRow(rowId, search, n);
    }

    /** Modificar fila. Variar los árboles según corresponda.
     * @param old Valores antiguos. */
    public void updateRow(int rowId, Row old, Row n) throws IOException {
        if (!assertionsOff && (table.schema != n.getTable() || table.schema != old.getTable())) throw new AssertionError();
        boolean fail = true;
        int updt = 0;
        int written = 0;
        try {
            while (updt < indexes.length) {
                IndexTreeCursor index = indexes[updt];
                Key condicion = n.diffConditionOnIndex(old, index.getDefinition(), rowId);
                if (condicion != null) {
                    // Si varía se elimina la entrada antigua y se inserta la nueva.
                    removeIndexEntry(index, rowId, old);
                    // The counter is raised while inserting, so that if the insert fails the
                    // rollback still restores the old entry of this index.
                    ++updt;
                    index.insert(condicion);
                    // Indexes below written hold the new entry, and the rollback removes it there
                    // before putting back the old one.
                    written = updt;
                    --updt;
                }
                ++updt;
            }
            // The data row is overwritten only after all indexes are updated; if put throws, updt
            // equals indexes.length and every changed index is rolled back.
            dataStore.put(rowId, n.toBytes());
            fail = false;
        } finally {
            if (fail) {
                // Indexes at or past updt were never touched and are skipped.
                for (int rev = 0; rev < updt; ++rev) {
                    IndexTreeCursor index = indexes[rev];
                    // With the roles swapped, the condition holds the old values to restore, and
                    // it is null exactly where nothing changed.
                    Key condicion = old.diffConditionOnIndex(n, index.getDefinition(), rowId);
                    if (condicion != null) {
                        // Quitar la entrada nueva si llegó a escribirse y restaurar la antigua.
                        if (rev < written) removeIndexEntry(index, rowId, n);
                        index.insert(condicion);
                    }
                }
            }
        }
    }

    public void deleteByKey(Row old) throws IOException {
        IndexDefinition pkd = indexes[table.primaryKeyIndex].getDefinition();
        Key key = new Key(pkd, old);
        int rowId = lookupRowId(key);
        if (rowId == 0) throw new IOException("No se ha encontrado la fila: " + key);
        // Its entries are removed using old, so old must hold the current value of every indexed
        // column.
        deleteRow(rowId, old);
    }

    /** Elimina la fila de los índices y del árbol de datos. */
    public void deleteRow(int rowId, Row old) throws IOException {
        // All index entries are removed before the data row; a failing removal leaves the data row
        // in place.
        for (IndexTreeCursor index : indexes) removeIndexEntry(index, rowId, old);
        dataStore.remove(rowId);
    }

    /** Elimina la entrada de la fila en el índice. */
    private void removeIndexEntry(IndexTreeCursor index, int rowId, Row old) throws IOException {
        int removed = index.remove(new Key(index.getDefinition(), rowId, old));
        // The removed entry must belong to the same row number.
        if (!assertionsOff && removed != rowId) throw new AssertionError();
    }

    /** Busca el número de fila en el índice de la condición.
     * @return número de fila o cero si no se ha encontrado. */
    public int lookupRowId(Key condicion) throws IOException {
        // The tree number of the condition selects the cursor, so indexes[n] must serve tree n.
        return indexes[condicion.getIndex().getTreeNumber()].indexOf(condicion);
    }

    public int firstRowId() throws IOException {
        return dataStore.firstKey();
    }

    public int nextRowId(int rowId) throws IOException {
        return dataStore.nextKey(rowId);
    }

    public RowIterator newRowIterator() {
        return new RowIterator(this);
    }

    public TreeIterator indexCursor(int n) {
        // Always ascending; openIndexCursor takes the direction.
        return new TreeIterator(indexes[n], true);
    }

    public TreeIterator openIndexCursor(int n, boolean ascending) {
        return new TreeIterator(indexes[n], ascending);
    }

    public TreeIterator primaryKeyCursor() {
        return new TreeIterator(indexes[table.primaryKeyIndex], true);
    }

    public TableDefinition getTable() {
        return table.schema;
    }

    public boolean isTemporary() {
        return table.schema.isTemporary();
    }

    /** Cierra los punteros. */
    @Override public void close() throws IOException {
        if (!closed) {
            // Marked first, so a second close does nothing even if closing a tree throws.
            closed = true;
            dataStore.close();
            for (IndexTreeCursor n : indexes) n.close();
        }
    }

    public boolean isWritable() {
        return dataStore.isWritable();
    }

    public boolean isClosed() {
        return closed;
    }

    /** Genera un cerrojo para una clave. */
    public Grant lockRow(boolean _write, Key k) throws InterruptedIOException {
        try {
            // The key must be frozen before it is locked; this is checked only with assertions
            // enabled.
            if (!assertionsOff && !k.isFrozen()) throw new AssertionError();
            return table.lockManager == null ? Grant.NOOP : table.lockManager.acquireKey(_write, k, watcher);
        } catch (InterruptedException e) { throw Diagnostics.toInterruptedIOException(e); }
    }

    /** Un cerrojo para toda la tabla o null si no hay gestor de bloqueos. */
    public Grant lockTable() throws InterruptedIOException {
        try {
            // Unlike lockRow, this returns null instead of Grant.NOOP when there is no lock
            // manager.
            return table.lockManager == null ? null : table.lockManager.acquireKey(true, Table.allRows, watcher);
        } catch (InterruptedException e) { throw Diagnostics.toInterruptedIOException(e); }
    }
}
