/*
 * Unchecked exception for syntax errors; adds a fixed message prefix.
 */
package app.accounting;

public class SqlSyntaxException extends RuntimeException {

    public SqlSyntaxException(String s) {
        super("Error sint\u00e1ctico: " + s);
    }
}
