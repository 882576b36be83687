package app.accounting;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import lib.util.Diagnostics;

/** Implementación de la abstracción de tablas. Mantiene los árboles actualizados según los cambios en el esquema. */
public final class Table {
    private final File file;
    /** Ficheros en los que almacena los datos y los índices. */
    private final FileFactory pager;
    /** Árbol principal que contiene las filas. La clave interna es el número de fila. */
    final BTree dataTree;
    /** Memoria caché común. */
    private final BoundedCache cache;
    /** Si es una copia temporal. */
    private final boolean temp;
    /** Número de índice de la clave primaria o -1 si la tabla no la tiene. */
    int primaryKeyIndex = -1;
    /** Árboles con los campos indexados. */
    IndexTree[] indexes;
    /** Esquema de la tabla. */
    TableDefinition schema;
    /** Información sobre la ubicación de los árboles. */
    private final IntList header;
    /** Gestor de bloqueos o null si no tiene. */
    final KeyedLocks lockManager;
    private final TableHandle handle;
    /** Posición de la columna PASSWORD o -1 si no tiene. */
    final int passwordIndex;
    /** Valor que sustituye a la contraseña. */
    static final byte[] zeroBytes = { 0 };
    /** Bloqueo de toda la tabla. */
    static final Key allRows = new Key(new IndexDefinition(0, true, 0));

    /** Constructor para tablas temporales.
     * Crea un fichero de páginas propio. */
    public Table(File file, BoundedCache cache, TableDefinition schema) throws IOException {
        // A temporary table with its own 4096-byte page file, an empty header and no lock manager.
        this(file, new FileFactory(file, 4096), cache, schema, new IntList(), null, false, null);
    }

    /** Constructor para tablas temporales.
     * Utiliza un cache compartido con el resto de la base de datos. */
    public Table(FileFactory file, BoundedCache cache, TableDefinition schema, IntList offsets) throws IOException {
        this(null, file, cache, schema, offsets, null, false, null);
    }

    /** Constructor principal. */
    public Table(FileFactory file, BoundedCache cache, TableDefinition schema, IntList offsets, LockManager locks, TableHandle handle) throws IOException {
        this(null, file, cache, schema, offsets, locks, false, handle);
    }

    /** Constructor completo. */
    private Table(File file, FileFactory store, BoundedCache cache, TableDefinition source, IntList header
            , LockManager lockManager, boolean temp, TableHandle handle) throws IOException {
        this.file = file;
        this.pager = store;
        this.cache = cache;
        this.schema = source;
        this.header = header;
        passwordIndex = findPasswordIndex();
        // Without a lock manager, acquireLock and row locks give Grant.NOOP.
        this.lockManager = lockManager == null ? null : new KeyedLocks(lockManager);
        this.temp = temp;
        this.handle = handle;
        // The header count holds the root page of the data tree; zero means a new tree whose root
        // is then recorded.
        int dataRoot = header.getCount();
        dataTree = new BTree(store, dataRoot, cache, temp);
        if (dataRoot == 0) header.setCount(dataTree.getRootPage());
        loadIndexes();
    }

    /** Crea una copia temporal de la tabla sin gestor de bloqueos. */
    public Table createTempCopy() throws IOException {
        // Shares the pager, cache and header of this table but has no lock manager and is marked
        // temporary.
        return new Table(null, pager, cache, schema, header, null, true, handle);
    }

    public TableHandle getHandle() {
        return handle;
    }

    /** Información sobre la ubicación de los índices. */
    public IntList getHeader() {
        return header;
    }

    private int findPasswordIndex() {
        if (!schema.hasColumn("PASSWORD")) return -1;
        int pos = schema.getColumnPosition("PASSWORD");
        // Only a PASSWORD column of kind 13 counts; otherwise there is no password column.
        return schema.getColumnType(pos) == 13 ? pos : -1;
    }

    /** Esquema de la tabla. */
    public TableDefinition getSchema() {
        return schema;
    }

    /** Escribe todos los cambios pendientes. */
    public void awaitFlush() throws IOException {
        while (!dataTree.flushOneDirty()) ;
        for (int n = 0; n < indexes.length;)
            if (indexes[n].flushStep()) ++n;
    }

    /** Reconstruir los índices. */
    public void reindex() throws IOException {
        assert !temp;
        String tableName = schema.getFullName();
        String progress = "Reindex " + tableName + "... ";
        System.out.println(progress);
        reportProgress(tableName);
        // Clearing the header before loadIndexes makes it create empty trees and record their new
        // roots.
        resetHeader();
        loadIndexes();
        try (TableCursor cursor = openCursor()) {
            cursor.rebuildIndexes();
        }
    }

    private void resetHeader() {
        for (int n = 0, size = schema.treeCount(); n < size; n++)
            header.set(n, 0);
    }

    /** Hay cambios sin guardar en el archivo. */
    public boolean hasPendingWrites() {
        return dataTree.getOpenCount() > 0;
    }

    /** Compactar. */
    public void compact() throws IOException {
        // Only a table with its own file whose trees sit at 3, 5, 7... is truncated; any other
        // table has its trees emptied page by page.
        if (file != null && isCompact()) {
            int size = schema.treeCount();
            int pos = header.getCount() + 2;
            dataTree.getCache().clear();
            dataTree.reset();
            for (IndexTree idx : indexes) {
                idx.getCache().clear();
                idx.truncate();
            }
            // The end of the last index tree decides the new page count; with no indexes the
            // data-tree entry is used.
            if (0 < size) pos = header.get(size - 1) + 2;
            pager.setPageCount(pos + 2);
        } else {
            String tableName = schema.getFullName();
            dataTree.clear(tableName);
            int n = 1;
            for (IndexTree tree : indexes) tree.reset(tableName+" "+(n++)+"/"+indexes.length);
        }
    }

    /** Comprueba si los árboles ocupan las posiciones 3, 5, 7... */
    private boolean isCompact() {
        // Requires the data-tree entry to be 1; a table with trees at 3 and 5 is compact, and one
        // at 3 and 6 is not.
        if (header.getCount() != 1) return false;
        int pos = 3;
        for (int n = 0, size = schema.treeCount(); n < size; ++n, pos += 2) {
            if (header.get(n) != pos) return false;
        }
        return true;
    }

    /** Elimina la tabla y sus índices. */
    public void drop() throws IOException {
        // A table without its own file lives in the shared pager, so its pages are destroyed;
        // otherwise the whole file is deleted.
        if (file == null) {
            String tableName = schema.getFullName();
            // Destruir las páginas.
            dataTree.destroy(tableName);
            reportProgress(tableName);
        } else {
            dataTree.getCache().clear();
            for (IndexTree idx : indexes) idx.getCache().clear();
            if (!FileUtils.delete(file))
                throw new IOException("No se ha podido eliminar: " + file);
        }
    }

    private void reportProgress(String tableName) throws IOException {
        int n = 1;
        for (IndexTree index : indexes) index.drop(tableName+" "+(n++)+"/"+indexes.length);
    }

    /** Aplicar los cambios de esquema. */
    public void alter(TableDefinition newSchema) throws IOException {
        assert schema.getFullName().equals(newSchema.getFullName());
        if (schema.hasSameColumns(newSchema)) {
            // Los campos son los mismos.
            replaceSchema(newSchema);
        } else {
            // Los campos son distintos.
            alterTable(newSchema);
        }
    }

    private void alterTable(TableDefinition newSchema) throws IOException {
        String tableName = newSchema.getFullName();
        String progress = "  Alter " + tableName + "... ";
        System.out.println(progress);
        TableCursor cursor = null;
        try {
            // Vaciar los índices.
            if (!schema.hasSameTrees(newSchema)) {
                int n = 1;
                for (IndexTree index : indexes) index.reset(tableName+" "+(n++)+"/"+indexes.length);
            }
            // Recorrer fila a fila convirtiendo los registros.
            cursor = openCursor();
            // A single row object is reused; copyRow clears each cell before filling it.
            Row row = new Row(newSchema);
            int rowNumber = 0, rowCount = cursor.rowCount();
            long mark = System.currentTimeMillis();
            RowIterator position = cursor.newRowIterator();
            position.first();
            while (position.isPositioned()) {
                int rowId = position.getPosition();
                copyRow(cursor.readRowById(rowId), row);
                // Each row is rewritten in place under the same row number using the new layout.
                cursor.dataStore.put(rowId, row.toBytes());
                ++rowNumber;
                if (System.currentTimeMillis() - mark > 1000L) {
                    mark = System.currentTimeMillis();
                    System.out.println(progress + rowNumber + " / " + rowCount);
                }
                position.next();
            }
            cursor.close();  cursor = null;
            // Every row the cursor counts must have been visited, otherwise the change is rejected
            // before the schema is replaced.
            if (rowNumber != rowCount) throw new AssertionError("No se ha leído toda la tabla.");
            replaceSchema(newSchema);
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** Sustituye el esquema y conserva o reconstruye los índices. */
    private void replaceSchema(TableDefinition newSchema) throws IOException {
        assert !temp;
        // When the trees are the same, the indexes keep their pages; otherwise they are rebuilt
        // from the data.
        if (schema.hasSameTrees(newSchema)) {
            // Reemplazar el esquema y conservar los índices y sus números.
            schema = newSchema;
            loadIndexes();
        } else {
            // Insertar el nuevo esquema y reconstruir los índices.
            schema = newSchema;
            reindex();
        }
    }

    private void loadIndexes() throws IOException {
        int size = schema.treeCount();
        indexes = new IndexTree[size];
        for (int n = 0; n < size; n++) {
            int offset = header.get(n);
            indexes[n] = new IndexTree(pager, cache, schema.getTree(n), offset, temp);
            // A zero entry means the tree was just created, so its root page is stored in the
            // header.
            if (offset == 0) header.set(n, indexes[n].getRootPage());
        }
        if (schema.hasPrimaryKey()) {
            int pkn = schema.getIndexPosition("PRIMARY KEY");
            // primaryKeyIndex is set only when the schema has a primary key, otherwise it stays at
            // -1.
            primaryKeyIndex = schema.getIndex(pkn).getColumns().getTreeNumber();
        }
    }

    /** Recorrer las columnas del registro antiguo y copiar el valor en las columnas nuevas. */
    private void copyRow(Row old, Row _new) {
        TableDefinition oldt = old.getTable(), newt = _new.getTable();
        int size = newt.getColumnCount();
        for (int n = 0; n < size; ++n) {
            try {
                _new.setValue(n, null, false);  // Volver a dejar vacío.
                ColumnDef ncol = newt.getColumn(n);
                // A column that does not exist in the old table throws NoSuchColumnException and
                // is left null.
                Object value = old.getValue(oldt.getColumnPosition(ncol.getName()));
                // Ajustar la longitud del String y la escala de Decimal a la nueva columna.
                if (value instanceof String) {
                    int length = ncol.getScale();
                    // Strings longer than the new scale are cut: "ABCDE" with scale 3 becomes
                    // "ABC". A scale of 0 or less keeps any length.
                    if (length > 0 && ((String) value).length() > length)
                        value = ((String) value).substring(0, length);
                } else if (value instanceof BigDecimal) {
                    int places = ncol.getScale();
                    // Decimals are rounded half up to the new scale: 1.235 at scale 2 gives 1.24.
                    // A negative scale keeps the value as it is.
                    if (places >= 0 && places != ((BigDecimal) value).scale())
                        value = ((BigDecimal) value).setScale(places, RoundingMode.HALF_UP);
                }
                _new.setValue(n, value, false);
            } catch (NoSuchColumnException e) {
                // Se deja vacío.
            } catch (InvalidColumnTypeException e) {
                // Se deja vacío.
            }
        }
    }

    /** Genera un cerrojo para consultas o modificaciones sobre la tabla. */
    public Grant acquireLock(boolean _write, BooleanTask hook) throws InterruptedIOException {
        try {
            return lockManager == null ? Grant.NOOP : lockManager.acquireGlobal(_write, hook);
        } catch (InterruptedException e) { throw Diagnostics.toInterruptedIOException(e); }
    }

    /** Prepara la consulta. */
    public TableCursor openCursor() throws IOException {
        return new TableCursor(this, null);
    }

    /** Prepara la consulta. Supervisa si el solicitante sigue interesado en los datos. */
    public TableCursor openWatchedCursor(BooleanTask watcher) throws IOException {
        return new TableCursor(this, watcher);
    }
}
