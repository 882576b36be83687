/*
 * Builds a balance sheet report as a stream of typed rows (TIPO, NOMBRE, CANTIDAD, VALOR), one row
 * per fetchRow call and null at the end. processArray reads the period and report settings from
 * PARCONT and PARINVEN and prepares five queries. fetchRow walks them as nested cursors: balance
 * lines, then the balance accounts of each epigraph, then the level-4 accounts under each, then
 * the level accounts under those, then their inventory lines. Fields that hold the current codes
 * and running totals let each call resume the nesting where the last one returned.
 */
package app.accounting;

import apl.AccountingBalanceCalculator;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Informe de balance de situación
 */
public class BalanceSheetReport extends RowTypedSession {
	/**
	 * Created on the first processArray and reused by later runs; its date range is set again on
	 * every run.
	 */
	private AccountingBalanceCalculator calculator;
	private SQLQuery balanceLines;
	private SQLQuery accountBalances;
	private SQLQuery accounts;
	private SQLQuery levelAccounts;
	private SQLQuery inventoryLines;
	private int level;
	private XDate startDate, endDate;
	/**
	 * Scratch buffer for the upper bound of a code range, built by padding a code with '9'.
	 */
	private StringBuilder codeBuffer = new StringBuilder();
	/**
	 * Codes whose detail rows are being produced; when a cursor's current code equals one of
	 * these, that account's detail is finished and its closing row is due.
	 */
	private String currentLeafCode = "", currentAccountCode = "", currentBalanceAccount = "";
	/**
	 * currentAmount sums the inventory values of the current level account, and subtotal sums the
	 * M rows emitted since the last C subtotal.
	 */
	private BigDecimal currentAmount = DecimalConstants.ZERO, subtotal = DecimalConstants.ZERO;
	/**
	 * sectionOpen records that at least one M row was emitted since the last subtotal, so an
	 * account with no reported children gets no subtotal row.
	 */
	private boolean hasAmount = false, sectionOpen = false;
	private Integer balanceCode;
	private String group, epigraph;
	private String lastGroup = "";
	/**
	 * The same row object is filled and returned on every fetchRow call.
	 */
	private final SQLRow row = newRowOf(rowType);
	private static final SQLRowType rowType = new SQLRowType();

	static { // Columnas de la fila devuelta
		rowType.add("TIPO", Types.CHAR);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("CANTIDAD", Types.DECIMAL);
		rowType.add("VALOR", Types.DECIMAL); }

	///////////////////////////////////////////////////////////////////////////////////////

	@Override // RowTypedSession
	public void processArray(XArray array) throws SQLException {
		if (array != null && !array.isEmpty()) throw new SQLException(); // Ningún parámetro
		// Closing and resetting the cursor state first lets processArray be called again on the
		// same session.
		close();
		currentLeafCode = ""; currentAccountCode = ""; currentBalanceAccount = ""; lastGroup = "";
		currentAmount = DecimalConstants.ZERO; subtotal = DecimalConstants.ZERO;
		hasAmount = false; sectionOpen = false;
		try (Statement s = createStatement()) {
			ResultSet r = s.executeQuery("SELECT NIVMOV,FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1");
			r.next();
			level = r.getInt(1);
			startDate = (XDate) r.getDate(2);
			endDate = (XDate) r.getDate(3); }
		try (Statement s = createStatement()) {
			ResultSet r = s.executeQuery("SELECT BALANCE,GRUPO,EPIGRAFE FROM PARINVEN WHERE CODIGO=1");
			r.next();
			balanceCode = (Integer) r.getObject(1);
			group = r.getString(2);
			epigraph = r.getString(3); }
		// The calculator is attached only once, on creation.
		if (calculator == null) (calculator = new AccountingBalanceCalculator()).attach(this);
		calculator.setDateRange(startDate, endDate);
		// Parameter 1 stays fixed for the run, while parameters 2 and 3 are set for each epigraph
		// in fetchRow.
		accountBalances = createQuery("SELECT CUENTA,SDEUPOS,SACRPOS FROM BALEPICU ORDER BY BALANCE,GRUPO,EPIGRAFE " +
			"INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
		accountBalances.set(1, balanceCode);
		accounts = createQuery("SELECT CODIGO,NOMBRE FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=4,CODIGO>?,CODIGO<?");
		levelAccounts = createQuery("SELECT CODIGO,NOMBRE FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=" + level +
			",CODIGO>?,CODIGO<?");
		inventoryLines = createQuery("SELECT NOMBRE,CANTIDAD,PRECIO FROM INVENLIN ORDER BY CUENTA,LINEA INDEX CUENTA=?");
		balanceLines = createQuery("SELECT GRUPO,EPIGRAFE,NOMBRE,TIPO,SOLOPOS,SOLOACT,INVISIBLE FROM BALANEPI ORDER BY BALANCE," +
			"GRUPO,LINEA INDEX BALANCE=?");
		balanceLines.set(1, balanceCode);
		balanceLines.run(); }

	@Override // RowTypedSession
	public SQLRow fetchRow() throws SQLException {
		while (balanceLines.hasNext()) {
			String groupCode = balanceLines.getString("GRUPO");
			// A group heading is returned without advancing balanceLines, so the next call
			// re-reads the same line and now finds lastGroup equal.
			if (!lastGroup.equals(groupCode)) {
				lastGroup = groupCode;
				if (groupCode.equals("1")) row.set("NOMBRE", "ACTIVO"); else
				if (groupCode.equals("2")) row.set("NOMBRE", "PASIVO"); else throw new SQLException("Grupo erróneo");
				row.set("TIPO", "G");
				row.setNull("CANTIDAD");
				row.setNull("VALOR");
				return row; }
			if (balanceLines.getBoolean("INVISIBLE")) {
				balanceLines.next();
				continue; }
			// The epigraph set up in PARINVEN (the profit and loss one) gets a single computed
			// total; any other visible epigraph is expanded by account with its inventory detail.
			if (group.equals(balanceLines.get("GRUPO")) && epigraph.equals(balanceLines.get("EPIGRAFE"))) {
				// Only the first element of the calculator's result is reported.
				BigDecimal b = calculateBalance(balanceCode, group, epigraph, balanceLines.getString("TIPO"),
					(Boolean) balanceLines.get("SOLOPOS"), (Boolean) balanceLines.get("SOLOACT"));
				row.set("TIPO", "C"); // Cuenta
				row.set("NOMBRE", balanceLines);
				row.set("VALOR", b);
				row.setNull("CANTIDAD");
				balanceLines.next(); // Línea informada
				return row; }
			// Balance accounts are loaded only once the previous epigraph's list is exhausted.
			if (!accountBalances.hasNext()) { // Sin cuentas pendientes: cargar las del epígrafe
				accountBalances.set(2, balanceLines.get("GRUPO"));
				accountBalances.set(3, balanceLines.get("EPIGRAFE"));
				accountBalances.run(); }
			while (accountBalances.hasNext()) {
				while (accounts.hasNext()) {
					while (levelAccounts.hasNext()) {
						// Each inventory line is returned by its own call, and its value is
						// accumulated rounded to two decimals; for example, 3 × 1.255 adds 3.77.
						if (inventoryLines.hasNext()) {
							BigDecimal cantidad = inventoryLines.getBigDecimal("CANTIDAD");
							BigDecimal precio = inventoryLines.getBigDecimal("PRECIO");
							row.set("TIPO", "L"); // Línea de inventario
							row.set("NOMBRE", inventoryLines);
							row.set("CANTIDAD", cantidad);
							row.set("VALOR", precio);
							currentAmount = currentAmount.add(cantidad.multiply(precio)
								.setScale(2, RoundingMode.HALF_UP));
							hasAmount = true;
							inventoryLines.next(); // Línea informada
							return row; }
						// Once its inventory lines are exhausted, the level account whose lines
						// were just read is closed with an M row.
						if (currentLeafCode.equals(levelAccounts.getString("CODIGO"))) { // Saldo de cuenta mayor
							if (!hasAmount) { // Cuenta mayor sin líneas de inventario
								// An account with no inventory lines takes its balance from the
								// calculator, and a zero balance suppresses its row.
								currentAmount = calculateAccountBalance(currentLeafCode, (Boolean)
									accountBalances.get("SDEUPOS"), (Boolean) accountBalances.get("SACRPOS"));
								hasAmount = (currentAmount.signum() != 0); }
							if (hasAmount) {
								row.set("TIPO", "M"); // Cuenta mayor
								row.set("NOMBRE", levelAccounts);
								row.set("VALOR", currentAmount);
								row.setNull("CANTIDAD");
								sectionOpen = true;
								subtotal = subtotal.add(currentAmount);
								hasAmount = false;
								currentAmount = DecimalConstants.ZERO;
								levelAccounts.next(); // Línea informada
								return row; } // --> INFORMADA (cuenta mayor CON saldo)
							else levelAccounts.next(); } // Cuenta mayor SIN saldo
						// Starts the next level account by loading its inventory lines.
						if (levelAccounts.hasNext()) {
							currentLeafCode = levelAccounts.getString("CODIGO");
							inventoryLines.set(1, currentLeafCode);
							inventoryLines.run(); } } // Nueva línea de cuenta mayor
					// Once an account's level accounts are exhausted, it yields a C subtotal, but
					// only if it had an M row.
					if (currentAccountCode.equals(accounts.getString("CODIGO"))) { // Subtotal
						if (sectionOpen) {
							row.set("TIPO", "C"); // Cuenta
							row.set("NOMBRE", accounts);
							row.set("VALOR", subtotal);
							row.setNull("CANTIDAD");
							sectionOpen = false;
							subtotal = DecimalConstants.ZERO;
							accounts.next(); // Línea informada
							return row; } // --> INFORMADA (subtotal tras cuenta mayor CON saldo)
						else accounts.next(); } // Si no hay cuenta mayor CON saldo no hay subtotal
					// The range bounds are exclusive; with level 6, account "5700" gives the
					// bounds "5700" and "570099".
					if (accounts.hasNext()) {
						currentAccountCode = accounts.getString("CODIGO");
						codeBuffer.setLength(0);
						codeBuffer.append(currentAccountCode);
						while (codeBuffer.length() < level) codeBuffer.append('9');
						levelAccounts.set(1, currentAccountCode);
						levelAccounts.set(2, codeBuffer.toString());
						levelAccounts.run(); } }
				// On the first pass currentBalanceAccount is empty, so nothing is skipped;
				// afterwards this moves past the balance account whose accounts were just read.
				if (currentBalanceAccount.equals(accountBalances.getString("CUENTA"))) accountBalances.next();
				if (accountBalances.hasNext()) {
					currentBalanceAccount = accountBalances.getString("CUENTA");
					codeBuffer.setLength(0);
					codeBuffer.append(currentBalanceAccount);
					while (codeBuffer.length() < 4) codeBuffer.append('9');
					accounts.set(1, currentBalanceAccount);
					accounts.set(2, codeBuffer.toString());
					accounts.run(); } }
			// Reached once all rows of this epigraph are produced, or at once for an epigraph with
			// no balance accounts.
			balanceLines.next(); }
		return null; }

	private BigDecimal calculateBalance(Integer balance, String group, String epigraph, String type, Boolean soloPos,
		Boolean soloAct) throws SQLException {
		return calculator.calculateEpigrafe(balance, group, epigraph, type, soloPos.booleanValue(),
			soloAct.booleanValue())[0]; }

	/**
	 * Only the first element of the returned balances is used.
	 */
	private BigDecimal calculateAccountBalance(String account, Boolean sdeUpos, Boolean sacrPos) throws SQLException {
		return calculator.getAccountBalances(account, sdeUpos, sacrPos)[0]; }

	@Override // RowTypedSession
	public void close() throws SQLException {
		closeQuietly(balanceLines); balanceLines = null;
		closeQuietly(accountBalances); accountBalances = null;
		closeQuietly(accounts); accounts = null;
		closeQuietly(levelAccounts); levelAccounts = null;
		closeQuietly(inventoryLines); inventoryLines = null;
		closeQuietly(calculator); } }
