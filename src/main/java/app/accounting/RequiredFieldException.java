/*
 * SQL exception whose message asks the user to enter the named field.
 */
package app.accounting;

import java.sql.SQLException;

/*
 * Excepcion de campo requerido.
 */

public class RequiredFieldException extends SQLException {
	public RequiredFieldException(String name) {
		super("Es necesario introducir: " + name);
	}
}
