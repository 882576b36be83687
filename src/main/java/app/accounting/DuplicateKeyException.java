/*
 * Thrown by the B-tree node inserts and splits when the key is already present.
 */
package app.accounting;

/**
 * Clave duplicada.
 */
public class DuplicateKeyException extends DbException {
    public DuplicateKeyException() {
        super("No se puede almacenar una clave repetida.");
    }
}
