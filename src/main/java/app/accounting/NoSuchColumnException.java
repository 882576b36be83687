/*
 * Unchecked DbException whose message quotes the missing column and the table it was sought in.
 */
package app.accounting;

/**
 * Columna no encontrada.
 */
public class NoSuchColumnException extends DbException {
    public NoSuchColumnException(String tableName, String columnName) {
        super("No existe la columna '" + columnName + "' en la tabla '" + tableName + "'.");
    }
}
