/*
 * Signals refused database access with a Spanish message; the detailed forms join scheme, table
 * and privilege with commas and append the alternative scheme, and optionally the table, after
 * dots.
 */
package app.accounting;

public class AccessDeniedException extends DbException {
    
    public AccessDeniedException() {
        super("Acceso denegado.");
    }
    public AccessDeniedException(String scheme, String table, String priv, String schemeAlt) {
        super("Acceso denegado:\n" + scheme + ", " + table + ", " + priv + "." + schemeAlt);
    }
    public AccessDeniedException(String scheme, String table, String priv, String schemeAlt, String tableAlt) {
        super("Acceso denegado:\n" + scheme + ", " + table + ", " + priv + "." + schemeAlt + "." + tableAlt);
    }
    
}
