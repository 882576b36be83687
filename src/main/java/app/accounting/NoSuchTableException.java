/*
 * Unchecked DbException carrying the quoted name of a table not found.
 */
package app.accounting;

/**
 * Tabla no encontrada.
 */
public class NoSuchTableException extends DbException {
    public NoSuchTableException(String name) {
        super("No existe la tabla '" + name + "'.");
    }
}
