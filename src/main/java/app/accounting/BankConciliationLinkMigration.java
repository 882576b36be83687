package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Migración para enlazar apuntes con conciliaciones bancarias.
 */
public class BankConciliationLinkMigration extends DbTask {

	/**
	 * Añadir campos en la tabla BANCONCILIN para enlazar los apuntes.
	 */
	@Override
	public void execute() throws SQLException {
		try (Statement st = createStatement()) {
			// ON DELETE SET NULL lets an entry be deleted while its reconciliation line survives
			// with the link cleared.
			String fcdef = "FOREIGN KEY (ASIENTO,APUNTE) REFERENCES APUNTES ON DELETE SET NULL";
			String cmdi = "ALTER TABLE BANCONCILIN (ADD 11 ASIENTO INTEGER,ADD 12 APUNTE  INTEGER,ADD "+fcdef+")";
			st.executeUpdate(cmdi);
		}
	}

}
