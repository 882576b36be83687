package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Migración para añadir la columna NSRLOC a la tabla IVASREP.
 * 
 */
public class IvaRepNsrlocMigration extends DbTask {
	
	/**
	 * Añadir columna para señalar operaciones no sujetas por reglas
	 * de localización.
	 */
	@Override
	public void execute() throws SQLException {
		try (Statement st = createStatement()) {
			addNsrlocColumn(st);
			// The balance renaming runs on the same statement right after the column is added, so
			// both changes share one task run.
			RenameBalanceNamesStep.renameBalances(st);
		}
	}

	private void addNsrlocColumn(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE IVASREP (ADD 8 NSRLOC BIT NOT NULL)");
		st.executeUpdate("COMMENT ON IVASREP.NSRLOC IS 'Operaciones no sujetas por reglas de localización'");
		// The column is added as NOT NULL, so existing rows are set to false explicitly to give
		// every old record a defined value.
		st.executeUpdate("UPDATE IVASREP SET NSRLOC=FALSE");
	}

}
