package app.accounting;

/**
 * No se ha encontrado la sentencia.
 */
public class StatementNotFoundException extends DbException {
    /**
     * Raised when the requested statement is not found.
     */
    public StatementNotFoundException() {
        super("Sentencia no encontrada.");
    }
}
