package app.accounting;

/**
 * No se puede crear porque ya existe.
 */
public class TableExistsException extends DbException {
    /**
     * Raised when creating a table whose name is already taken.
     */
    public TableExistsException(String name) {
        super("Ya existe la tabla '" + name + "'.");
    }
}
