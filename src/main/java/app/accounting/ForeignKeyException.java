/*
 * Unchecked DbException whose message quotes both the referencing table and the referenced table
 * of a badly defined foreign key.
 */
package app.accounting;

/**
 * Error en clave ajena.
 */
public class ForeignKeyException extends DbException {
    public ForeignKeyException(String table, String referencedTable) {
        super("La clave ajena de la tabla '" + table +
                "' hacia la tabla '" + referencedTable + "' no está bien definida.");
    }
}
