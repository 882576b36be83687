/*
 * Closes one company's accounting year in the database the connection points at and prepares the
 * database for the following year. processArray reads the arguments, checks that the year can be
 * closed, and then either rebuilds the next-year database or creates it by copying tables. It then
 * posts the regularization, closing and opening entries, marks the closed period and commits.
 * State flows between steps through fields: the year and company come from the URL, period dates
 * come from PARCONT, and the regularization difference feeds the closing entry, so the steps must
 * run in the order processArray calls them. Most entry work is skipped when no profit-and-loss
 * account is given.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.ResourceHolder;
import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * A copier that works on two connections: the source year, reached through the inherited
 * getConnection, createStatement and prepare helpers plus mainConnection, and targetConnection for
 * the next year.
 */
public class YearClosing extends DatabaseCopier { // Cerrar Ejercicio
	/**
	 * True when the next year is already registered and its database is rebuilt rather than
	 * created; registerYear rejects any mismatch.
	 */
	private boolean reopening; // cerrado es siguiente existe
	/**
	 * When null, renumbering, balance checks and every entry-related step return at once, so only
	 * the database copy and the period updates happen.
	 */
	private String profitLossAccount;
	/**
	 * Set by createRegularizationEntry as minus the sum of the income-and-expense balances, then
	 * subtracted from the profit-and-loss account's balance in the closing entry.
	 */
	private BigDecimal difference;

	private Connection mainConnection;
	private Connection targetConnection;

	/**
	 * The entry and line editors are created together by createEditors. The pair without an
	 * opening prefix is attached to the source; openingTable and openingLines are attached to the
	 * target.
	 */
	private JournalEntryEditor entryTable;
	private JournalEntryEditor openingTable;
	private JournalLineEditor regularizationLines;
	private JournalLineEditor openingLines;
	/**
	 * Created lazily on the first accumulateEntries call and kept attached to targetConnection.
	 */
	private LedgerChecker accumulator;

	/**
	 * Reused argument list; accumulateEntries clears it before each use.
	 */
	private XArray sqlParts = new XArray();

	private Integer year;
	private Integer nextYear;
	private Integer companyCode;
	private Integer movementLevel;

	/**
	 * Shared scratch calendar used by readAccountingParams and checkRemittedCollections; neither
	 * relies on its earlier contents.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();

	private boolean legacyYear; // 2007
	private AccountSetup	 accountSetup;
	/**
	 * Fourteen period dates read from PARCONT FECHA0..FECHA13. Index 12 is the closing date, and
	 * periodEnds holds each date moved forward one year for the target.
	 */
	private XDate[] periodDates = new XDate[14];
	private XDate[] periodEnds = new XDate[14];

	@Override
	public void processArray(XArray arguments) throws SQLException {
		Iterator iterator = arguments.iterator();
		profitLossAccount = (String)iterator.next();
		reopening = (Boolean)iterator.next();
		assert !iterator.hasNext();
		reportStep("Iniciando proceso...");
		// sudoEndFor in the finally block always pairs with this call, even when a step throws.
		sudoBeginFor("ADMIN");
		try {
			try (ResourceHolder resources1 = new ResourceHolder()) {
				try (ResourceHolder resources2 = new ResourceHolder()) {
					try (ResourceHolder resources3 = new ResourceHolder()) {
						String databaseName = getDatabaseName();
						reportStep("Conectando con " + databaseName + "...");
						resources1.add(mainConnection = openConnectionWithCredentials(databaseName,"DBA"));
						// Auto-commit is off so that the registration in BDDATOS and the later
						// source updates stay in one transaction until the end.
						mainConnection.setAutoCommit(false);
						// Must run first among the steps because it sets year, nextYear,
						// companyCode and legacyYear, which every later step reads.
						String copyName = registerYear(databaseName);
						renumberEntries(getConnection());
						lockTables(getConnection());
						// Fills movementLevel, periodDates and periodEnds; the checks and entry
						// builders below depend on these values.
						readAccountingParams();
						if (legacyYear) {
							accountSetup.configure(mainConnection,movementLevel);
							accountSetup.checkEquivalences();
						}
						unlockEntries();
						// All three checks run before any target database is touched, so a failure
						// leaves no copy behind.
						checkUnbalancedEntries();
						checkDepreciation();
						checkRemittedCollections();
						if (reopening)
							rebuildExisting(copyName);
						else {
							buildNewDatabase(copyName);
							// Registered only for a freshly created database. resources2.release
							// near the end is reached only after every commit has succeeded.
							resources2.add(() -> dropDatabase(copyName));
						}
						resources3.add(targetConnection);
						// Accumulation must precede the entries because it also commits the
						// target, which frees its pins before more locking work.
						accumulateEntries();
						createRegularizationEntry();
						createClosingOpeningEntries();
						if (!legacyYear)
							carryOverPreviousSums();
						markClosedPeriod();
						// Renumbers the target after the opening entry and the deletions have
						// changed it.
						renumberEntries(targetConnection);
						reportStep("Finalizando proceso...");
						commit();
						if (reopening)
							targetConnection.commit();
						else {
							setTargetSharedMode();
							copyUserAccess();
						}
						// The mainConnection changes, such as the registration, access rows and the
						// unlocked date, are committed only after the target work has succeeded.
						mainConnection.commit();
						resources2.release();
					}
				}
			}
		} finally {
			sudoEndFor("ADMIN");
		}
	}

	/**
	 * Drops the named database and ignores any SQLException, so a failed cleanup raises nothing.
	 */
	private void dropDatabase(String n) {
		try {
			try (Statement s = createStatement())
			{ s.executeUpdate("DROP DATABASE " + n); }
		} catch (SQLException e) {}
	}

	/**
	 * Parses the company and year from the connection URL. For a URL ending in _2007_3,
	 * companyCode is 3, year is 2007, nextYear is 2008 and the copy name is originalDB_2008_3. The
	 * method also checks BDDATOS against the reopening flag and, for a new close, registers the
	 * next year.
	 */
	private String registerYear(String originalDB) throws SQLException {
		reportStep("Registrando la nueva base de datos...");
		String url1 = getConnection().getMetaData().getURL(); // ..._AÑO_EMPRESA
		int pos = url1.lastIndexOf('_');
		companyCode = Integer.valueOf(url1.substring(pos + 1));
		String url2 = url1.substring(0,pos);
		year = Integer.valueOf(url2.substring(url2.lastIndexOf('_') + 1));
		nextYear = year + 1;
		String copyName = originalDB + "_" + nextYear + "_" + companyCode;
		legacyYear = year == 2007;
		// The null check keeps a single AccountSetup per instance when the process runs more than
		// once.
		if (legacyYear && accountSetup == null) {
			accountSetup = new AccountSetup();
			accountSetup.attach(this);
		}
		// cerrado es siguiente existe
		try (PreparedStatement b = mainConnection.prepareStatement(
			"SELECT EXCLUSIVE EMPRESA FROM BDDATOS WHERE EMPRESA=? AND ANYO=?"))
		{	b.setObject(1,companyCode);
			b.setObject(2,nextYear);
			if (b.executeQuery().next()) {
				if (!reopening)
					throw new SQLException(
						"El ejercicio " + year + " ya está cerrado.");
			}
			else if (reopening)
				throw new SQLException(
					"El ejercicio " + year + " no está registrado.");
		}
		// Inserted on mainConnection, so the row becomes permanent only with the final commit in
		// processArray.
		if (!reopening)
			try (PreparedStatement b = mainConnection.prepareStatement(
				"INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)"))
		{	b.setObject(1,companyCode);
			b.setObject(2,nextYear);
			b.executeUpdate();
		}
		return copyName;
	}

	/**
	 * Copies every USUARIO granted on (company, year) to (company, nextYear). Only the third
	 * parameter changes per row, so the first two are bound once before the loop.
	 */
	private void copyUserAccess() throws SQLException {
		try (PreparedStatement s = mainConnection.prepareStatement(
			"SELECT USUARIO FROM ACCESOS ORDER BY EMPRESA,ANYO INDEX EMPRESA=?,ANYO=?"))
		{	try (PreparedStatement b = mainConnection.prepareStatement(
				"INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)"))
			{	s.setObject(1,companyCode);
				s.setObject(2,year);
				ResultSet m = s.executeQuery();
				b.setObject(1,companyCode);
				b.setObject(2,nextYear);
				while (m.next()) {
					b.setObject(3,m.getObject("USUARIO"));
					b.executeUpdate();
				}
			}
		}
	}

	/**
	 * Opens the existing next-year database, locks all its tables and removes the regularization,
	 * closing and opening entries so they can be posted again. release is reached only when every
	 * step succeeded.
	 */
	private void rebuildExisting(String copyName) throws SQLException {
		targetConnection = openConnectionWithCredentials(copyName, "DBA");
		try (ResourceHolder resources1 = new ResourceHolder(targetConnection)) {
			targetConnection.setAutoCommit(false);
			lockTables(targetConnection);
			createEditors();
			deleteEntries();
			resources1.release();
		}
	}

	/**
	 * The order matters. Tables are created without foreign keys, data is copied, and only then
	 * are the keys added, so rows load without constraint checks. Unwanted entries are removed
	 * from both sides last.
	 */
	private void buildNewDatabase(String copyName) throws SQLException {
		createDatabase(copyName);
		try (ResourceHolder resources1 = new ResourceHolder(targetConnection)) {
			setTargetExclusiveMode();
			createTablesFromScript();
			createEditors();
			copyTableData();
			// Rebinds the legacy account setup to the new database after the copied tables exist.
			if (legacyYear)
				accountSetup.attach(targetConnection);
			updatePeriodDates();
			createForeignKeys();
			createUsers();
			deleteOldEntries();
			deleteNextEntries();
			resources1.release();
		}
	}

	/**
	 * Any existing database with the copy name is dropped first, and an error there is ignored so
	 * CREATE DATABASE can proceed. The new database also becomes targetConnection.
	 */
	private void createDatabase(String copyName) throws SQLException {
		reportStep("Creando base de datos " + copyName + "...");
		try (Statement s = createStatement()) {
			try { s.executeUpdate("DROP DATABASE " + copyName); }
			catch (SQLException e) {}
			s.executeUpdate("CREATE DATABASE " + copyName);
		}
		reportStep("Conectando con " + copyName + "...");
		targetConnection = openConnectionWithCredentials(copyName, "DBA");
	}

	private void setTargetExclusiveMode() throws SQLException {
		try (Statement s = targetConnection.createStatement())
		{ s.executeUpdate("SET EXCLUSIVE MODE"); }
	}

	private void setTargetSharedMode() throws SQLException {
		try (Statement s = targetConnection.createStatement())
		{ s.executeUpdate("SET SHARED MODE"); }
	}

	/**
	 * Replays the source's database script on the target, skipping ALTER TABLE statements. The
	 * progress counter advances only for CREATE TABLE statements.
	 */
	private void createTablesFromScript() throws SQLException {
		try (Statement s = createStatement())
		{	try (Statement m = targetConnection.createStatement()) {
				int t = 1;
				ResultSet k = s.executeQuery("GET DATABASE SCRIPT");
				while (k.next()) {
					String sqlCode = k.getString(1);
					if (sqlCode.startsWith("CREATE TABLE"))
						reportCount("Creando base de datos...",t++);
					if (sqlCode.startsWith("ALTER TABLE"))
						continue; // las claves ajenas se crean después
					m.executeUpdate(k.getString(1));
				}
			}
		}
	}

	private void createUsers() throws SQLException {
		reportStep("Creando usuarios y permisos...");
		copyDatabase(targetConnection);
	}

	/**
	 * Does nothing without a profit-and-loss account, because the editors are used only by
	 * entry-related steps that then also return early. Must run after targetConnection is set.
	 */
	private void createEditors() {
		if (profitLossAccount != null) {
			entryTable = new JournalEntryEditor();
			entryTable.attach(this);
			openingTable = new JournalEntryEditor();
			openingTable.attach(targetConnection);
			regularizationLines = new JournalLineEditor();
			regularizationLines.attach(this);
			openingLines = new JournalLineEditor();
			openingLines.attach(targetConnection);
		}
	}

	/**
	 * Reads the same script again and executes only its ALTER TABLE statements, after the data has
	 * been copied.
	 */
	private void createForeignKeys() throws SQLException {
		reportStep("Creando claves ajenas...");
		try (Statement s = createStatement())
		{	try (Statement m = targetConnection.createStatement()) {
				int t = 1;
				ResultSet k = s.executeQuery("GET DATABASE SCRIPT");
				while (k.next()) {
					String sqlCode = k.getString(1);
					if (sqlCode.startsWith("ALTER TABLE")) {
						reportCount("Creando claves ajenas...",t++);
						m.executeUpdate(sqlCode);
					}
				}
			}
		}
	}

	private void lockTables(Connection connection) throws SQLException {
		reportStep("Bloqueando tablas...");
		try (Statement s = connection.createStatement())
		{ s.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE"); }
	}

	/**
	 * Builds SELECT NIVMOV,FECHA0..FECHA13 for PARCONT row 1. Each date is shifted by adding a
	 * day, a year and subtracting a day, so 29 Feb 2008 becomes 1 Mar 2008, then 1 Mar 2009, then
	 * 28 Feb 2009.
	 */
	private void readAccountingParams() throws SQLException {
		reportStep("Leyendo parámetros contables...");
		try (Statement m = createStatement()) {
			StringBuilder b = new StringBuilder();
			b.append("SELECT NIVMOV");
			for (int i = 0; i < 14; i++)
				b.append(",FECHA" + i);
			b.append(" FROM PARCONT WHERE CODIGO=1");
			ResultSet k = m.executeQuery(b.toString());
			k.next();
			movementLevel = (Integer)k.getObject("NIVMOV");
			for (int i = 0; i < 14; i++) {
				periodDates[i] = (XDate)k.getDate("FECHA" + i);
				calendar.setTime(periodDates[i]);
				calendar.add(Calendar.DATE,1);
				calendar.add(Calendar.YEAR,1);
				calendar.add(Calendar.DATE,-1);
				periodEnds[i] = new XDate(calendar);
			}
			// Consistency check. The day after the closing date must equal FECHA0 shifted one
			// year; with FECHA0 on 1 Jan 2007 and FECHA12 on 31 Dec 2007, both give 1 Jan 2008.
			calendar.setTime(periodDates[12]);
			calendar.add(Calendar.DATE,1);
			if ((new XDate(calendar)).compareTo(periodEnds[0]) != 0)
				throw new SQLException("Error calculando de las fechas de los periodos.");
		}
	}

	private void unlockEntries() throws SQLException {
		reportStep("Desbloqueando asientos...");
		try (Statement b = createStatement())
		{ b.executeUpdate("UPDATE PARCONT SET FECHABLOQ=NULL WHERE CODIGO=1"); }
	}

	/**
	 * Runs the RenumberEntries session on the given connection and reports each returned row's
	 * number and date as progress.
	 */
	private void renumberEntries(Connection connection) throws SQLException {
		if (profitLossAccount == null)
			return;
		String message = "Renumerando Asientos...";
		reportStep(message);
		try (RowTypedSession session = new RenumberEntries()) {
			session.attach(connection);
			session.runArray(null);
			SQLRow row;
			while ((row = session.fetchRow()) != null)
				reportStep(message + " " + row.get(1) + " : " + row.getDate(2).getDMY());
		}
	}

	/**
	 * Any schedule row the reader returns when opened up to the closing date aborts the close with
	 * that row's TIPO:CODIGO and date.
	 */
	private void checkDepreciation() throws SQLException {
		reportStep("Comprobando amortización...");
		try (AmortizationScheduleReader reader = new AmortizationScheduleReader()) {
			reader.attach(this);
			reader.openSchedules(false,periodDates[12],null,null,null,null);
			SQLRow row = reader.fetchRow();
			if (row != null)
				throw new SQLException(
					"La ficha de amortización '" +
					row.getInteger("TIPO") + ":" + row.getInteger("CODIGO")
					+ "' no está amortizada hasta " + row.getDate("FECHA").getDMY());
		}
	}

	/**
	 * Scans remitted collections in situation '1'. For each one, the bank's RDIAS risk days are
	 * added to FECHAVEN. For example, a due date of 15 Dec plus 10 days gives 25 Dec, which is on
	 * or before a 31 Dec close, so the scan stops and the error is thrown.
	 */
	private void checkRemittedCollections() throws SQLException {
		String message = "Comprobando cobros remesados...";
		reportStep(message);
		boolean found = false;
		try (Statement b = createStatement()) {
			int t = 1;
			ResultSet k = b.executeQuery(
				"SELECT FECHAVEN,B.RDIAS FROM COBROS,COBROSREM C,REMESAS R,"
				+ "BANCOS B WHERE CODIGO=C.COBRO AND C.REMESA=R.CODIGO AND"
				+ " R.BANCO=B.CODIGO ORDER BY SITUACION,FECHAVEN,CLIENTE,"
				+ "CODIGO INDEX SITUACION='1'");
			while (k.next()) {
				reportCount(message,t++);
				calendar.setTime(k.getDate("FECHAVEN"));
				calendar.add(Calendar.DATE,k.getInt("B.RDIAS"));
				// vencimiento más días de riesgo no posterior al cierre
				if ((new XDate(calendar)).compareTo(periodDates[12]) <= 0) {
					found = true;
					break;
				}
			}
		}
		if (found)
			throw new SQLException(
				"Sólo puede haber cobros en situación 'Remesado' si la fecha '"
				+ periodDates[12].getDMY()
				+ "' es anterior a la de vencimiento más los días de riesgo del banco."
				+ " \nEjecute el proceso de actualización de riesgos.");
	}

	/**
	 * The outer joins keep entries with no line numbered 1. Such entries, and those whose DEBE and
	 * HABER differ, make the first returned code abort the close.
	 */
	private void checkUnbalancedEntries() throws SQLException {
		if (profitLossAccount == null)
			return;
		reportStep("Comprobando descuadres...");
		try (Statement b = createStatement()) {
			ResultSet k = b.executeQuery("SELECT CODIGO FROM ASIENTOS,APUNTES L "
				+ "WHERE CODIGO*=L.ASIENTO AND 1*=L.LINEA AND (DEBE<>HABER OR L.ASIENTO=NULL)"
				+ " ORDER BY CODIGO");
			if (k.next())
				throw new SQLException(
					"El asiento " + k.getObject(1) + " está descuadrado.");
		}
	}

	/**
	 * Removes, one entry at a time, every entry with a line of concept 2 or 3 in the source and
	 * concept 1 in the target. These are the concepts the regularization, closing and opening
	 * entries give their lines.
	 */
	private void deleteEntries() throws SQLException {
		if (profitLossAccount == null)
			return;
		Integer originalCode;
		String description = "asiento de regularización";
		String message = "Borrando " + description + "...";
		reportStep(message);
		// The loop ends only when findEntryByConcept returns null, so deleteEntry must remove the
		// lines as well, or this never terminates.
		while ((originalCode = findEntryByConcept(getConnection(),2)) != null)
			deleteEntry(entryTable,originalCode);
		description = "asiento de cierre";
		message = "Borrando " + description + "...";
		reportStep(message);
		while ((originalCode = findEntryByConcept(getConnection(),3)) != null)
			deleteEntry(entryTable,originalCode);
		description = "asiento de apertura";
		message = "Borrando " + description + "...";
		reportStep(message);
		while ((originalCode = findEntryByConcept(targetConnection,1)) != null)
			deleteEntry(openingTable,originalCode);
	}

	/**
	 * Returns the ASIENTO of the first APUNTES row with the given CONCEP, or null when none is
	 * left.
	 */
	private Integer findEntryByConcept(
		Connection connection, Integer concept) throws SQLException
	{
		try (PreparedStatement s = connection.prepareStatement(
			"SELECT ASIENTO FROM APUNTES ORDER BY CONCEP INDEX CONCEP=?"))
		{	s.setFetchSize(1);
			s.setObject(1,concept);
			ResultSet k = s.executeQuery();
			return k.next() ? (Integer)k.getObject("ASIENTO") : null;
		}
	}

	private void deleteEntry(
		JournalEntryEditor handler, Integer originalCode) throws SQLException
	{
		handler.clearState();
		handler.fetchByKey(new Object[]{originalCode});
		handler.delete();
	}

	/**
	 * Copies every table except ACUMDIA, and in the legacy year also skips the listed account and
	 * balance tables. REMARKS is used as the progress label, falling back to the table name.
	 */
	private void copyTableData() throws SQLException {
		try (Statement s = createStatement())
		{	ResultSet k = s.executeQuery("SELECT NAME,REMARKS FROM SYS.TABLES ORDER BY CREATOR,NAME");
			while (k.next()) {
				String sourceName = k.getString(1);
				String display = k.getString(2);
				String condition = null;
				if (sourceName.equals("ACUMDIA") ||
					legacyYear && (
						sourceName.equals("CUENTAS") ||
						sourceName.equals("PARINVEN") ||
						sourceName.equals("BALANCES") ||
						sourceName.equals("BALANEPI") ||
						sourceName.equals("BALEPICU") ||
						sourceName.equals("BALEPISUM")))
					continue;
				if (display == null) display = sourceName;
					// Only APUNTES lines dated after the next year's first date are copied.
					if (sourceName.equals("APUNTES"))
						condition = "CUENTA,FECHA INDEX FECHA>'" + periodEnds[0] + "'";
					copyTable(
						display,
						targetConnection,
						sourceName,condition);
			}
		}
	}

	/**
	 * Writes the shifted dates into the target's PARCONT and clears its lock date, so the new year
	 * starts unlocked.
	 */
	private void updatePeriodDates() throws SQLException {
		reportStep("Parámetros contables...");
		StringBuilder b = new StringBuilder();
		b.append("UPDATE PARCONT SET FECHABLOQ=NULL");
		for (int i = 0; i < 14; i++)
			b.append(",FECHA" + i + "=?");
		b.append(" WHERE CODIGO=1");
		try (PreparedStatement m = targetConnection.prepareStatement(b.toString())) {
			for (int i = 0; i < 14; i++)
				m.setObject(i + 1,periodEnds[i]);
			m.executeUpdate();
		}
	}

	/**
	 * On the source, removes each entry dated after the next year's first date. transferBalances
	 * first takes its REPASO lines out of RDEBE and RHABER, then documents, lines and header are
	 * deleted in that order. Afterwards, for every account, DEBE13 and HABER13 are zeroed and the
	 * ACUMDIA days after that date are deleted.
	 */
	private void deleteOldEntries() throws SQLException {
		if (profitLossAccount == null)
			return;
		String message = "Borrando Asientos (anterior)...";
		reportStep(message);
		try (Statement b = createStatement()) {
			int t = 1;
			try (PreparedStatement deleteDocuments = prepare("DELETE FROM DOCASIENTOS WHERE CODIGO=?")) {
				try (PreparedStatement deleteHeader = prepare("DELETE FROM ASIENTOS WHERE CODIGO=?")) {
					try (PreparedStatement deleteLines = prepare("DELETE FROM APUNTES WHERE ASIENTO=?")) {
						try (PreparedStatement selectLines = prepare("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE REPASO ORDER BY ASIENTO INDEX ASIENTO=?")) {
							try (PreparedStatement updateBalances = prepare("UPDATE CUENTAS SET RDEBE=RDEBE-?,RHABER=RHABER-? WHERE CODIGO=?")) {
								try (PreparedStatement resetTotals = prepare("UPDATE CUENTAS SET DEBE13=0,HABER13=0 WHERE CODIGO=?")) {
									try (PreparedStatement selectDays = prepare("SELECT FECHA FROM ACUMDIA ORDER BY CUENTA,FECHA INDEX CUENTA=?,FECHA>'" + periodEnds[0] + "'")) {
										try (PreparedStatement deleteDay = prepare("DELETE FROM ACUMDIA WHERE CUENTA=? AND FECHA=?")) {
											ResultSet k = b.executeQuery("SELECT CODIGO FROM ASIENTOS ORDER BY FECHA INDEX FECHA>'" + periodEnds[0] + "'");
											while (k.next()) {
												reportCount(message,t++);
												Integer entryCode = (Integer)k.getObject(1);
												transferBalances(entryCode,selectLines,updateBalances);
												deleteDocuments.setObject(1,entryCode);
												deleteDocuments.executeUpdate();
												deleteLines.setObject(1,entryCode);
												deleteLines.executeUpdate();
												deleteHeader.setObject(1,entryCode);
												// A header that cannot be deleted aborts the
												// process. Document and line deletes may affect zero
												// rows.
												if (deleteHeader.executeUpdate() == 0)
													throw new SQLException("Error borrando asientos.");
											}
											ResultSet accounts = b.executeQuery("SELECT CODIGO FROM CUENTAS ORDER BY CODIGO");
											while (accounts.next()) {
												String updating = "Actualizando Acumulados...";
												reportCount(updating,t++);
												String accountCode = accounts.getString(1);
												resetTotals.setObject(1,accountCode);
												if(resetTotals.executeUpdate() == 0)
													throw new SQLException("Error acualizando acumulados.");
												selectDays.setObject(1,accountCode);
												deleteDay.setObject(1,accountCode);
												ResultSet days = selectDays.executeQuery();
												while (days.next()) {
													reportCount(updating,t++);
													deleteDay.setObject(2,days.getObject(1));
													if (deleteDay.executeUpdate() == 0)
														throw new SQLException("Error borrando acumulados diarios.");
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For each REPASO line of the entry, subtracts its value from RDEBE when ESDEBE is set and
	 * from RHABER otherwise. A 100 debit on an account gives RDEBE-100 and RHABER-0. A missing
	 * account throws.
	 */
	private void transferBalances(
		Integer entryCode,
		PreparedStatement s1,
		PreparedStatement s2)
			throws SQLException {
		s1.setObject(1,entryCode);
		ResultSet k = s1.executeQuery();
		while (k.next()) {
			boolean isDebit = k.getBoolean("ESDEBE");
			BigDecimal value = k.getBigDecimal("VALOR");
			s2.setObject(1,isDebit ? value : DecimalConstants.ZERO);
			s2.setObject(2,isDebit ? DecimalConstants.ZERO : value);
			s2.setObject(3,k.getObject("CUENTA"));
			if (s2.executeUpdate() == 0)
				throw new SQLException();
		}
	}

	/**
	 * On the target, deletes the documents and header of every entry dated before the closing
	 * date.
	 */
	private void deleteNextEntries() throws SQLException {
		if (profitLossAccount == null)
			return;
		String message = "Borrando Asientos (siguiente)...";
		reportStep(message);
		try (Statement s = targetConnection.createStatement()) {
			int t = 1;
			try (PreparedStatement deleteDocuments = targetConnection.prepareStatement(
				"DELETE FROM DOCASIENTOS WHERE CODIGO=?"))
			{	try (PreparedStatement deleteHeader = targetConnection.prepareStatement(
					"DELETE FROM ASIENTOS WHERE CODIGO=?"))
				{	ResultSet k = s.executeQuery("SELECT CODIGO FROM "
						+ "ASIENTOS ORDER BY FECHA INDEX FECHA<'" + periodDates[12] + "'");
					while (k.next()) {
						reportCount(message,t++);
						Integer entryCode = (Integer)k.getObject(1);
						deleteDocuments.setObject(1,entryCode);
						deleteDocuments.executeUpdate();
						deleteHeader.setObject(1,entryCode);
						if (deleteHeader.executeUpdate() == 0)
							throw new SQLException("Error borrando asientos.");
					}
				}
			}
		}
	}

	/**
	 * Runs the LedgerChecker with the arguments UPDATE and ASIENTOS on the target, and reads its
	 * rows only to report progress. closeSession runs even when the run fails.
	 */
	private void accumulateEntries() throws SQLException {
		if (profitLossAccount == null)
			return;
		String message = "Acumulando apuntes...";
		reportStep(message);
		if (accumulator == null) {
			accumulator = new LedgerChecker();
			accumulator.attach(targetConnection);
		}
		try {
			sqlParts.clear();
			sqlParts.add("UPDATE");
			sqlParts.add("ASIENTOS");
			accumulator.runArray(sqlParts);
			int t = 1;
			while (accumulator.readRow() != null)
				reportCount(message,t++);
			// The accumulator ran in its own task thread; its table pins stay held until the
			// target transaction ends, and a later LOCK TABLE from this thread would wait on them.
			targetConnection.commit();
		} finally {
			accumulator.closeSession();
		}
	}

	/**
	 * Posts a regularization entry dated on the closing date for accounts at movementLevel whose
	 * codes sort between '6' and '8'. Each balance is credits minus debits over periods 0 to 12.
	 */
	private void createRegularizationEntry() throws SQLException {
		if (profitLossAccount == null)
			return;
		String message = "Asiento Regularización...";
		reportStep(message);
		// insert fills CODIGO in the current row, and the lines below read it from there.
		entryTable.clearState();
		SQLRow lineRow = entryTable.getCurrentRow();
		lineRow.set("FECHA",periodDates[12]);
		lineRow.set("DIARIO",Integer.valueOf(1));
		entryTable.insert();
		Integer entryCode = (Integer)lineRow.get("CODIGO");
		StringBuilder b = new StringBuilder();
		b.append("SELECT CODIGO,-DEBE0+HABER0");
		for (int i = 1; i <= 12; i++)
			b.append("-DEBE" + i + "+HABER" + i);
		b.append(" FROM CUENTAS ORDER BY NIVEL,CODIGO");
		b.append(" INDEX NIVEL=" + movementLevel + ",CODIGO>'6',CODIGO<'8'");
		int t = 1;
		difference = DecimalConstants.ZERO;
		try (Statement s = createStatement()) {
			ResultSet k = s.executeQuery(b.toString());
			while (k.next()) {
				String accountCode = k.getString(1);
				BigDecimal balance = k.getBigDecimal(2);
				// Zero balances still pass through this subtraction, but they produce no line.
				difference = difference.subtract(balance);
				if (balance.signum() == 0)
					continue;
				reportCount(message,t);
				regularizationLines.clearState();
				lineRow = regularizationLines.getCurrentRow();
				lineRow.set("ASIENTO",entryCode);
				lineRow.set("LINEA",Integer.valueOf(t++));
				lineRow.set("FECHA",periodDates[12]);
				lineRow.set("CUENTA",accountCode);
				lineRow.set("CONCEP",Integer.valueOf(2));
				lineRow.set("CONTRAP",profitLossAccount);
				// Every line is booked as a debit of the signed balance. For 600 at -500 and 700
				// at 800, the lines are -500 and 800, and the difference is -300.
				lineRow.set("ESDEBE",Boolean.valueOf(true));
				lineRow.set("VALOR",balance);
				regularizationLines.refreshImputation();
			}
			// The balancing line on the profit-and-loss account carries the difference, so the
			// example lines sum to -500+800-300=0.
			if (difference.signum() != 0) {
				reportCount(message,t);
				regularizationLines.clearState();
				lineRow = regularizationLines.getCurrentRow();
				lineRow.set("ASIENTO",entryCode);
				lineRow.set("LINEA",Integer.valueOf(t++));
				lineRow.set("FECHA",periodDates[12]);
				lineRow.set("CUENTA",profitLossAccount);
				lineRow.set("CONCEP",Integer.valueOf(2));
				lineRow.set("ESDEBE",Boolean.valueOf(true));
				lineRow.set("VALOR",difference);
				regularizationLines.refreshImputation();
			}
			// When t is still 1 no line was written, so the empty header is removed.
			if (t == 1)
				s.executeUpdate("DELETE FROM ASIENTOS WHERE CODIGO=" + entryCode);
		}
	}

	/**
	 * Posts a closing entry in the source and an opening entry numbered 1 in the target, dated on
	 * the next year's first date. Both cover accounts at movementLevel whose codes sort between
	 * '1' and '6'.
	 */
	private void createClosingOpeningEntries() throws SQLException {
		if (profitLossAccount == null)
			return;
		String message = "Asientos Cierre y Apertura...";
		reportStep(message);
		entryTable.clearState();
		SQLRow lineRow = entryTable.getCurrentRow();
		lineRow.set("FECHA",periodDates[12]);
		lineRow.set("DIARIO",Integer.valueOf(1));
		entryTable.insert();
		Integer entryCode = (Integer)lineRow.get("CODIGO");
		openingTable.clearState();
		lineRow = openingTable.getCurrentRow();
		lineRow.set("CODIGO",Integer.valueOf(1));
		lineRow.set("FECHA",periodEnds[0]);
		lineRow.set("DIARIO",Integer.valueOf(1));
		openingTable.insert();
		// When insert assigns another code, two cascading updates swap them. With 57 assigned, the
		// old entry 1 becomes 58 and entry 57 becomes 1.
		if (lineRow.getInt("CODIGO") != 1) { // el asiento de apertura debe ser el 1
			int assignedCode = lineRow.getInt("CODIGO");
			try (PreparedStatement m = targetConnection.prepareStatement(
				"UPDATE CASCADE ASIENTOS SET CODIGO=? WHERE CODIGO=?"))
			{	m.setObject(1,Integer.valueOf(assignedCode + 1));
				m.setObject(2,Integer.valueOf(1));
				m.executeUpdate();
				m.setObject(1,Integer.valueOf(1));
				m.setObject(2,Integer.valueOf(assignedCode));
				m.executeUpdate();
			}
		}
	try (Statement s = createStatement()) {
		try (Statement m = targetConnection.createStatement()) {
		StringBuilder b = new StringBuilder();
		b.append("SELECT CODIGO,-DEBE0+HABER0");
		for (int i = 1; i <= 12; i++)
			b.append("-DEBE" + i + "+HABER" + i);
		b.append(",NOMBRE ");
		b.append("FROM CUENTAS ORDER BY NIVEL,CODIGO ");
		b.append("INDEX NIVEL=" + movementLevel + ",CODIGO>'1',CODIGO<'6'");
		int t = 1;
		int ctr = 1;
		s.setFetchSize(0);
		ResultSet k = s.executeQuery(b.toString());
		while (k.next()) {
			reportCount(message,t++);
			String accountCode = k.getString(1);
			String observation = null;
			BigDecimal balance = k.getBigDecimal(2);
			// This account's stored balance does not yet include the regularization, so the
			// difference is subtracted. A difference of -300 raises a balance of 1000 to 1300.
			if (accountCode.equals(profitLossAccount))
				balance = balance.subtract(difference);
			if (balance.signum() == 0)
				continue;
			regularizationLines.clearState();
			lineRow = regularizationLines.getCurrentRow();
			lineRow.set("ASIENTO",entryCode);
			lineRow.set("LINEA",Integer.valueOf(ctr));
			lineRow.set("FECHA",periodDates[12]);
			lineRow.set("CUENTA",accountCode);
			lineRow.set("CONCEP",Integer.valueOf(3));
			lineRow.set("ESDEBE",Boolean.valueOf(true));
			lineRow.set("VALOR",balance);
			regularizationLines.refreshImputation();
			// In the legacy year, the opening line moves to the equivalent account and records the
			// old code and name in OBSERV.
			if (legacyYear) {
				String equivalentAccount = AccountEquivalence.equivalentAccount(accountCode);
				if (!accountCode.equals(equivalentAccount)) {
					observation = accountCode + " : " + k.getString("NOMBRE");
					accountCode = equivalentAccount;
				}
			}
			openingLines.clearState();
			lineRow = openingLines.getCurrentRow();
			lineRow.set("ASIENTO",Integer.valueOf(1));
			// ctr is shared by the closing and opening lines, so each pair has the same line
			// number. t counts every account read for progress.
			lineRow.set("LINEA",Integer.valueOf(ctr++));
			lineRow.set("FECHA",periodEnds[0]);
			lineRow.set("CUENTA",accountCode);
			lineRow.set("CONCEP",Integer.valueOf(1));
			lineRow.set("ESDEBE",Boolean.valueOf(true));
			// The opening line reverses the closing line's signed amount.
			lineRow.set("VALOR",balance.negate());
			lineRow.set("OBSERV",observation);
			openingLines.refreshImputation();
		}
		// With no lines written, both the closing header and opening entry 1 are deleted.
		if (ctr == 1) {
			s.executeUpdate("DELETE FROM ASIENTOS WHERE CODIGO=" + entryCode);
			m.executeUpdate("DELETE FROM ASIENTOS WHERE CODIGO=1");
		}
	}}}

	/**
	 * For each source account, sets the target's DEBEANT and HABERANT to the year's summed debits
	 * and credits over periods 0 to 12, and moves the old DEBEANT and HABERANT into the *ANT2
	 * columns. A missing target account throws.
	 */
	private void carryOverPreviousSums() throws SQLException {
		if (profitLossAccount == null)
			return;
		String message = "Sumas ejercicio anterior...";
		reportStep(message);
		try (Statement s = createStatement()) {
			try (PreparedStatement a = targetConnection.prepareStatement(
				"UPDATE CUENTAS SET DEBEANT=?,HABERANT=?,DEBEANT2=?,HABERANT2=? WHERE CODIGO=?"))
			{	StringBuilder m = new StringBuilder();
				m.append("SELECT CODIGO,DEBEANT,HABERANT,DEBE0");
				for (int i = 1; i <= 12; i++)
					m.append("+DEBE" + i);
				m.append(",HABER0");
				for (int i = 1; i <= 12; i++)
					m.append("+HABER" + i);
				m.append(" FROM CUENTAS ORDER BY CODIGO ");
				int t = 1;
				ResultSet k = s.executeQuery(m.toString());
				while (k.next()) {
					reportCount(message,t++);
					String accountCode = k.getString("CODIGO");
					BigDecimal previousDebit = k.getBigDecimal("DEBEANT");
					BigDecimal previousCredit = k.getBigDecimal("HABERANT");
					BigDecimal debit = k.getBigDecimal(4);
					BigDecimal credit = k.getBigDecimal(5);
					a.setObject(1,debit);
					a.setObject(2,credit);
					a.setObject(3,previousDebit);
					a.setObject(4,previousCredit);
					a.setObject(5,accountCode);
					if (a.executeUpdate() == 0)
						throw new SQLException("Error en sumas ejercicio anterior, no existe la cuenta: " + accountCode);
				}
			}
		}
	}

	/**
	 * Copies the closing date into FECHA13 and the lock date of the source's PARCONT row 1. If
	 * that row is missing, the update affects nothing and the process fails.
	 */
	private void markClosedPeriod() throws SQLException {
		String sqlCommand =
			"UPDATE PARCONT SET FECHA13=FECHA12,FECHABLOQ=FECHA12 WHERE CODIGO=1";
		try (Statement b = createStatement())
		{ if (b.executeUpdate(sqlCommand) == 0) throw new SQLException(); }
	}

	/**
	 * Takes the text after the last slash of the URL and cuts it at the first underscore, so
	 * .../ACC_2007_3 gives ACC. Without an underscore, the whole text is used.
	 */
	private String getDatabaseName() throws SQLException {
		String url = getConnection().getMetaData().getURL();
		int pos = url.lastIndexOf('/') + 1;
		String key = url.substring(pos);
		int pos2 = key.indexOf('_');
		return pos2 > 0 ? key.substring(0,pos2) : key;
	}
}
