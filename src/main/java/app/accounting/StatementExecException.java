/*
 * Unchecked DbException for a statement that could not run; the string constructor appends the
 * given detail on a new line.
 */
package app.accounting;

/**
 * No se ha podido ejecutar.
 */
public class StatementExecException extends DbException {
    public StatementExecException() {
        super("No se ha podido ejecutar la sentencia.");
    }

    public StatementExecException(String msg) {
        super("No se ha podido ejecutar la sentencia:\n" + msg);
    }
}
