/*
 * Unchecked DbException whose message says the named column cannot be null.
 */
package app.accounting;

/**
 * La columna es nula.
 */
public class NullColumnException extends DbException {
    public NullColumnException(String columnName) {
        super("La columna " + columnName + " no puede ser nula.");
    }
}
