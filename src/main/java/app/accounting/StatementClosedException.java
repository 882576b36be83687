/*
 * Unchecked DbException with a fixed message reporting that the statement is closed.
 */
package app.accounting;

/**
 * Sentencia cerrada.
 */
public class StatementClosedException extends DbException {
    public StatementClosedException() {
        super("Sentencia cerrada.");
    }
}
