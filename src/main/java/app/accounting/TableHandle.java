package app.accounting;

import java.io.IOException;

/** Almacena el acceso a una tabla. */
public class TableHandle {
    /** Tabla principal. */
    private final Table table;
    /** Tabla del catálogo del sistema. */
    private final boolean system;
    /** Copia de trabajo para realizar inserciones o modificaciones.
     * Null si no se está modificando. */
    private Table copy;
    /** Cursor abierto para realizar consultas.
     * Null si no se está consultando. */
    private TableCursor cursor;

    public TableHandle(FileFactory file, BoundedCache cache, TableDefinition source, IntList header, LockManager lockManager)
    throws IOException {
        table = new Table(file, cache, source, header, lockManager, this);
        // Tables of the SYS schema are changed in place; they never get a working copy.
        system = "SYS".equals(table.getSchema().getSchema());
    }

    /** Tabla principal. */
    public Table getTable() {
        return table;
    }

    /** Abre una copia para realizar cambios. */
    public void openCopy() throws IOException {
        // Opening a second copy without closing the first fails the assert when assertions are on.
        if (!system) {
            assert copy == null;
            copy = table.createTempCopy();
        }
    }

    /** Obtiene la copia activa de la tabla. */
    public Table getActive() {
        // For system tables the main table is returned even without openCopy.
        if (system) return table;
        assert copy != null;
        return copy;
    }

    /** Descarta la copia de trabajo. */
    public void closeCopy() {
        if (!system) {
            assert copy != null;
            // The copy is only dropped here; whatever was written to it is not applied to the main
            // table by this method.
            copy = null;
        }
    }

    /** Abre un cursor para consultas.
     * @return Cursor que debe cerrarse cuando se complete. */
    public TableCursor openCursor() throws IOException {
        return table.openCursor();
    }

    /** Reconstruir indices. */
    public void reindex() throws IOException {
        // Structural changes require that no copy and no held cursor are open.
        assert copy == null;
        assert cursor == null;
        table.reindex();
    }

    /** Realizar cambios de esquema. */
    public void alter(TableDefinition source) throws IOException {
        assert copy == null;
        assert cursor == null;
        table.alter(source);
    }

    /** Eliminar la tabla. */
    public void drop() throws IOException {
        assert copy == null;
        assert cursor == null;
        table.drop();
    }

    /** Mantiene un cursor de lectura abierto. No hace nada si ya lo mantiene. */
    public void holdCursor() throws IOException {
        if (cursor == null) cursor = table.openCursor();
    }

    /** Cierra el cursor retenido. */
    public void releaseCursor() throws IOException {
        // The field is cleared even when close throws, so a later holdCursor opens a new cursor.
        if (cursor != null) try {
            cursor.close();
        } finally {
            cursor = null;
        }
    }
}
