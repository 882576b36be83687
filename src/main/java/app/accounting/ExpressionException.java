/*
 * Unchecked DbException for an expression that could not be evaluated; the string constructor
 * appends the expression on a new line.
 */
package app.accounting;

/**
 * Excepción en una expresión.
 */
public class ExpressionException extends DbException {
    public ExpressionException() {
        super("No se ha podido evaluar la expresión.");
    }

    public ExpressionException(String expr) {
        super("No se ha podido evaluar la expresión:\n" + expr);
    }
}
