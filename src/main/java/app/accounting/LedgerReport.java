package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/* LedgerReport:
 *
 * Muestra el libro mayor de las cuentas en un rango de fechas.
 */
public class LedgerReport extends RowTypedSession {
	private PreparedStatement accountsStatement;
	private PreparedStatement entriesStatement;
	private PreparedStatement accountNameStatement;
	private PreparedStatement tempInsertStatement;
	private PreparedStatement reportStatement;
	private PreparedStatement tempClearStatement;
	
	/* Las instrucciones 'tempFetchStatement', 'tempMarkStatement' y
	 * 'tempMatchStatement' sólo se necesitan para cuadrar apuntes.
	 */
	private PreparedStatement tempFetchStatement;
	private PreparedStatement tempMarkStatement;
	private PreparedStatement tempMatchStatement;
	private ResultSet accountsResult;
	private ResultSet lineResult;
	
	/* El conjunto de resultados 'accountsResult' es nulo si se ha
	 * especificado una lista concreta de cuentas a consultar.
	 */
	private Iterator accountIterator;
	private PeriodCalendar fiscalPeriods;
	private AccountBalanceQuery balances;
	private Integer movementLevel;
	private XDate previousDay, fromDate, toDate, effectiveToDate;
	private boolean withObservations;
	private boolean includeZeroBalances;
	private boolean withImputation;
	private boolean withDocNumber;
	private boolean summaryMode;
	
	/* El campo 'withSquaring' indica si se marcan los apuntes que se cancelan
	 * entre sí, y el campo 'summaryMode' indica si se mezclan los informes de
	 * todas las empresas del grupo.
	 */
	private boolean withSquaring;
	private CompanyGroupConnections connections;
	private TreeMap branchReports, branchBalances, branchRows;
	private SQLRow rowBuffer;
	
	/* Lee los parámetros del informe y lo prepara: fechas desde y hasta,
	 * opciones, si se mezclan las empresas del grupo, si se da una lista de
	 * cuentas y, al final, las cuentas o los extremos del rango de cuentas.
	 */
	@Override
	public void processArray(XArray data) throws SQLException {
		Iterator i = data.iterator();
		fromDate = XDate.get(i.next());
		toDate = XDate.get(i.next());
		withObservations = (Boolean)i.next();
		includeZeroBalances = (Boolean)i.next();
		withImputation = (Boolean)i.next();
		withDocNumber = (Boolean)i.next();
		withSquaring = (Boolean)i.next();
		summaryMode = (Boolean)i.next();
		boolean anyRangeList = (Boolean)i.next();
		XArray A = new XArray();
		while (i.hasNext()) A.add(i.next());
		if (summaryMode)
			openBranches(anyRangeList, A);
		else
			open(anyRangeList, A);
	}
	
	/**
	 * Runs one branch report of a group summary: copies the parent's dates and options, then opens
	 * it on that branch's own connection without looking up group connections again.
	 */
	private void init(XDate date1, XDate date2, boolean observ,
		boolean zeroBalance, boolean imputation, boolean docNumber,
		boolean squaring, boolean anyRangeList, XArray A
	) throws SQLException {
		this.fromDate = date1;
		this.toDate = date2;
		this.withObservations = observ;
		this.includeZeroBalances = zeroBalance;
		this.withImputation = imputation;
		this.withDocNumber = docNumber;
		this.withSquaring = squaring;
		open(anyRangeList, A);
		}
	
	/**
	 * Order matters: the movement level must be loaded before prepareAccounts binds it, and the
	 * temp table must exist before prepareReport prepares a query on it.
	 */
	private void open(
		boolean anyRangeList, XArray A
	) throws SQLException {
		// Closes any earlier run first, so a second processArray leaves no statements or result
		// sets from the previous one open.
		close();
		loadMovementLevel();
		computePreviousDay();
		prepareAccounts(anyRangeList, A.iterator());
		prepareBalances();
		prepareEntries();
		createTempTable();
		prepareReport();
	}
	
	/* Si 'summaryMode' es cierto, se crea una ejecución de este informe por
	 * cada conexión en 'connections' y se lee el primer registro de cada una.
	 */
	private void openBranches(
		boolean anyRangeList, XArray A
	) throws SQLException {
		// The parent needs previousDay too, because nextSummaryRow asks each branch for the prior
		// balance of an account that branch did not return.
		computePreviousDay();
		if (connections == null) {
			connections = new CompanyGroupConnections();
			connections.attach(this);
		}
		TreeMap con = connections.getConnections();
		branchReports = new TreeMap();
		branchBalances = new TreeMap();
		branchRows = new TreeMap();
		
		for (Map.Entry entry : (Set<Map.Entry>)con.entrySet()) {
			LedgerReport report = new LedgerReport();
			report.attach((Connection)entry.getValue());
			branchReports.put(entry.getKey(), report);
			AccountBalanceQuery query = new AccountBalanceQuery();
			query.attach((Connection)entry.getValue());
			branchBalances.put(entry.getKey(), query);
			report.init(this.fromDate, this.toDate, this.withObservations,
				this.includeZeroBalances, this.withImputation,
				this.withDocNumber, this.withSquaring, anyRangeList, A);
			// Each branch row is read ahead here; nextSummaryRow always picks the smallest pending
			// row and then replaces it with that branch's next one.
			branchRows.put(entry.getKey(), report.nextRow());
		}
	}
	
	private void computePreviousDay() {
		previousDay = null;
		if (fromDate != null) {
			GregorianCalendar g = new GregorianCalendar();
			g.setTime(fromDate);
			g.add(g.DAY_OF_MONTH,-1);
			previousDay = new XDate(g);
		}
	}
	
	private void loadMovementLevel() throws SQLException {
		// Read once per instance and kept, so later reopens reuse the cached level.
		if (movementLevel == null) {
			try (Statement statement = createStatement()) {
				ResultSet result = statement.executeQuery(
					"SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
				// Assumes PARCONT has a row with CODIGO=1; the call to next() is not checked.
				result.next();
				movementLevel = (Integer)result.getObject(1);
			}
		}
	}
	
	/* Si 'anyRangeList' es cierto, 'i' da los códigos de las cuentas a leer;
	 * si no, da el código inferior y el superior (o nulos) del rango de
	 * cuentas del nivel de movimiento.
	 */
	private void prepareAccounts(boolean anyRangeList, Iterator i)
	  throws SQLException {
		if (anyRangeList) {
			accountsStatement = null;
			accountsResult = null;
			accountIterator = i;
			accountNameStatement = prepare(
				"SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");
			}
		else {
			accountIterator = null;
			// Exactly two values are expected, low then high, either of which may be null to leave
			// that end of the range open.
			String low = (String)i.next(), high = (String)i.next();
			assert(!i.hasNext());
			StringBuilder b = new StringBuilder();
			b.append("SELECT CODIGO,NOMBRE FROM CUENTAS");
			b.append(" ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
			if (low != null) b.append(",CODIGO>?");
			if (high != null) b.append(",CODIGO<?");
			accountsStatement = prepare(b.toString());
			int j = 1;
			// Parameters are numbered in the order the INDEX conditions were appended, so the
			// level always comes first and a missing bound shifts the others down.
			accountsStatement.setObject(j++,movementLevel);
			if (low != null) accountsStatement.setObject(j++,low);
			if (high != null) accountsStatement.setObject(j++,high);
			accountsResult = accountsStatement.executeQuery();
		}
	}
	
	private void prepareBalances() throws SQLException {
		// With no upper date, the cut-off for the zero-balance test becomes the date of fiscal
		// period 13.
		effectiveToDate = toDate;
		
		if (toDate == null) {
			if (fiscalPeriods == null) {
				fiscalPeriods = new PeriodCalendar();
				fiscalPeriods.attach(this);
			}
			effectiveToDate = fiscalPeriods.getPeriodDate(13);
		}
		if (balances == null) {
			balances = new AccountBalanceQuery();
			balances.attach(this);
		}
	}
	
	private void prepareEntries() throws SQLException {
		StringBuilder b = new StringBuilder();
		b.append("SELECT ASIENTO,LINEA");
		if (withSquaring) b.append(",ESDEBE,VALOR");
		b.append(" FROM APUNTES");
		b.append(" ORDER BY CUENTA,FECHA,ASIENTO,LINEA");
		b.append(" INDEX CUENTA=?");
		if (fromDate != null) b.append(",FECHA>?");
		if (toDate != null) b.append(",FECHA<?");
		entriesStatement = prepare(b.toString());
		// Starts at 2 because parameter 1, the account code, is set for each account in nextRow.
		int j = 2;
		if (fromDate != null) entriesStatement.setObject(j++,fromDate);
		if (toDate != null) entriesStatement.setObject(j++,toDate);
	}
	
	private void createTempTable() throws SQLException {
		try (Statement statement = createStatement()) {
			StringBuilder b = new StringBuilder();
			b.append("CREATE TABLE #TEMPORAL (");
			b.append("CODIGO  INTEGER NOT NULL,");
			b.append("ASIENTO INTEGER NOT NULL,");
			b.append("LINEA   INTEGER NOT NULL,");
			
			if (withSquaring) {
				b.append("ESDEBE   BIT NOT NULL,");
				b.append("VALOR    DECIMAL(2) NOT NULL,");
				b.append("CUADRADO BIT NOT NULL,");
				}
			// CODIGO is the insert index and gives the report its order; the two unique keys on
			// CUADRADO serve the fetch and match lookups of unsquared rows.
			b.append("PRIMARY KEY (CODIGO)");
			if (withSquaring) {
				b.append(",UNIQUE (CUADRADO,CODIGO)");
				b.append(",UNIQUE (CUADRADO,ESDEBE,VALOR,CODIGO)");
				}
			b.append(')');
			statement.executeUpdate(b.toString());
		}
		if (withSquaring) {
			tempFetchStatement = prepare("SELECT CODIGO,ESDEBE,VALOR"
				+ " FROM #TEMPORAL ORDER BY CUADRADO,CODIGO"
				+ " INDEX CUADRADO=FALSE");
			// Fetch size 1 keeps the cursor close to the table while rows are being marked during
			// the scan.
			tempFetchStatement.setFetchSize(1);
			tempMarkStatement = prepare("UPDATE #TEMPORAL"
				+ " SET CUADRADO=TRUE WHERE CODIGO=?");
			tempMatchStatement = prepare("SELECT CODIGO"
				+ " FROM #TEMPORAL ORDER BY CUADRADO,ESDEBE,VALOR,CODIGO"
				+ " INDEX CUADRADO=FALSE,ESDEBE=?,VALOR=?");
			tempMatchStatement.setFetchSize(1);
			// The column order here must match the setObject order in loadEntries: ASIENTO, LINEA,
			// then ESDEBE, VALOR and CUADRADO when squaring.
			tempInsertStatement = prepareInsert("#TEMPORAL",
				"ASIENTO","LINEA","ESDEBE","VALOR","CUADRADO","INDEX","CODIGO");
		}
		else {
			tempInsertStatement = prepareInsert("#TEMPORAL",
				"ASIENTO","LINEA","INDEX","CODIGO");
		}
		tempClearStatement = prepare("DELETE FROM #TEMPORAL");
	}
	
	private void prepareReport() {
		StringBuilder b = new StringBuilder();
		b.append("SELECT ASIENTO,LINEA,L.FECHA,L.CUENTA,CO.NOMBRE,");
		b.append("L.DOCUM,L.CONTRAP,CU.NOMBRE,L.ESDEBE,L.VALOR,L.REPASO");
		if (withSquaring) b.append(",CUADRADO");
		if (withImputation) b.append(",L.IMPUTACION");
		if (withObservations) b.append(",L.OBSERV");
		if (withDocNumber) b.append(",A.DOCNUMERO");
		b.append(" FROM #TEMPORAL,APUNTES L,CONCONT CO,CUENTAS CU");
		if (withDocNumber) b.append(",ASIENTOS A");
		b.append(" WHERE ASIENTO=L.ASIENTO AND LINEA=L.LINEA");
		b.append(" AND L.CONCEP=CO.CODIGO AND L.CONTRAP=CU.CODIGO");
		if (withDocNumber) b.append(" AND ASIENTO=A.CODIGO");
		b.append(" ORDER BY CODIGO");
		reportStatement = prepare(b.toString());
	}
	
	/**
	 * Returns null when the account list or the query runs out; having neither source is an error.
	 */
	private String nextAccountCode() throws SQLException {
		if (accountIterator != null)
			return accountIterator.hasNext()?
				(String)accountIterator.next() : null;
		if (accountsResult != null)
			return accountsResult.next()? accountsResult.getString(1) : null;
		throw new SQLException();
	}
	
	/**
	 * With an account list the name is looked up by code and a missing account throws; with a
	 * range query it comes from the current row.
	 */
	private String accountName(String code) throws SQLException {
		if (accountIterator != null) {
			accountNameStatement.setObject(1,code);
			ResultSet s = accountNameStatement.executeQuery();
			if (!s.next()) throw new SQLException();
			return s.getString(1);
			}
		if (accountsResult != null) return accountsResult.getString(2);
		throw new SQLException();
	}
	
	/* Por cada cuenta se devuelve primero un registro sin fecha con su saldo
	 * anterior (DEBE y HABER hasta el día anterior a 'fromDate') y después un
	 * registro por cada apunte de la cuenta en el rango de fechas. Se omiten
	 * las cuentas sin apuntes en el rango y, si no se piden saldos nulos, las
	 * de saldo cero.
	 */
	private SQLRow nextRow() throws SQLException {
		// Clears every column so that values from the previous record cannot leak into this one.
		rowBuffer.setNulls();
		
		while (lineResult == null) {
			String code = nextAccountCode();
			if (code == null) return null;
			// The zero-balance test uses the balance up to effectiveToDate, not the balance inside
			// the range.
			if (!includeZeroBalances) {
				balances.computeBalance(code,effectiveToDate);
				SQLRow row = balances.fetchRow();
				BigDecimal balance = row.getBigDecimal("SALDO");
				// An account whose balance reaches zero at the cut-off is skipped entirely.
				if (balance.signum() == 0) continue;
			}
			entriesStatement.setObject(1,code);
			ResultSet entriesResult = entriesStatement.executeQuery();
			BigDecimal balanceDebit = DecimalConstants.ZERO;
			BigDecimal balanceCredit = DecimalConstants.ZERO;
			BigDecimal initialBalance = DecimalConstants.ZERO;
			
			if (previousDay != null) {
				balances.computeBalance(code,previousDay);
				SQLRow row = balances.fetchRow();
				balanceDebit = row.getBigDecimal("DEBE");
				balanceCredit = row.getBigDecimal("HABER");
				// Opening balance is debit minus credit, for example 500 - 200 = 300, and it
				// starts the running balance used for squaring.
				initialBalance = balanceDebit.subtract(balanceCredit);
			}
			// Accounts with no entries in the range are skipped, including their balance record.
			if (!loadEntries(entriesResult,initialBalance)) continue;
			rowBuffer.set("CUENTA",code);
			rowBuffer.set("NOMBRE",accountName(code));
			rowBuffer.set("DEBE",balanceDebit);
			rowBuffer.set("HABER",balanceCredit);
			return rowBuffer;
		}
		rowBuffer.set("CUENTA",lineResult,"L.CUENTA");
		rowBuffer.set("FECHA",lineResult,"L.FECHA");
		rowBuffer.set("ASIENTO",lineResult);
		if (withDocNumber) rowBuffer.set("DOCNUMERO",lineResult,"A.DOCNUMERO");
		rowBuffer.set("LINEA",lineResult);
		rowBuffer.set("CONCEP",lineResult,"CO.NOMBRE");
		rowBuffer.set("DOCUM",lineResult,"L.DOCUM");
		rowBuffer.set("CONTRAP",lineResult,"L.CONTRAP");
		rowBuffer.set("NOMBRE",lineResult,"CU.NOMBRE");
		rowBuffer.set("REPASO",(lineResult.getBoolean("L.REPASO")? "X" : ""));
		boolean isDebit = lineResult.getBoolean("L.ESDEBE");
		BigDecimal value = lineResult.getBigDecimal("L.VALOR");
		
		if (isDebit)
			rowBuffer.set("DEBE",value);
		else
			rowBuffer.set("HABER",value);
		if (withSquaring) rowBuffer.set("CUADRADO",lineResult);
		if (withImputation)
			rowBuffer.set("IMPUTACION",lineResult,"L.IMPUTACION");
		if (withObservations)
			rowBuffer.set("OBSERV",lineResult,"L.OBSERV");
		// Setting lineResult to null after the last line makes the next call move on to the next
		// account.
		if (!lineResult.next()) lineResult = null;
		return rowBuffer;
	}
	
	/* Copia a la tabla temporal los apuntes de la cuenta y, si se piden
	 * cuadrados, marca los que se cancelan entre sí. Devuelve falso si la
	 * cuenta no tiene apuntes en el rango de fechas.
	 */
	private boolean loadEntries(ResultSet entriesResult, BigDecimal initialBalance)
	  throws SQLException {
		if (!entriesResult.next()) return false;
		// The temp table is emptied for each account, since it only ever holds one account's
		// entries.
		tempClearStatement.executeUpdate();
		int j;
		BigDecimal balance = initialBalance;
		
		do {
			j = 1;
			tempInsertStatement.setObject(j++,entriesResult.getObject("ASIENTO"));
			tempInsertStatement.setObject(j++,entriesResult.getObject("LINEA"));
			
			if (withSquaring) {
				Boolean isDebit = (Boolean)entriesResult.getObject("ESDEBE");
				BigDecimal value = entriesResult.getBigDecimal("VALOR");
				// Running balance: starting at 300, a credit of 100 followed by a credit of 200
				// brings it to zero, and that row is stored as squared.
				balance = isDebit? balance.add(value) : balance.subtract(value);
				boolean squared = balance.signum() == 0;
				
				/* 'initialBalance' queda nulo en cuanto el saldo acumulado
				 * llega a cero.
				 */
				if (squared) {
					// When the balance reaches zero, every earlier unsquared row is marked before
					// the current one is inserted as already squared.
					markSquaredLines();
					// Null means the opening balance has been used up, so the later steps do not
					// try to square it again.
					initialBalance = null;
					}
				tempInsertStatement.setObject(j++,isDebit);
				tempInsertStatement.setObject(j++,value);
				tempInsertStatement.setObject(j++,squared);
			}
			tempInsertStatement.executeUpdate();
		} while (entriesResult.next());
		
		if (withSquaring) {
			// The opening balance is tried first, then equal opposite pairs, and any remainder is
			// tried last against the rows still unsquared.
			if (initialBalance != null && trySquare(initialBalance)) initialBalance = null;
			squareOpposite();
			if (initialBalance != null) squareRemainder(initialBalance);
		}
		lineResult = reportStatement.executeQuery();
		// At least one row was inserted, so the join is expected to return a row.
		if (!lineResult.next()) throw new AssertionError();
		return true;
	}
	
	private void markSquaredLines() throws SQLException {
		ResultSet s = tempFetchStatement.executeQuery();
		while (s.next()) markRow(s);
	}
	
	/* Marca como cuadradas las parejas de apuntes sin cuadrar de igual valor
	 * y signo contrario.
	 */
	private void squareOpposite() throws SQLException {
		ResultSet rs0 = tempFetchStatement.executeQuery();
		while (rs0.next()) {
			// Looks for an unsquared row on the opposite side with the same value; the next fetch
			// skips rows that were already marked.
			tempMatchStatement.setObject(1,!rs0.getBoolean("ESDEBE"));
			tempMatchStatement.setObject(2,rs0.getObject("VALOR"));
			ResultSet rs1 = tempMatchStatement.executeQuery();
			if (rs1.next()) {
				markRow(rs0);
				markRow(rs1);
			}
		}
	}
	
	/* Intenta cuadrar el saldo 'balance' con apuntes sin cuadrar: primero
	 * suma los del lado contrario hasta que el saldo cambia de signo y luego
	 * los del mismo lado hasta dejarlo en cero. Si el saldo es cero, parte
	 * del primer apunte sin cuadrar. Devuelve cierto si se ha cuadrado.
	 */
	private boolean trySquare(BigDecimal balance) throws SQLException {
		ResultSet s = tempFetchStatement.executeQuery();
		IntList L = new IntList();
		int sign = balance.signum();
		boolean isDebit;
		
		if (sign > 0)
			isDebit = true;
		else if (sign < 0)
			isDebit = false;
		else {
			assert(sign == 0);
			
			if (!s.next()) return true;
			isDebit = s.getBoolean("ESDEBE");
			BigDecimal value = s.getBigDecimal("VALOR");
			balance = isDebit? value : value.negate();
			sign = balance.signum();
			L.add(s.getInt("CODIGO"));
		}
		while (s.next()) {
			boolean rowDebit = s.getBoolean("ESDEBE");
			// First pass: collects only rows on the opposite side until the balance changes sign.
			if (rowDebit == isDebit) continue;
			BigDecimal value = s.getBigDecimal("VALOR");
			balance = rowDebit? balance.add(value) : balance.subtract(value);
			L.add(s.getInt("CODIGO"));
			if (balance.signum() != sign) break;
		}
		// Second pass: adds same-side rows only; any step that overshoots back to the original
		// sign gives up without marking.
		while (balance.signum() != 0 && s.next()) {
			assert(balance.signum() != sign);
			boolean sameSide = s.getBoolean("ESDEBE") == isDebit;
			if (!sameSide) continue;
			BigDecimal value = s.getBigDecimal("VALOR");
			balance = isDebit? balance.add(value) : balance.subtract(value);
			if (balance.signum() == sign) return false;
			L.add(s.getInt("CODIGO"));
		}
		if (balance.signum() == 0) markAll(L);
		return balance.signum() == 0;
	}
	
	/* Marca los primeros apuntes sin cuadrar que llevan el saldo 'balance' a
	 * cero, si los hay.
	 */
	private void squareRemainder(BigDecimal balance) throws SQLException {
		ResultSet s = tempFetchStatement.executeQuery();
		IntList L = new IntList();
		
		while (s.next()) {
			L.add(s.getInt("CODIGO"));
			boolean isDebit = s.getBoolean("ESDEBE");
			BigDecimal value = s.getBigDecimal("VALOR");
			balance = isDebit? balance.add(value) : balance.subtract(value);
			if (balance.signum() == 0) {
				markAll(L);
				break;
			}
		}
	}
	
	private void markRow(ResultSet rs) throws SQLException {
		markId((Integer)rs.getObject("CODIGO"));
	}
	
	private void markAll(IntList L) throws SQLException {
		Iterator i = L.iterator();
		while (i.hasNext()) markId((Integer)i.next());
	}
	
	private void markId(Integer code) throws SQLException {
		tempMarkStatement.setObject(1,code);
		// A code that matches no row in the temp table is treated as an error.
		if (tempMarkStatement.executeUpdate() == 0) throw new SQLException();
	}
	
	/**
	 * Null rows count as exhausted branches: a null never goes first, and any row goes before a
	 * null.
	 */
	private boolean isBefore(SQLRow row1, SQLRow row2) {
		if (row1 == null) return false;
		if (row2 == null) return true;
		int accountOrder = row1.getString("CUENTA").compareTo(row2.getString("CUENTA"));
		if (accountOrder != 0)
			return accountOrder < 0;
		
		if (row1.isNull("FECHA")) {
			/* Un registro de saldo sólo va antes si su cuenta es menor.
			 */
			return false;
		}
		// By this point row1 has a date, so a balance row of the same account goes first.
		if (row2.isNull("FECHA")) {
			return false;
		}
		assert(!row1.isNull("FECHA") && !row2.isNull("FECHA"));
		return row1.getDate("FECHA").compareTo(row2.getDate("FECHA")) < 0;
	}
	
	/* Mezcla en orden de cuenta y fecha los registros de los informes de
	 * todas las empresas. Los apuntes llevan el código de la empresa en
	 * EMPRESA; los saldos anteriores de una misma cuenta se suman en un solo
	 * registro.
	 */
	private SQLRow nextSummaryRow() throws SQLException {
		Map.Entry firstEntry = null;
		SQLRow firstRow = null;
		
		for (Map.Entry entry : (Set<Map.Entry>)branchRows.entrySet()) {
			SQLRow row = (SQLRow)entry.getValue();
			// Ties keep the earliest branch in key order, because only a row that is strictly
			// before replaces the current choice.
			if (isBefore(row,firstRow)) {
				firstEntry = entry;
				// The row is copied because the branch reuses its rowBuffer when nextRow is
				// called.
				firstRow = new SQLRow(row);
			}
		}
		if (firstRow == null) return null;
		if (!firstRow.isNull("FECHA")) {
			firstEntry.setValue(((LedgerReport)branchReports.get(firstEntry.getKey())).nextRow());
			firstRow.set("EMPRESA",firstEntry.getKey());
			return firstRow;
		}
		String account = firstRow.getString("CUENTA");
		BigDecimal sumDebit = DecimalConstants.ZERO;
		BigDecimal sumCredit = DecimalConstants.ZERO;
		
		for (Map.Entry entry : (Set<Map.Entry>)branchRows.entrySet()) {
			Integer key = (Integer)entry.getKey();
			SQLRow row = (SQLRow)entry.getValue();
			
			if (row != null && account.equals(row.getString("CUENTA"))) {
				assert(row.isNull("FECHA"));
				sumDebit = sumDebit.add(row.getBigDecimal("DEBE"));
				sumCredit = sumCredit.add(row.getBigDecimal("HABER"));
				entry.setValue(((LedgerReport)branchReports.get(key)).nextRow());
			}
			else {
				// A branch without this account adds its prior balance only when there is a start
				// date.
				if (previousDay == null) continue;
				SQLRow row2 = balanceOf(key,account);
				sumDebit = sumDebit.add(row2.getBigDecimal("DEBE"));
				sumCredit = sumCredit.add(row2.getBigDecimal("HABER"));
			}
		}
		firstRow.set("DEBE",sumDebit);
		firstRow.set("HABER",sumCredit);
		return firstRow;
	}
	
	private SQLRow balanceOf(Integer empresa, String account)
	  throws SQLException {
		AccountBalanceQuery query = (AccountBalanceQuery)branchBalances.get(empresa);
		query.computeBalance(account,previousDay);
		return query.fetchRow();
	}
	
	/* Devuelve el siguiente registro del informe, o nulo si no hay más.
	 */
	@Override
	public SQLRow fetchRow() throws SQLException {
		return summaryMode? nextSummaryRow() : nextRow();
	}
	
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	
	static {
		ROW_TYPE.add("EMPRESA",Types.INTEGER);
		ROW_TYPE.add("FECHA",Types.DATE);
		ROW_TYPE.add("ASIENTO",Types.INTEGER);
		ROW_TYPE.add("DOCNUMERO",Types.INTEGER);
		ROW_TYPE.add("LINEA",Types.INTEGER);
		ROW_TYPE.add("CONCEP",Types.CHAR);
		ROW_TYPE.add("DOCUM",Types.CHAR);
		ROW_TYPE.add("CUENTA",Types.CHAR);
		ROW_TYPE.add("NOMBRE",Types.CHAR);
		ROW_TYPE.add("DEBE",Types.DECIMAL);
		ROW_TYPE.add("HABER",Types.DECIMAL);
		ROW_TYPE.add("CUADRADO",Types.BIT);
		ROW_TYPE.add("REPASO",Types.CHAR);
		ROW_TYPE.add("CONTRAP",Types.CHAR);
		ROW_TYPE.add("IMPUTACION",Types.CHAR);
		ROW_TYPE.add("OBSERV",Types.CHAR);
		}
	{ rowBuffer = newRowOf(ROW_TYPE); }
	
	@Override
	public void close() throws SQLException {
		closeQuietly(accountsStatement);
		accountsStatement = null;
		accountsResult = null;
		closeQuietly(entriesStatement);
		entriesStatement = null;
		closeQuietly(accountNameStatement);
		accountNameStatement = null;
		closeQuietly(tempInsertStatement);
		tempInsertStatement = null;
		closeQuietly(reportStatement);
		reportStatement = null;
		lineResult = null;
		closeQuietly(tempClearStatement);
		tempClearStatement = null;
		closeQuietly(tempFetchStatement);
		tempFetchStatement = null;
		closeQuietly(tempMarkStatement);
		tempMarkStatement = null;
		closeQuietly(tempMatchStatement);
		tempMatchStatement = null;
		closeQuietly(fiscalPeriods);
		closeQuietly(balances);
		if (branchRows != null) {
			for (Iterator i = branchReports.values().iterator(); i.hasNext();)
				((LedgerReport)i.next()).close();
			for (Iterator i = branchBalances.values().iterator(); i.hasNext();)
				((AccountBalanceQuery)i.next()).close();
			branchReports.clear();
			branchReports = null;
			branchBalances.clear();
			branchBalances = null;
			branchRows.clear();
			branchRows = null;
		}
		closeQuietly(connections);
	}
}
