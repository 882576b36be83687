package app.accounting;

/**
 * Base de datos no encontrada.
 */
public class NoSuchDatabaseException extends DbException {
    /**
     * Raised when the named database does not exist.
     */
    public NoSuchDatabaseException(String dbName) {
        super("No existe la base de datos '" + dbName + "'.");
    }
}
