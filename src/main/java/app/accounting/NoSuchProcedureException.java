/*
 * Unchecked DbException ending its message with the unquoted id of a stored procedure not found.
 */
package app.accounting;

/**
 * Procedimiento almacenado no encontrado.
 */
public class NoSuchProcedureException extends DbException {
    public NoSuchProcedureException(String procId) {
        super("No existe el procedimiento almacenado: " + procId);
    }
}
