/*
 * Unchecked DbException with a fixed message reporting a cancelled transaction.
 */
package app.accounting;

/**
 * Transacción cancelada.
 */
public class TransactionCancelledException extends DbException {
    public TransactionCancelledException() {
        super("Se ha cancelado la transacción.");
    }
}
