/*
 * Thrown by leaf removal in the B-tree node when the key is absent.
 */
package app.accounting;

/**
 * Clave no encontrada.
 */
public class KeyNotFoundException extends DbException {
    public KeyNotFoundException() {
        super("Clave no encontrada.");
    }
}
