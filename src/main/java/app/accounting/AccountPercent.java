/*
 * Holds one percentage and one account code, read from the current row of a JDBC result set.
 */
package app.accounting;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

class AccountPercent {

	AccountPercent(ResultSet row) throws SQLException {
		percent = row.getBigDecimal("PORCENT");
		account = row.getString("CUENTA");
	}

	final BigDecimal percent;
	final String account;
}
