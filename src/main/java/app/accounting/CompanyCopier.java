/*
 * Creates a new database for one company and fiscal year and fills it with a copy of an existing
 * company's data, running under the ADMIN block opened by processArray. copyCompany reads the year
 * from the source's PARCONT, names the database from the session URL, year and company id,
 * registers the company year, creates the database, and then copies users, auxiliary scripts,
 * table rows and dependent scripts into it. After that it records access rows. The users field is
 * loaded first and shared by the user creation and access steps. If anything fails partway, the
 * connections are closed and the new database is dropped.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.SQLRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Crea la base de datos de una empresa y ejercicio y copia en ella los datos.
 */
public class CompanyCopier extends DatabaseCopier {
	/**
	 * Rows loaded by loadAccessUsers; createUsers and insertAccess both read them, so it must be
	 * filled before either runs.
	 */
	private List users;

	@Override
	public void processArray(XArray parameters) throws SQLException {
		Iterator iterator = parameters.iterator();

		String originalCompany = (String) iterator.next();
		Integer companyId = (Integer) iterator.next();
		String newCompany = (String) iterator.next();
		assert !iterator.hasNext();

		// A '/' anywhere in the new company name aborts before access is granted or the ADMIN
		// block is entered.
		if (newCompany.contains("/")) {
			throw new SQLException("Acceso denegado");
		}

		grantAccess();
		// The ADMIN block opened here is closed in the finally, so it ends whether the copy
		// succeeds or throws.
		sudoBeginFor("ADMIN");
		try {
			copyCompany(originalCompany, companyId, newCompany);
		} finally {
			sudoEndFor("ADMIN");
		}
	}

	public void copyCompany(String originalCompany, Integer companyId, String newCompany) throws SQLException {
		Connection originalConnection = openConnection(newCompany);
		Connection newConnection = null;
		// Example: a source whose PARCONT start date falls in 2023, with company id 7 on a session
		// URL ending in "/conta", gives the database name "conta_2023_7".
		int fiscalYear = readYear(originalConnection);
		String newDatabase = buildDatabaseName(companyId, fiscalYear);
		try {
			loadAccessUsers();
			insertCompanyYear(companyId, fiscalYear);
			newConnection = createDatabase(newDatabase);
			try (Statement newCommand = newConnection.createStatement()) {
				// Everything between EXCLUSIVE and SHARED runs in a fixed order: users, the
				// auxiliary script, table rows, and finally the dependent script, which therefore
				// only sees tables already filled.
				newCommand.executeUpdate("SET EXCLUSIVE MODE");
				reportStep("Usuarios...");
				createUsers(newConnection, users);
				copyAuxiliary(newConnection, originalCompany);
				copySchema(originalConnection, newConnection);
				copyDependents(newConnection, originalCompany);
				newCommand.executeUpdate("SET SHARED MODE");
			}
			// Access rows are written only once the whole copy inside the exclusive block has
			// completed.
			insertAccess(companyId, fiscalYear);
			// Nulling each connection after closing it marks success, which lets the finally block
			// skip the cleanup.
			originalConnection.close();
			originalConnection = null;
			newConnection.close();
			newConnection = null;
		} finally {
			// Si la copia no ha terminado, se elimina la base de datos creada
			if (originalConnection != null || newConnection != null) {
				try {
					if (originalConnection != null) {
						originalConnection.close();
					}
					if (newConnection != null) {
						newConnection.close();
					}
				} catch (SQLException exception) {}
				// The drop goes through the session's own connection, and its errors, like close
				// errors, are swallowed so the original failure propagates. It is also attempted
				// when the failure came before createDatabase ran.
				try (Statement command = createStatement()) {
					command.executeUpdate("DROP DATABASE " + newDatabase);
				} catch (SQLException exception) {}
			}
		}
	}

	private int readYear(Connection connection) throws SQLException {
		try (Statement originalCommand = connection.createStatement()) {
			// Only the calendar year of FECHA0 in PARCONT row 1 is used, even if the fiscal year
			// starts mid-year.
			ResultSet resultSet = originalCommand.executeQuery("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1");
			resultSet.next();
			XDate startDate = (XDate) resultSet.getObject("FECHA0");
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(startDate);
			int newYear = calendar.get(GregorianCalendar.YEAR);
			return newYear;
		}
	}

	private String buildDatabaseName(int companyId, int newYear) throws SQLException {
		// The last path segment of the session URL is the base. For example, ".../conta" with year
		// 2024 and id 3 becomes "conta_2024_3".
		String newDatabase = getConnection().getMetaData().getURL();
		newDatabase = newDatabase.substring(newDatabase.lastIndexOf('/') + 1);
		newDatabase = newDatabase + "_" + newYear + "_" + companyId;
		return newDatabase;
	}

	private Connection createDatabase(String newDatabase) throws SQLException {
		Connection newConnection;
		try (Statement command = createStatement()) {
			command.executeUpdate("CREATE DATABASE " + newDatabase);
			// The new database is opened with the DBA credentials, and the copy steps run through
			// this connection.
			newConnection = openConnectionWithCredentials(newDatabase, "DBA");
		}
		return newConnection;
	}

	private void loadAccessUsers() throws SQLException {
		users = queryUsers(getConnection(), "USUARIOS U", "LOGIN=U.USUARIO AND U.EACCESO");
	}

	/**
	 * Runs on the session connection before the new database exists, registering the company and
	 * year pair.
	 */
	private void insertCompanyYear(Integer companyId, int newYear) throws SQLException {
		try (PreparedStatement insertCommand = prepare("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)")) {
			insertCommand.setObject(1, companyId);
			insertCommand.setObject(2, newYear);
			insertCommand.executeUpdate();
		}
	}

	/**
	 * Writes one ACCESOS row for DBA and then one per loaded user, reusing the statement and
	 * changing only the third parameter.
	 */
	private void insertAccess(Integer companyId, int newYear) throws SQLException {
		try (PreparedStatement insertCommand = prepare("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)")) {
			insertCommand.setObject(1, companyId);
			insertCommand.setObject(2, newYear);
			insertCommand.setObject(3, "DBA");
			insertCommand.executeUpdate();
			for (SQLRow row : (List<SQLRow>) users) {
				insertCommand.setObject(3, row.get("LOGIN"));
				insertCommand.executeUpdate();
			}
		}
	}

	private void copyAuxiliary(Connection newConnection, String originalCompany) throws SQLException {
		FiscalYearCreator.runSchemaScript(this, newConnection, originalCompany);
	}

	private void copyDependents(Connection newConnection, String originalCompany) throws SQLException {
		FiscalYearCreator.runForeignKeyScript(this, newConnection, originalCompany);
	}

	/**
	 * The table list comes from the new database. Tables it lacks in the source are skipped, and
	 * VERSION is kept aside.
	 */
	private void copySchema(Connection originalConnection, Connection newConnection) throws SQLException {
		try (Statement command = newConnection.createStatement()) {
			ResultSet resultSet = command.executeQuery("SELECT NAME FROM SYS.TABLES ORDER BY CREATOR,NAME");
			while (resultSet.next()) {
				String table = resultSet.getString(1);
				if (!"VERSION".equals(table)) {
					if (tableExistsIn(originalConnection, table)) {
						copyTable(table, originalConnection, newConnection);
					}
				}
			}
		}
		// VERSION is copied from the session's own connection, not from the source company.
		copyTable("VERSION", getConnection(), newConnection);
	}

	private void copyTable(String table, Connection originalConnection, Connection newConnection) throws SQLException {
		String message = "Importando " + table;
		int total = countRows(originalConnection, table);
		String[] newColumns = getColumnNames(newConnection, table);
		try (Statement originalCommand = originalConnection.createStatement()) {
			ResultSet resultSet = originalCommand.executeQuery("SELECT * FROM " + table);
			String[] columns = readColumnNames(resultSet);
			// Only columns present in both the source and the target are inserted, in source
			// order, so extra columns on either side are ignored.
			columns = commonColumns(columns, newColumns);
			try (PreparedStatement insertCommand = prepareInsertStatement(newConnection, table, columns)) {
				// The count starts at 1, so progress reports run from 1 up to the total from
				// countRows.
				int count = 1;
				while (resultSet.next()) {
					reportProgress(message, count, total);
					for (int i = 0; i < columns.length; ++i) {
						insertCommand.setObject(i + 1, resultSet.getObject(columns[i]));
					}
					insertCommand.executeUpdate();
					++count;
				}
			}
		}
	}

	/**
	 * The SELECT is run only for its result metadata, and no rows are read.
	 */
	private String[] getColumnNames(Connection connection, String table) throws SQLException {
		try (Statement command = connection.createStatement()) {
			ResultSet resultSet = command.executeQuery("SELECT * FROM " + table);
			String[] columns = readColumnNames(resultSet);
			return columns;
		}
	}

	private String[] readColumnNames(ResultSet resultSet) throws SQLException {
		ResultSetMetaData metadata = resultSet.getMetaData();
		String[] columns = new String[metadata.getColumnCount()];
		for (int i = 0; i < columns.length; ++i) {
			// JDBC metadata columns are 1-based, so column i+1 fills array slot i.
			columns[i] = metadata.getColumnName(i + 1);
		}
		return columns;
	}

	/**
	 * LinkedHashSet keeps v1's order and drops duplicates. For example, v1 [A,B,C] and v2 [C,A,D]
	 * give [A,C].
	 */
	private String[] commonColumns(String[] v1, String[] v2) {
		Set common = new LinkedHashSet();
		Set secondSet = new HashSet();
		Collections.addAll(common, v1);
		Collections.addAll(secondSet, v2);
		common.retainAll(secondSet);
		return (String[]) common.toArray(new String[common.size()]);
	}

	/**
	 * The total is used only for progress reporting in copyTable.
	 */
	private int countRows(Connection connection, String table) throws SQLException {
		try (Statement command = connection.createStatement()) {
			ResultSet resultSet = command.executeQuery("SELECT COUNT FROM " + table);
			resultSet.next();
			int total = resultSet.getInt(1);
			return total;
		}
	}
}
