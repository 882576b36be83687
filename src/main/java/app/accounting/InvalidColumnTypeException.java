/*
 * Unchecked DbException for a wrong column type; the string constructor appends the offending type
 * after a colon.
 */
package app.accounting;

/**
 * Tipo de columna erróneo.
 */
public class InvalidColumnTypeException extends DbException {
    public InvalidColumnTypeException() {
        super("Tipo de columna erróneo.");
    }

    public InvalidColumnTypeException(String type) {
        super("Tipo de columna erróneo: " + type);
    }
}
