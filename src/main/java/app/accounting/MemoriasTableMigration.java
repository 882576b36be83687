package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Migración para crear la table de memorias en la base de datos.
 * 
 */
public class MemoriasTableMigration extends DbTask {
	
	/**
	 * Crear la tabla MEMORIAS y sus columnas.
	 */
	@Override
	public void execute() throws SQLException {
		try (Statement st = createStatement()) {
			// CODIGO is the only key, so each code holds exactly one STRUCT of data.
			String cmdi = "CREATE TABLE MEMORIAS (CODIGO INTEGER NOT NULL,DATOS  STRUCT  NOT NULL,PRIMARY KEY (CODIGO))";
			st.executeUpdate(cmdi);
		}
	}

}
