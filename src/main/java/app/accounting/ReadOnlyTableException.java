/*
 * Unchecked DbException whose message says the quoted table is read-only.
 */
package app.accounting;

/**
 * Tabla de sólo lectura.
 */
public class ReadOnlyTableException extends DbException {
    public ReadOnlyTableException(String tableName) {
        super("La tabla '" + tableName + "' es de sólo lectura.");
    }
}
