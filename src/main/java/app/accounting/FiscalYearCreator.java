/*
 * Creates a new fiscal year for a company. It records the company and year pair in BDDATOS, then
 * creates a separate database named after the current one plus the year and company. It builds
 * that database's tables from a classpath script, copies reference tables and the account plan
 * from the current database, and inserts default parameters and, optionally, sample data.
 * processArray runs every step in a fixed order inside an ADMIN section, and fields such as year,
 * zeroPadding, periodDates, users and databaseName are filled by early steps and read by later
 * ones, so the steps cannot be reordered freely. The schema script is parsed line by line twice:
 * once for everything except ALTER TABLE, and again, after seeding, for ALTER TABLE only.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.SQLRow;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import lib.util.XArray;
import lib.util.XDate;

public class FiscalYearCreator extends DatabaseCopier {

	/**
	 * Company code read first from the parameters; it is bound together with year in BDDATOS and
	 * ACCESOS and appended last to the new database name.
	 */
	private int companyId;
	private int year;
	/**
	 * Total length of a full account code; every padded code built in this class reaches exactly
	 * this length, and initZeroPadding needs it to be at least 4.
	 */
	private int accountDigits;
	/**
	 * Period boundaries: slot 0 holds the first date and slot 13 the last date. Slots 1 to 12 hold
	 * the last day of twelve consecutive months, starting with the first date's month.
	 * insertAccountingParams writes all fourteen, in order, to FECHA0 through FECHA13.
	 */
	private XDate[] periodDates = new XDate[14];
	/**
	 * Rows returned by loadUsers. They are handed to createUsers for the new database and later
	 * read as SQLRow objects with a LOGIN column when access rows are written.
	 */
	private List users;
	/**
	 * Name of the database created for this year; null until insertCompanyYear sets it, and used
	 * by every later step that creates, connects to or drops that database.
	 */
	private String databaseName;
	/**
	 * Zeros appended to four-digit account prefixes so they reach accountDigits; with 8 digits it
	 * is "0000", turning "4770" into "47700000".
	 */
	private String zeroPadding;

	/**
	 * Reads, in this order, the company code, the account length, the first and last dates, and an
	 * optional flag that requests sample data (false when absent); a value of another type fails
	 * with ClassCastException. The finally block ends the ADMIN section even when a step throws.
	 * Order matters here: year comes from createPeriods, databaseName from insertCompanyYear, and
	 * access rows are written only after the new database was populated without an exception.
	 */
	@Override
	public void processArray(XArray params) throws SQLException {
		Iterator it = params.iterator();
		companyId = ((Integer) it.next()).intValue();
		accountDigits = ((Integer) it.next()).intValue();
		XDate firstDate = (XDate) it.next();
		XDate lastDate = (XDate) it.next();
		boolean createData = it.hasNext() ?
			((Boolean) it.next()).booleanValue() : false;
		// Only checked when assertions are enabled; otherwise extra parameters are silently
		// ignored.
		assert !it.hasNext();
		grantAccess();
		sudoBeginFor("ADMIN");
		try {
			initZeroPadding();
			createPeriods(firstDate, lastDate);
			loadUsers();
			insertCompanyYear();
			populateDatabase(createData);
			insertAccessRows();
		} finally {
			sudoEndFor("ADMIN");
		}
	}

	/**
	 * Classpath resource read by both the schema pass and the foreign-key pass, so overriding it
	 * changes both.
	 */
	protected String schemaScriptPath() {
		return "/apl/cont/prog/secuencia.txt";
	}

	/**
	 * Takes the text after the last '/' of the current connection's JDBC URL; a URL without '/' is
	 * returned whole, because lastIndexOf gives -1 and the substring starts at 0.
	 */
	private String currentDatabaseName() throws SQLException {
		String name = getConnection().getMetaData().getURL();
		name = name.substring(name.lastIndexOf('/') + 1);
		return name;
	}

	/**
	 * Appends accountDigits - 4 zeros. A value below 4 makes the StringBuilder constructor throw
	 * NegativeArraySizeException, and exactly 4 gives an empty padding, so codes stay four digits
	 * long.
	 */
	private void initZeroPadding() {
		StringBuilder s = new StringBuilder(accountDigits - 4);
		for (int i = 4; i < accountDigits; i++) {
			s.append('0');
		}
		zeroPadding = s.toString();
	}

	/**
	 * The year is taken from the first date, and a last date in a later calendar year than the
	 * following one is rejected. Each month end is found by adding a month to the first of the
	 * month and stepping back one day. Stepping forward a day again leaves the calendar on the
	 * next first, so day-of-month clamping never occurs. For a first date in April, slots 1 to 12
	 * become the last days of April through March of the next year.
	 */
	private void createPeriods(XDate fday, XDate lday) throws SQLException {
		periodDates[0] = fday;
		periodDates[13] = lday;
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(lday);
		int fii = c.get(Calendar.YEAR);
		c.setTime(fday);
		c.set(Calendar.DAY_OF_MONTH, 1);
		year = c.get(Calendar.YEAR);
		// A first date in year Y accepts a last date only in Y or Y+1.
		if (fii > year + 1) {
			throw new SQLException("La fecha máxima no debe superar el ejercicio siguiente.");
		}
		for (int mes = 1; mes <= 12; mes++) {
			c.add(Calendar.MONTH, 1);
			c.add(Calendar.DAY_OF_MONTH, -1);
			periodDates[mes] = new XDate(c);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * Loads users from the current database through queryUsers; the list is kept for createUsers
	 * and insertAccessRows.
	 */
	private void loadUsers() throws SQLException {
		users = queryUsers(getConnection(), "USUARIOS U",
			"LOGIN=U.USUARIO AND U.EACCESO");
	}

	/**
	 * Executes the BDDATOS statement bound with company and year and treats a nonzero update count
	 * as an existing fiscal year, throwing before anything is inserted or created. Only when the
	 * count is zero is the row inserted and databaseName set. For example, a current database
	 * named conta, company 3 and year Y give conta_Y_3.
	 */
	private void insertCompanyYear() throws SQLException {
		try (PreparedStatement ps =
		prepare("UPDATE BDDATOS WHERE EMPRESA=? AND ANYO=?")) {
			int n = executeInsert(ps, companyId, year);
			if (n != 0) {
				throw new SQLException("Ya existe el ejercicio " + year
					+ " en la empresa " + companyId + ".");
			}
		}
		try (PreparedStatement ps =
		prepare("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)")) {
			executeInsert(ps, companyId, year);
		}
		databaseName = currentDatabaseName() + '_' + year + '_' + companyId;
	}

	/**
	 * The DBA row is written first. Parameters 1 and 2 stay bound on the reused statement, so each
	 * user row only rebinds parameter 3. With no users loaded, only the DBA row is inserted.
	 */
	private void insertAccessRows() throws SQLException {
		try (PreparedStatement ps =
		prepare("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)")) {
			ps.setObject(1, companyId);
			ps.setObject(2, year);
			ps.setObject(3, "DBA");
			ps.executeUpdate();
			for (Iterator it = users.iterator(); it.hasNext();) {
				SQLRow row = (SQLRow) it.next();
				ps.setObject(3, row.get("LOGIN"));
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Recreates the database, then works over a separate connection opened as DBA. Tables are
	 * created without their ALTER TABLE statements, and metadata and seed data are loaded. Only
	 * then does the foreign-key pass run, so seed inserts happen before those statements apply.
	 * Sample data, when requested, comes after them. Resources close in reverse order, so the
	 * connection is closed before the closer runs.
	 */
	private void populateDatabase(boolean createData) throws SQLException {
		dropAndCreateDatabase();
		reportStep("Conectando con " + databaseName + "...");
		// Drops the new database on close unless released after success
		try (lib.util.Closer close = new lib.util.Closer(this::dropDatabase);
		Connection c = openConnectionWithCredentials(databaseName, "DBA")) {
			// Exclusive mode covers every creation step; shared mode is restored just before the
			// closer is released.
			setExclusiveMode(c);
			reportStep("Usuarios...");
			createUsers(c, users);
			createSchema(c);
			createMetadata(c);
			createForeignKeys(c);
			if (createData) {
				insertDefaults(c);
			}
			setSharedMode(c);
			// Reached only when every step above, including setSharedMode, returned normally; any
			// earlier exception skips it, and the database is dropped on close.
			close.release();
		}
	}

	/**
	 * Uses createStatement(), not the connection to the new database. Any SQLException is
	 * discarded, so this cleanup never throws one itself.
	 */
	private void dropDatabase() {
		try (Statement stmt = createStatement()) {
			stmt.executeUpdate("DROP DATABASE " + databaseName);
		} catch (SQLException exc) {
		}
	}

	private void setExclusiveMode(Connection c) throws SQLException {
		try (Statement stmt = c.createStatement()) {
			stmt.executeUpdate("SET EXCLUSIVE MODE");
		}
	}

	private void setSharedMode(Connection c) throws SQLException {
		try (Statement stmt = c.createStatement()) {
			stmt.executeUpdate("SET SHARED MODE");
		}
	}

	/**
	 * Procedures first, then the VERSION table, then the seed data; being protected, the whole
	 * step can be overridden.
	 */
	protected void createMetadata(Connection c) throws SQLException {
		createProcedures(c);
		copyTable("Versión", c, "VERSION", "CODIGO");
		seedData(c);
	}

	/**
	 * Any error from the DROP is ignored, so a database that does not yet exist does not stop the
	 * step. The CREATE is not guarded, so its failure ends the process before the closer in
	 * populateDatabase exists.
	 */
	private void dropAndCreateDatabase() throws SQLException {
		reportStep("Creando base de datos " + databaseName + "...");
		try (Statement stmt = createStatement()) {
			try {
				stmt.executeUpdate("DROP DATABASE " + databaseName);
			} catch (SQLException exc) {
			}
			stmt.executeUpdate("CREATE DATABASE " + databaseName);
		}
	}

	/**
	 * Builds the column list and the placeholder list in two matching passes: seven fixed columns
	 * plus FECHA0 to FECHA13 give 21 columns and 21 placeholders. Values are bound by a running
	 * index, so the setObject calls must follow the column order. periodDates is copied slot by
	 * slot into the fourteen date columns, which is why createPeriods must have run.
	 */
	private void insertAccountingParams(Connection c) throws SQLException {
		reportStep("Parámetros contables...");
		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO PARCONT (CODIGO,NIVMOV,GCLIENTES,");
		s.append("GACREEDORES,GPROVEEDORES,GBANCOS,DOCASIENTOS");
		for (int i = 0; i < 14; i++) {
			s.append(",FECHA" + i);
		}
		s.append(") VALUES (?,?,?,?,?,?,?");
		for (int i = 0; i < 14; i++) {
			s.append(",?");
		}
		s.append(")");
		try (PreparedStatement ps = c.prepareStatement(s.toString())) {
			int i = 1;
			ps.setObject(i++, 1);
			ps.setObject(i++, accountDigits);
			ps.setObject(i++, "4300");
			ps.setObject(i++, "4100");
			ps.setObject(i++, "4000");
			ps.setObject(i++, "5720");
			ps.setObject(i++, false);
			for (int j = 0; j < 14; j++) {
				ps.setObject(i++, periodDates[j]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Only the first row binds all seven parameters. Rows 2 to 4 bind three, and JDBC keeps
	 * earlier parameter values on a reused PreparedStatement until they are cleared, so those rows
	 * repeat row 1's four account codes.
	 */
	private void insertVatTypes(Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO IVATIPOS (CODIGO,PORCENT,REQUIV,CIVAR,CIVAS,CRECR,CRECS) VALUES (?,?,?,?,?,?,?)")) {
			executeInsert(ps, 1, new BigDecimal("21"), new BigDecimal("5.2"),
				"4770" + zeroPadding, "4720" + zeroPadding,
				"4770" + zeroPadding, "4720" + zeroPadding);
			executeInsert(ps, 2, new BigDecimal("10"), new BigDecimal("1.4"));
			executeInsert(ps, 3, new BigDecimal("4"), new BigDecimal("0.5"));
			executeInsert(ps, 4, new BigDecimal("5"), new BigDecimal("0.62"));
		}
	}

	/**
	 * Reads RETFISS from the PARIVA row with code 1, so insertVatParams must have run first, as
	 * seedData arranges. That value is spliced into the INSERT text as a quoted literal rather
	 * than bound, and the three rows get codes 1 to 3 from their position in the array.
	 */
	private void insertWithholdingTypes(Connection c) throws SQLException {
		String cuentaFiscal;
		try (Statement stmt = c.createStatement()) {
			ResultSet rset =
				stmt.executeQuery("SELECT RETFISS FROM PARIVA WHERE CODIGO=1");
			rset.next();
			cuentaFiscal = rset.getString(1);
		}
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO TIPOSRET "
			+ "(CODIGO,NOMBRE,PORCENT,IVA347,CUENTA) VALUES (?,?,?,?,'"
			+ cuentaFiscal + "')")) {
			Object[][] params = {
				{ "Profesionales", BigDecimal.valueOf(15), Boolean.FALSE },
				{ "Alquileres", BigDecimal.valueOf(19), Boolean.TRUE },
				{ "Módulos", DecimalConstants.MODULES_RATE, Boolean.FALSE } };
			for (int i = 0; i < params.length; i++) {
				Object[] p = params[i];
				executeInsert(ps, i + 1, p[0], p[1], p[2]);
			}
		}
	}

	/**
	 * Seventeen bound account codes fill the columns from DPPAGOR through ISPSINTRA in order, each
	 * a four-digit prefix padded with zeroPadding. The remaining columns are literals in the SQL,
	 * except the two mail texts bound last, so the order of setObject calls must match the column
	 * list exactly.
	 */
	private void insertVatParams(Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO PARIVA "
			+ "(CODIGO,DPPAGOR,DPPAGOS,GASFINR,GASFINS,RETFISR,RETFISS,"
			+ "IVARECC,IVAIMPORT,TRDUDAT,INTRAREP,INTRASOP,ISPRNACION,"
			+ "ISPRIMPORT,ISPRINTRA,ISPSNACION,ISPSIMPORT,ISPSINTRA,"
			+ "DIARIOR,DIARIOS,CONPOSR,CONNEGR,CONPOSS,CONNEGS,PORRET,"
			+ "PRORRATA,REGASIR,REGASIS,REGCOB,REGPAG,REQUIV,ERRNUMR,"
			+ "AVINUMS,AVIDUPS,SIIAUTO,SIIPROD,SIIDIAS,MAILTRUST,MAIL347SUBJ,"
			+ "MAIL347TEXT,TAXTYPE) "
			+ "VALUES (1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,1,4,5,6,7,0,0,"
			+ "TRUE,TRUE,TRUE,TRUE,FALSE,TRUE,TRUE,TRUE,FALSE,FALSE,0,FALSE,?,"
			+ "?,'01')")) {
			int i = 1;
			ps.setObject(i++, "7060" + zeroPadding);
			ps.setObject(i++, "6060" + zeroPadding);
			ps.setObject(i++, "6690" + zeroPadding);
			ps.setObject(i++, "6690" + zeroPadding);
			ps.setObject(i++, "4730" + zeroPadding);
			ps.setObject(i++, "4751" + zeroPadding);
			ps.setObject(i++, "4721" + zeroPadding);
			ps.setObject(i++, "4720" + zeroPadding);
			ps.setObject(i++, "4750" + zeroPadding);
			ps.setObject(i++, "4770" + zeroPadding);
			ps.setObject(i++, "4720" + zeroPadding);
			ps.setObject(i++, "4770" + zeroPadding);
			ps.setObject(i++, "4770" + zeroPadding);
			ps.setObject(i++, "4770" + zeroPadding);
			ps.setObject(i++, "4720" + zeroPadding);
			ps.setObject(i++, "4720" + zeroPadding);
			ps.setObject(i++, "4720" + zeroPadding);
			ps.setObject(i++, "Información sobre la liquidación 347");

			// Stored as is, with its %s placeholder left in the text.
			ps.setObject(i++, "Esta es la información sobre la liquidación "
			+ "347 de su entidad:\n\n%s\n\nSaludos");
			ps.executeUpdate();
		}
	}

	/**
	 * Thirty columns, thirty placeholders and thirty setObject calls, bound by position, so adding
	 * or moving a column needs the same change in all three places. Codes joined with zeroPadding
	 * reach full length, while the bare four-digit codes such as "4315" are stored unpadded.
	 */
	private void insertCashParams(Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO PARCYP "
			+ "(CODIGO,CUENTACAJA,CDIARIO,CCONCAJ,CCONBAN,PDIARIO,PCONCAJ,"
			+ "PCONBAN,PCONCHE,PCONPAG,"
			+ "RCUEFIMP,RCUEFDES,RCUDEFDES,RCONEFE,RCONTOT,"
			+ "RCONEFPAG,RCONEFIMP,RCONEFREC,RCONGASIMP,RCONGASREC,"
			+ "RCUENTARET,RCONRETINT,RCUENTACOM,RCONCOMIMP,RCONCOMREC,"
			+ "RCUENTACOR,RCONCORIMP,RCONCORREC,TCUEPRO,TCUEACR) "
			+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
			+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
			int i = 1;
			ps.setObject(i++, 1);
			ps.setObject(i++, "5700" + zeroPadding);
			ps.setObject(i++, 1);
			ps.setObject(i++, 8);
			ps.setObject(i++, 9);
			ps.setObject(i++, 1);
			ps.setObject(i++, 10);
			ps.setObject(i++, 11);
			ps.setObject(i++, 25);
			ps.setObject(i++, 26);
			ps.setObject( i++, "4315");
			ps.setObject(i++, "4311");
			ps.setObject(i++, "5208");
			ps.setObject(i++, 12);
			ps.setObject(i++, 13);
			ps.setObject(i++, 14);
			ps.setObject(i++, 15);
			ps.setObject(i++, 16);
			ps.setObject(i++, 17);
			ps.setObject(i++, 18);
			ps.setObject(i++, "6653" + zeroPadding);
			ps.setObject(i++, 19);
			ps.setObject(i++, "6260" + zeroPadding);
			ps.setObject(i++, 20);
			ps.setObject(i++, 21);
			ps.setObject(i++, "6290" + zeroPadding);
			ps.setObject(i++, 22);
			ps.setObject(i++, 23);
			ps.setObject(i++, "4010");
			ps.setObject(i++, "4110");
			ps.executeUpdate();
		}
	}

	/**
	 * One fixed row, with every value written into the SQL text.
	 */
	private void insertDefaultJournalParams(Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO PARAMOR "
			+ "(CODIGO,DIARIO,CONCEPTO) VALUES (1,1,24)")) {
			ps.executeUpdate();
		}
	}

	private void insertCurrency(Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO "
			+ "MONEDAS (CODIGO,NOMBRE,SIMBOLO) "
			+ "VALUES (1,'Euros','\u20ac')")) {
			ps.executeUpdate();
		}
	}

	/**
	 * The FORMASPAGO row refers to type 5, the code given to "Contado" among the FORMASPAGOT rows
	 * just above, so the type rows are inserted first.
	 */
	private void insertPaymentMethods(Connection c) throws SQLException {
		// Tipos de formas de pago
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO FORMASPAGOT "
			+ "(CODIGO,NOMBRE,REMESAS) VALUES (?,?,?)")) {
			executeInsert(ps, 1, "Giro", true);
			executeInsert(ps, 2, "Recibo", true);
			executeInsert(ps, 3, "Reposición", false);
			executeInsert(ps, 4, "Pagaré", true);
			executeInsert(ps, 5, "Contado", false);
		}
		// Formas de pago
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO FORMASPAGO "
			+ "(CODIGO,NOMBRE,TIPO,RECIBOS) VALUES (1,'Contado',5,FALSE)")) {
			ps.executeUpdate();
		}
	}

	/**
	 * Copies the account plan read from c1 in CODIGO order into c2 and fills in missing levels.
	 * Each source row is inserted unchanged, and the previous row is kept in ca2, n2 and o2. When
	 * the current code is not longer than the previous one, the previous account had no children
	 * and is expanded: codes shorter than 4 get one row per added zero, then one row padded to
	 * accountDigits. Each row uses the level before it as CACUM and its own length as NIVEL.
	 */
	public void copyAccounts(Connection c1, Connection c2,
	int accountDigits) throws SQLException {
		reportStep("Creando cuentas...");
		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO CUENTAS (");
		s.append("CODIGO,NOMBRE,OBSERV,NIVEL,CACUM,");
		s.append("DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
		for (int i = 0; i < 14; i++) {
			s.append(",DEBE" + i + ",HABER" + i);
		}
		s.append(") VALUES (?,?,?,?,?,0,0,0,0,0,0");
		for (int i = 0; i < 14; i++) {
			s.append(",0,0");
		}
		s.append(')');
		try (Statement stmt = c1.createStatement();
		PreparedStatement ps = c2.prepareStatement(s.toString())) {
			ResultSet rset = stmt.executeQuery("SELECT CODIGO,NOMBRE,OBSERV,NIVEL,CACUM FROM CUENTAS ORDER BY CODIGO");
			// ca1, n1 and o1 hold the current row and ca2, n2 and o2 the one before it; ca2 starts
			// empty, so the first row is never expanded.
			String ca1 = "";
			String ca2 = "";
			String n1 = "";
			String n2 = "";
			String o1 = "";
			String o2 = "";
			while (true) {
				if (rset.next()) {
					ca1 = rset.getString(1);
					n1 = rset.getString(2);
					o1 = rset.getString(3);
					reportStep("Creando cuenta... " + ca1);
					for (int i = 1; i <= 5; i++) {
						ps.setObject(i, rset.getObject(i));
					}
					ps.executeUpdate();
				} else {
					// When rows run out, an empty ca1 means the last account was already handled
					// or there were no rows at all. Otherwise ca1 is cleared, so the final account
					// is expanded as a leaf on this pass and the next pass breaks.
					if (ca1.length() == 0) {
						break;
					}
					ca1 = "";
				}
				// Example with accountDigits 8: a leaf "43" inserts "430" (level 3, CACUM "43"),
				// "4300" (level 4, CACUM "430") and "43000000" (level 8, CACUM "4300"), all with
				// the leaf's name and notes; a leaf "5720" inserts only "57200000".
				if (ca1.length() <= ca2.length()) {
					ps.setObject(2, n2);
					ps.setObject(3, o2);
					while (ca2.length() < 4) {
						ps.setObject(5, ca2);
						ca2 += '0';
						ps.setObject(1, ca2);
						ps.setObject(4, ca2.length());
						ps.executeUpdate();
					}
					ps.setObject(5, ca2);
					while (ca2.length() < accountDigits) {
						ca2 += '0';
					}
					ps.setObject(1, ca2);
					ps.setObject(4, ca2.length());
					ps.executeUpdate();
				}
				// Shift the current row into the previous slot; at end of data ca1 is empty here,
				// so the next pass ends the loop.
				ca2 = ca1;
				n2 = n1;
				o2 = o1;
			}
		}
	}

	/**
	 * Both statements are reused, so parameters not passed keep their last value. The first
	 * AMORTIP row binds MATERIAL true and CUDOTAC "6810" plus zeroPadding, which the following
	 * rows repeat. "Gastos I+D no terminados" rebinds them to false and "6800" plus zeroPadding
	 * for the rows after it. Codes come from the running counter, 1 to 19.
	 */
	private void insertAmortization(Connection c) throws SQLException {
		reportStep("Métodos de amortización...");
		try (PreparedStatement ps =
		c.prepareStatement("INSERT INTO AMORMET (CODIGO,NOMBRE) VALUES (?,?)")) {
			executeInsert(ps, 0, "Amortización acumulada anterior");
			executeInsert(ps, 1, "Lineal");
			executeInsert(ps, 2, "Degresiva según porcentaje constante");
			executeInsert(ps, 3, "Degresiva según suma de dígitos");
			executeInsert(ps, 4, "Progresiva según suma de dígitos");
			executeInsert(ps, 5, "Bien no amortizable");
		}
		reportStep("Tipos de amortización...");
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO AMORTIP "
		+ "(CODIGO,NOMBRE,CUINMOV,CUAMACU,MATERIAL,CUDOTAC,METODO) "
		+ "VALUES (?,?,?,?,?,?,1)")) {
			int i = 1;
			executeInsert(ps, i++, "Terrenos y bienes naturales",
				"2100", null, true, "6810" + zeroPadding);
			executeInsert(ps, i++, "Construcciones", "2110", "2811");
			executeInsert(ps, i++, "Instalaciones técnicas", "2120", "2812");
			executeInsert(ps, i++, "Maquinaria", "2130", "2813");
			executeInsert(ps, i++, "Utillaje", "2140", "2814");
			executeInsert(ps, i++, "Instalaciones", "2150", "2815");
			executeInsert(ps, i++, "Mobiliario", "2160", "2816");
			executeInsert(ps, i++, "Equipos para procesos de información", "2170", "2817");
			executeInsert(ps, i++, "Elementos de transporte", "2180", "2818");
			executeInsert(ps, i++, "Otro inmovilizado material", "2190", "2819");
			executeInsert(ps, i++, "Gastos I+D no terminados",
				"2000", "2800", false, "6800" + zeroPadding);
			executeInsert(ps, i++, "Gastos I+D terminados", "2000", "2800");
			executeInsert(ps, i++, "Concesiones administrativas", "2020", "2802");
			executeInsert(ps, i++, "Propiedad industrial", "2030", "2803");
			executeInsert(ps, i++, "Fondo de comercio", "2040", null);
			executeInsert(ps, i++, "Derechos de traspaso", "2050", "2805");
			executeInsert(ps, i++, "Aplicaciones informáticas", "2060", "2806");
			executeInsert(ps, i++, "Derechos bienes régimen arrendam. finan.", null, null);
			executeInsert(ps, i++,
				"Anticipos inmovilizaciones inmateriales", "2090", null);
		}
	}

	/**
	 * Copies the balance-sheet tables and PARINVEN from c1 to c2 through copyTable, in the order
	 * listed.
	 */
	public void copySchema(Connection c1, Connection c2) throws SQLException {
		copyTable("Balances", c1, c2, "BALANCES", "CODIGO");
		copyTable("Epígrafes de balances", c1, c2, "BALANEPI", "BALANCE,GRUPO,EPIGRAFE");
		copyTable("Cuentas de epígrafes de balances", c1, c2, "BALEPICU", "BALANCE,GRUPO,EPIGRAFE,CUENTA");
		copyTable("Sumandos de epígrafes de balances", c1, c2, "BALEPISUM", "BALANCE,GRUPO,EPIGRAFE");
		copyTable("Configuración inventario", c1, c2, "PARINVEN", "CODIGO");
	}

	/**
	 * Copies RATIOS and then RATIOSEPI from c1 to c2.
	 */
	private void copyRatios(Connection c1, Connection c2) throws SQLException {
		copyTable("Ratios", c1, c2, "RATIOS", "CODIGO");
		copyTable("Epígrafes de ratios", c1, c2, "RATIOSEPI", "RATIO,CODIGO");
	}
	
	/**
	 * Static, so it needs only a connection; codes are the two-character strings "01" to "29", and
	 * the "Otro" row has a null description.
	 */
	public static void insertTaxTypes(Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(
			"INSERT INTO TAXTYPES (CODIGO,NOMBRE,OBSERV) VALUES (?,?,?)")) {
			executeInsert(ps, "01", "IVA", "Impuesto sobre el valor añadido");
			executeInsert(ps, "02", "IPSI", "Impuesto sobre la producción, los servicios y la importación en Ceuta y Melilla");
			executeInsert(ps, "03", "IGIC", "Impuesto general indirecto de Canarias");
			executeInsert(ps, "04", "IRPF", "Impuesto sobre la Renta de las personas físicas");
			executeInsert(ps, "05", "Otro", null);
			executeInsert(ps, "06", "ITPAJD", "Impuesto sobre transmisiones patrimoniales y actos jurídicos documentados");
			executeInsert(ps, "07", "IE", "Impuestos especiales");
			executeInsert(ps, "08", "Ra", "Renta aduanas");
			executeInsert(ps, "09", "IGTECM", "Impuesto general sobre el tráfico de empresas que se aplica en Ceuta y Melilla");
			executeInsert(ps, "10", "IECDPCAC", "Impuesto especial sobre los combustibles derivados del petróleo en la Comunidad Autonoma Canaria");
			executeInsert(ps, "11", "IIIMAB", "Impuesto sobre las instalaciones que inciden sobre el medio ambiente en las Baleares");
			executeInsert(ps, "12", "ICIO", "Impuesto sobre las construcciones, instalaciones y obras");
			executeInsert(ps, "13", "IMVDN", "Impuesto municipal sobre las viviendas desocupadas en Navarra");
			executeInsert(ps, "14", "IMSN", "Impuesto municipal sobre solares en Navarra");
			executeInsert(ps, "15", "IMGSN", "Impuesto municipal sobre gastos suntuarios en Navarra");
			executeInsert(ps, "16", "IMPN", "Impuesto municipal sobre publicidad en Navarra");
			executeInsert(ps, "17", "REIVA", "Régimen especial de IVA para agencias de viajes");
			executeInsert(ps, "18", "REIGIC", "Régimen especial de IGIC: para agencias de viajes");
			executeInsert(ps, "19", "REIPSI", "Régimen especial de IPSI para agencias de viajes");
			executeInsert(ps, "20", "IPS", "Impuestos sobre las primas de seguros");
			executeInsert(ps, "21", "RLEA", "Recargo destinado a financiar las funciones de liquidación de entidades aseguradoras");
			executeInsert(ps, "22", "IVPEE", "Impuesto sobre el valor de la producción de la energía eléctrica");
			executeInsert(ps, "23", "IPCNGRR", "Impuesto sobre la producción de combustible nuclear gastado y residuos radiactivos resultantes de la generación de energía nucleoeléctrica");
			executeInsert(ps, "24", "IACNGRR", "Impuesto sobre el almacenamiento de combustible nuclear gastado y residuos radioactivos en instalaciones centralizadas");
			executeInsert(ps, "25", "IDEC", "Impuesto sobre los depósitos en las entidades de crédito");
			executeInsert(ps, "26", "ITCAC", "Impuesto sobre las labores del tabaco en la Comunidad Autónoma de Canarias");
			executeInsert(ps, "27", "IGFEI", "Impuesto sobre los gases fluorados de efecto invernadero");
			executeInsert(ps, "28", "IRNR", "Impuesto sobre la renta de no residentes");
			executeInsert(ps, "29", "IS", "Impuesto sobre sociedades");
		}
	}

	/**
	 * Runs each seeding step once against c. Countries, accounts, balance tables and ratios are
	 * copied from the current database returned by getConnection(); the rest is fixed data. Order
	 * matters where one step reads another's rows: insertWithholdingTypes reads the PARIVA row
	 * that insertVatParams writes.
	 */
	protected void seedData(Connection c) throws SQLException {
		copyTable("Países", getConnection(), c, "PAISES", "CODIGO");
		insertAccountingConcepts(c);
		insertJournals(c);
		copyAccounts(getConnection(), c, accountDigits);
		insertAccountingParams(c);
		insertVatTypes(c);
		insertVatParams(c);
		insertCashParams(c);
		insertDefaultJournalParams(c);
		insertCurrency(c);
		insertPaymentMethods(c);
		insertWithholdingTypes(c);
		insertAmortization(c);
		copySchema(getConnection(), c);
		copyRatios(getConnection(), c);
		insertTaxTypes(c);
	}

	/**
	 * Codes follow array position plus one, so "Apertura" gets 1 and "TPV cierre" gets 30;
	 * inserting a name in the middle renumbers every later concept.
	 */
	private void insertAccountingConcepts(Connection c) throws SQLException {
		reportStep("Conceptos contables...");
		String[] s = {"Apertura", "Regularización", "Cierre", "N/Factura",
			"N/Abono", "S/Factura", "S/Abono", "Cobro efectivo", "Cobro banco",
			"Pago efectivo", "Pago banco", "Efecto vto.", "N/Remesa nº",
			"Efecto vencido", "Impagado vto.", "Ef.reclam.vto.", "Gtos.impag.vto.",
			"Gtos.reclam.vto", "Retroc.gto.efec", "Comis.impagado", "Comis.ef.reclam",
			"Correo impagado", "Correo ef.recl.", "Amortización", "N/Cheque",
			"N/Pagaré", "TPV efectivo", "TPV tarjeta", "TPV varios", "TPV cierre"};
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (?,?)")) {
			for (int i = 0; i < s.length; i++) {
				executeInsert(ps, i + 1, s[i]);
			}
		}
	}

	private void insertJournals(Connection c) throws SQLException {
		reportStep("Diario general...");
		try (PreparedStatement ps =
		c.prepareStatement("INSERT INTO TDIARIOS (CODIGO,NOMBRE) VALUES (?,?)")) {
			executeInsert(ps, 1, "Diario General");
		}
	}

	/**
	 * Reads every NAME and PROSCRIPT pair, in name order, through createStatement(). Each
	 * procedure is recreated on c with the script bound as the single parameter and the name
	 * spliced into the SQL text.
	 */
	private void createProcedures(Connection c) throws SQLException {
		reportStep("Creando procedimientos...");
		try (Statement stmt = createStatement()) {
			ResultSet rset = stmt.executeQuery("SELECT NAME,PROSCRIPT FROM "
				+ "SYS.PROCEDURES ORDER BY NAME");
			while (rset.next()) {
				String name = rset.getString(1);
				reportStep("Creando procedimiento " + name);
				try (PreparedStatement ps = c.prepareStatement(
				"CREATE PROCEDURE " + name + ",?")) {
					executeInsert(ps, rset.getObject(2));
				}
			}
		}
	}

	/**
	 * Wraps the classpath resource in a windows-1252 reader with a 4096-character pushback buffer.
	 * readStatement pushes back one line plus its newline, so a line longer than 4095 characters
	 * after tab expansion, trimming and comment removal overflows it and throws IOException.
	 */
	private static PushbackReader openResource(String file) throws
	UnsupportedEncodingException {
		return new PushbackReader(new BufferedReader(new InputStreamReader(
			FiscalYearCreator.class.getResourceAsStream(file),
			"windows-1252")), 4 * 1024);
	}

	/**
	 * First pass over the script: every statement except ALTER TABLE.
	 */
	private void createSchema(Connection c) throws SQLException {
		runSchemaScript(this, c, schemaScriptPath());
	}

	/**
	 * Executes each statement read except those starting with "ALTER TABLE", which are left for
	 * runForeignKeyScript. Progress counts only CREATE TABLE statements, from 1. Both prefix
	 * checks are case-sensitive and expect a single space, unlike isSchemaStatement, so a
	 * lower-case "alter table" runs in this pass. Any IOException, including a parse error from
	 * readStatement, is converted to SQLException.
	 */
	public static void runSchemaScript(DatabaseCopier dc, Connection dst,
	String file) throws SQLException {
		String sp = "Creando base de datos...";
		dc.reportStep(sp);
		try (PushbackReader reader = openResource(file)) {
			String s;
			int nt = 1;
			try (Statement stmt = dst.createStatement()) {
				while ((s = readStatement(reader)) != null) {
					if (s.startsWith("CREATE TABLE")) {
						dc.reportCount(sp, nt++);
					}
					if (!s.startsWith("ALTER TABLE")) {
						stmt.executeUpdate(s);
					}
				}
			}
		} catch (IOException exc) {
			throw lib.util.Diagnostics.toSQLException(exc);
		}
	}

	/**
	 * Second pass over the same script, run after the seed data is in.
	 */
	private void createForeignKeys(Connection c) throws SQLException {
		runForeignKeyScript(this, c, schemaScriptPath());
	}

	/**
	 * Reads the whole script again and executes only statements beginning with "ALTER TABLE",
	 * counting each for progress; everything else already ran in runSchemaScript.
	 */
	public static void runForeignKeyScript(DatabaseCopier dc, Connection dst,
	String file) throws SQLException {
		String sp = "Creando claves ajenas...";
		dc.reportStep(sp);
		try (PushbackReader reader = openResource(file)) {
			String s;
			int nt = 1;
			try (Statement stmt = dst.createStatement()) {
				while ((s = readStatement(reader)) != null) {
					if (s.startsWith("ALTER TABLE")) {
						dc.reportCount(sp, nt++);
						stmt.executeUpdate(s);
					}
				}
			}
		} catch (IOException exc) {
			throw lib.util.Diagnostics.toSQLException(exc);
		}
	}

	/**
	 * Lee una sentencia CREATE TABLE, ALTER TABLE, DROP TABLE o COMMENT
	 * de un <em>PushbackReader</em>. La lectura se realiza línea a línea:
	 * si la línea concatenada en <code>s</code> comienza por una
	 * sentencia válida, se concatena el resto de líneas hasta que se
	 * encuentre una que empiece por una sentencia válida, o el final del
	 * archivo.
	 */
	private static String readStatement(PushbackReader reader) throws IOException
	{
		// Blank and comment-only lines never arrive here, because readLine skips them. A first
		// line that is not a schema statement is an error, but later lines that are not, such as a
		// CREATE INDEX line, are appended as continuation text.
		StringBuilder b = new StringBuilder();
		// Debe tener al menos una línea
		String s = readLine(reader);
		if (s == null) {
			return null;
		}
		if (!isSchemaStatement(s)) {
			throw new IOException("Sólo admito sentencias CREATE TABLE,"
				+ " ALTER TABLE, DROP TABLE y COMMENT");
		}
		while (true) {
			b.append(s);
			// Puede tener más líneas
			s = readLine(reader);
			if (s == null) {
				break;
			}
			if (!isSchemaStatement(s)) {
				// Continuation lines are joined with '\n'; the returned statement has no trailing
				// newline.
				b.append('\n');
			} else {
				// unread puts characters in front of what remains, so pushing '\n' first and the
				// line second makes the line come out before its newline, and the next readLine
				// returns exactly this line.
				reader.unread('\n');
				// Devolver la línea leída para la siguiente sentencia
				reader.unread(s.toCharArray());
				break;
			}
		}
		return b.toString();
	}

	/**
	 * Returns the next non-empty line, trimmed, with everything from the first "//" removed even
	 * inside quoted text; null only at end of input. '\r' and '\n' each end a line, so a "\r\n"
	 * pair yields an empty line that the outer loop skips, and tabs become four spaces.
	 */
	private static String readLine(Reader reader) throws IOException {
		String s = null;
		while (true) {
			StringBuilder b = new StringBuilder();
			while (true) {
				int ch = reader.read();
				// \n y \r delimitan la línea
				if (ch == -1) {
					// EOF encontrado
					if (b.length() == 0) {
						return null;
					} else {
						break;
					}
				} else if (ch == '\n' || ch == '\r') {
					break;
				} else if (ch == '\t') {
					b.append("    ");
				} else {
					b.append((char) ch);
				}
			}
			s = b.toString().trim();
			// Eliminar comentarios
			int pos = s.indexOf("//");
			if (pos != -1) {
				s = s.substring(0, pos);
			}
			if (s.length() != 0) {
				break;
			}
		}
		return s;
	}

	/**
	 * Compares upper-cased, whitespace-separated tokens: "comment on ..." and "Create Table X" are
	 * statements, while "CREATE INDEX ..." and a lone "CREATE" are not. A token glued to other
	 * text, as in "CREATE TABLE(", does not match TABLE.
	 */
	private static boolean isSchemaStatement(String s) {
		StringTokenizer stok = new StringTokenizer(s.toUpperCase());
		if (!stok.hasMoreTokens()) {
			return false;
		}
		String clave = stok.nextToken();
		if (clave.equals("COMMENT")) {
			return true;
		}
		if (clave.equals("CREATE") || clave.equals("ALTER") || clave.equals("DROP")) {
			if (!stok.hasMoreTokens()) {
				return false;
			}
			clave = stok.nextToken();
			return clave.equals("TABLE");
		}
		return false;
	}

	/**
	 * Sample data, run only when processArray received true, and after the foreign-key pass.
	 */
	protected void insertDefaults(Connection c) throws SQLException {
		insertReportDefaults(c);
		insertVatBooks(c);
		insertContacts(c);
	}

	/**
	 * Builds the column list from the map's keys and binds the values in the same iteration order,
	 * which a LinkedHashMap keeps equal to insertion order. {CODIGO=1, TIPO="R"} for
	 * REPRESENTANTES becomes INSERT INTO REPRESENTANTES(CODIGO,TIPO) VALUES (?,?). The first key
	 * is read without a hasNext check, so an empty map throws NoSuchElementException.
	 */
	protected void insertRow(Connection dst, String table, LinkedHashMap rv)
	throws SQLException {
		Iterator nombres = rv.keySet().iterator();
		Iterator valores = rv.values().iterator();

		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO " + table + "(" + nombres.next());
		while (nombres.hasNext()) {
			s.append("," + nombres.next());
		}
		s.append(") VALUES (?");
		for (int i = 1; i < rv.size(); i++) {
			s.append(",?");
		}
		s.append(')');

		try (PreparedStatement ps = dst.prepareStatement(s.toString())) {
			int i = 1;
			while (valores.hasNext()) {
				ps.setObject(i++, valores.next());
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Logo and letterhead go first, because the invoice format refers to code 1 of each.
	 */
	protected void insertReportDefaults(Connection c) throws SQLException {
		insertLogo(c);
		insertLetterhead(c);
		insertInvoiceFormat(c);
	}

	/**
	 * Reads the whole GIF resource into memory in 1024-byte chunks and stores it as the image of
	 * logo code 1; an IOException while reading becomes SQLException.
	 */
	private void insertLogo(Connection c) throws SQLException {
		Class cls = FiscalYearCreator.class;
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = cls.getResourceAsStream("/man/img/LogoDemo.gif")) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException exc) {
			throw lib.util.Diagnostics.toSQLException(exc);
		}
		try (PreparedStatement ps = c.prepareStatement(
		"INSERT INTO LOGOTIPOS (CODIGO,NOMBRE,IMAGEN) VALUES (1,?,?)")) {
			executeInsert(ps, "LogoDemo.gif", out.toByteArray());
		}
	}

	/**
	 * The MEMBRETR literal contains real newline characters, so the stored text spans three lines.
	 */
	private void insertLetterhead(Connection c) throws SQLException {
		try (Statement stmt = c.createStatement()) {
			String sql = "INSERT INTO MEMBRETES (CODIGO,NOMBRE,MEMBRETN,MEMBRETR)"
				+ " VALUES (1,'Membrete','Nombre Empresa','Dirección Empresa\n"
				+ "Población (Provincia)\n...')";
			stmt.executeUpdate(sql);
		}
	}

	/**
	 * One FORIVAREP row built as an ordered column map; LOGOTIPO and MEMBRETE point to the code 1
	 * rows inserted just before.
	 */
	private void insertInvoiceFormat(Connection c) throws SQLException {
		LinkedHashMap rv = new LinkedHashMap();
		rv.put("CODIGO", 1);
		rv.put("NOMBRE", "Formato");
		rv.put("FACTURA", "Nº factura");
		rv.put("FECHA", "Fecha factura");
		rv.put("DNICIF", "DNI o CIF");
		rv.put("PAGINA", "Página");
		rv.put("RECTIFD", "Facturas rectificadas");
		rv.put("RECTIFM", "Motivo de la rectificación");
		rv.put("REFERENCIA", "Referencia");
		rv.put("CONCEPTO", "Concepto");
		rv.put("UNIDADES", "Unidades");
		rv.put("PRECIO", "Precio");
		rv.put("IMPORTE", "Importe");
		rv.put("VENCIMIENTO", "Vencimiento");
		rv.put("BRUTO", "Total bruto");
		rv.put("DTOPPAG", "Descuento por pronto pago");
		rv.put("GASTOSF", "Gastos financieros");
		rv.put("FORMAPAGO", "Forma de pago");
		rv.put("DFPAGO", "Días fijos de pago");
		rv.put("BANCO", "Domiciliación bancaria");
		rv.put("BASE", "Base imponible");
		rv.put("IVAPOR", "% IVA");
		rv.put("IVAIMP", "Importe IVA");
		rv.put("RECPOR", "% Rec");
		rv.put("RECIMP", "Importe Rec");
		rv.put("TOTALF", "Total factura");
		rv.put("RETBASE", "Base retención");
		rv.put("RETPOR", "% Ret");
		rv.put("RETIMP", "Importe Ret");
		rv.put("TOTPAG", "Total a pagar");
		rv.put("XDNICIF", true);
		rv.put("XREFERENCIA", false);
		rv.put("XUNIDADES", false);
		rv.put("XPRECIO", false);
		rv.put("XIVAPOR", false);
		rv.put("XVENCIMIENTO", true);
		rv.put("XFORMAPAGO", true);
		rv.put("XDFPAGO", true);
		rv.put("XBANCO", true);
		rv.put("TITULO", "FACTURA");
		rv.put("XTITULO", true);
		rv.put("LOGOTIPO", 1);
		rv.put("MEMBRETE", 1);
		rv.put("COPIA", "COPIA");
		rv.put("LENGUAJE", "es");
		rv.put("FFECHA", "d 'de' MMMMMMMMMM 'de' yyyy");
		rv.put("FFECHAVTO", "dd-MM-yyyy");
		rv.put("COMADECIMAL", true);
		rv.put("FONTOBSERV", "1");
		rv.put("PAGMARSUP", "15");
		rv.put("PAGMARIZQ", "10");
		rv.put("PAGMARINF", "15");
		rv.put("PAGMARDER", "10");
		rv.put("COLORORG", true);
		rv.put("COLORCOP", true);
		rv.put("DUPLEX", false);
		insertRow(c, "FORIVAREP", rv);
	}

	private String purchaseAccountCode() {
		return buildAccountCode('6');
	}

	protected String salesAccountCode() {
		return buildAccountCode('7');
	}

	/**
	 * The prefix followed by zeros up to accountDigits: '7' with 8 digits gives "70000000", and an
	 * accountDigits of 1 or less returns the prefix alone.
	 */
	private String buildAccountCode(char prefix) {
		StringBuilder code = new StringBuilder();
		code.append(prefix);
		while (code.length() < accountDigits) {
			code.append('0');
		}
		return code.toString();
	}

	/**
	 * Sales book first, then purchases; each row's CONTRAP is a single-digit prefix padded by
	 * buildAccountCode.
	 */
	protected void insertVatBooks(Connection c) throws SQLException {
		insertRow(c, "IVASREP", salesVatBookValues());
		insertRow(c, "IVASSOP", purchaseVatBookValues());
	}

	/**
	 * Protected, so an override changes the sales book row; insertVatBooks inserts whatever map
	 * this returns.
	 */
	protected LinkedHashMap salesVatBookValues() {
		LinkedHashMap rv = new LinkedHashMap();
		rv.put("CODIGO", "V");
		rv.put("NOMBRE", "Ventas");
		rv.put("CONTRAP", salesAccountCode());
		rv.put("TIPOFAC", "N");
		rv.put("TIPOREG", "V");
		rv.put("TIPOPER", "N");
		rv.put("ISP", false);
		rv.put("NSRLOC", false);
		rv.put("REBU", false);
		rv.put("EXENTO", false);
		rv.put("SERVICIOS", false);
		rv.put("SIIOK", false);
		rv.put("ALMESPANYA", true);
		// Libro de facturas emitidas
		return rv;
	}

	private LinkedHashMap purchaseVatBookValues() {
		LinkedHashMap rv = new LinkedHashMap();
		rv.put("CODIGO", "C");
		rv.put("NOMBRE", "Compras");
		rv.put("CONTRAP", purchaseAccountCode());
		rv.put("TIPOFAC", "N");
		rv.put("TIPOREG", "C");
		rv.put("TIPOPER", "N");
		rv.put("ISP", false);
		rv.put("DUA", false);
		rv.put("EXENTO", false);
		rv.put("SERVICIOS", false);
		rv.put("AGYP", false);
		rv.put("DOCAUTO", false);
		rv.put("SIIOK", false);
		// Libro de facturas recibidas
		return rv;
	}

	/**
	 * Keeps one account buffer edited in place and one column map reused, so CODIGO, CODPAIS and
	 * FALTA stay the same for all five CONTACTOS rows. With 8 digits the accounts are "43000000"
	 * for the customer, and "40000000" for the supplier after the second character becomes '0'.
	 * The creditor gets "41000000", the representative none, and the bank "57200000" after the
	 * first three characters are replaced. Each contact row is followed by its row in the matching
	 * type table.
	 */
	private void insertContacts(Connection c) throws SQLException {
		StringBuilder s = new StringBuilder("43");
		while (s.length() < accountDigits) {
			s.append('0');
		}
		LinkedHashMap rv = new LinkedHashMap();
		// Cliente
		rv.put("TIPO", "C");
		rv.put("CODIGO", 1);
		rv.put("CUENTA", s.toString());
		rv.put("NOMBREF", "Ventas contado");
		rv.put("CODPAIS", "ES");
		rv.put("FALTA", new XDate());
		insertRow(c, "CONTACTOS", rv);
		insertRow(c, "CLIENTES", customerValues());
		// Proveedor
		s.setCharAt(1, '0');
		rv.put("TIPO", "P");
		rv.put("NOMBREF", "Proveedor Uno");
		rv.put("CUENTA", s.toString());
		insertRow(c, "CONTACTOS", rv);
		insertRow(c, "PROVEEDORES", supplierValues());
		// Acreedor
		s.setCharAt(1, '1');
		rv.put("TIPO", "A");
		rv.put("NOMBREF", "Acreedor Uno");
		rv.put("CUENTA", s.toString());
		insertRow(c, "CONTACTOS", rv);
		insertRow(c, "ACREEDORES", creditorValues());
		// Representante
		rv.put("TIPO", "R");
		rv.put("NOMBREF", "Representante Uno");
		rv.put("CUENTA", null);
		insertRow(c, "CONTACTOS", rv);
		insertRow(c, "REPRESENTANTES", representativeValues());
		// Banco
		s.replace(0, 3, "572");
		rv.put("TIPO", "B");
		rv.put("NOMBREF", "Banco Uno");
		rv.put("CUENTA", s.toString());
		insertRow(c, "CONTACTOS", rv);
		insertRow(c, "BANCOS", bankValues());
	}

	/**
	 * Code 1 and type C match the customer contact inserted just before; MONEDA and FORMAPAGO 1
	 * are the codes inserted by insertCurrency and insertPaymentMethods.
	 */
	protected LinkedHashMap customerValues() {
		LinkedHashMap rv = new LinkedHashMap();
		rv.put("CODIGO", 1);
		rv.put("TIPO", "C");
		rv.put("IVA", true);
		rv.put("REQUIV", false);
		rv.put("MONEDA", 1);
		rv.put("FORMAPAGO", 1);
		rv.put("PAGOSPDT", DecimalConstants.DEFAULT);
		rv.put("REPASIGCOBROS", false);
		rv.put("FACETIPO", 'F');
		return rv;
	}

	/**
	 * Code 1 and type P match the supplier contact; RETENCION and PAGOSPDT take
	 * DecimalConstants.DEFAULT.
	 */
	protected LinkedHashMap supplierValues() {
		LinkedHashMap rv = new LinkedHashMap();
		rv.put("CODIGO", 1);
		rv.put("TIPO", "P");
		rv.put("IVA", true);
		rv.put("RECC", false);
		rv.put("MONEDA", 1);
		rv.put("FORMAPAGO", 1);
		rv.put("RETENCION", DecimalConstants.DEFAULT);
		rv.put("PAGOSPDT", DecimalConstants.DEFAULT);
		return rv;
	}

	/**
	 * Same columns as supplierValues, but with type A to match the creditor contact.
	 */
	protected LinkedHashMap creditorValues() {
		LinkedHashMap rv = new LinkedHashMap();
		rv.put("CODIGO", 1);
		rv.put("TIPO", "A");
		rv.put("IVA", true);
		rv.put("RECC", false);
		rv.put("MONEDA", 1);
		rv.put("FORMAPAGO", 1);
		rv.put("RETENCION", DecimalConstants.DEFAULT);
		rv.put("PAGOSPDT", DecimalConstants.DEFAULT);
		return rv;
	}

	/**
	 * Only code and type, matching the representative contact, which has no account.
	 */
	protected LinkedHashMap representativeValues() {
		LinkedHashMap rv = new LinkedHashMap();
		rv.put("CODIGO", 1);
		rv.put("TIPO", "R");
		return rv;
	}

	/**
	 * Code 1 and type B match the bank contact; the other columns are fixed values.
	 */
	private LinkedHashMap bankValues() {
		LinkedHashMap rv = new LinkedHashMap();
		rv.put("CODIGO", 1);
		rv.put("TIPO", "B");
		rv.put("ENTIDAD", "0000");
		rv.put("SUCURSAL", "0000");
		rv.put("DCONTROL", "00");
		rv.put("NCUENTA", "0000000000");
		rv.put("RLIMITE", DecimalConstants.DEFAULT);
		rv.put("RACTUAL", DecimalConstants.DEFAULT);
		rv.put("RDIAS", 0);
		rv.put("REMNORMA", "0");
		return rv;
	}

	/**
	 * Binds the arguments to parameters 1 to n in order and returns the update count. Parameters
	 * beyond n keep whatever was bound before on the same statement, which shapes the rows written
	 * by callers that pass fewer values than the statement has.
	 */
	protected static int executeInsert(PreparedStatement ps, Object ... params)
	throws SQLException {
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps.executeUpdate();
	}

}
