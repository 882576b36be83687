/*
 * Builds a bank remittance of pending collections, or sums the pending amount for a filter, and
 * works as a row source: processArray fixes the mode and parameters, then each fetchRow call moves
 * the work forward. In remittance mode the first fetchRow reads configuration, may open a journal
 * entry and inserts the REMESAS row. Later calls take each selected collection, mark it remitted,
 * link it to the remittance, post its journal lines and add it to the running total. When no
 * collections remain, the total, the closing journal lines and the bank balance are written and
 * close resets the shared statements and state.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class RemittanceJob extends RowTypedSession {
	private PreparedStatement cobrosQuery;
	private PreparedStatement updateCobrosStmt;
	private PreparedStatement configQuery;
	private PreparedStatement accountQuery;
	private PreparedStatement insertRemesaStmt;
	private PreparedStatement updateTotalStmt;
	private PreparedStatement insertCobroRemStmt;
	private PreparedStatement updateBankStmt;

	private JournalEntryEditor headerWriter;
	private JournalLineEditor lineWriter;
	private AccountCodeResolver accountResolver;

	/**
	 * Walks the collection codes when selection is an XArray; created by the first nextCobro call
	 * and cleared by close.
	 */
	private Iterator cobroIterator;
	/**
	 * Result of the single filter query used when selection is a String; stepped one row per
	 * nextCobro call.
	 */
	private ResultSet cobroResultSet;
	private XDate remittanceDate;
	private XDate valueDate;
	private String remittanceType;
	private Integer bankCode;
	/**
	 * Either an XArray of collection codes or a String appended after AND to the WHERE clause of
	 * the collection query.
	 */
	private Object selection;
	private boolean accounting;
	private String importAccount;
	private String discountAccount;
	private String unpaidAccount;
	private String bankAccount;
	private Integer effectConcept;
	private Integer totalConcept;
	/**
	 * Value returned by the REMESAS insert; written into COBROSREM, the journal lines and the
	 * final total update.
	 */
	private Integer remittanceNumber;
	/**
	 * Null when accounting is off, which also stores CONTABLE as false in the REMESAS row.
	 */
	private Integer journalEntryId;
	/**
	 * Next journal line number; set to 1 for each new entry and post-incremented by
	 * writeJournalLine.
	 */
	private Integer lineCounter;
	/**
	 * Running sum of IMPORTE. It is null before the first remittance fetchRow and again after
	 * close, and fetchRow uses that null to tell the setup call from later ones.
	 */
	private BigDecimal total;
	/**
	 * Counterpart of the bank total line: the credited account while every posted collection uses
	 * the same one, otherwise null.
	 */
	private String commonAccount;
	private boolean firstRow = true;
	private boolean byQuery;
	private boolean open;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");
	/**
	 * Single-column row handed back by fetchRow, holding the remittance number, a running total or
	 * the pending sum as a string.
	 */
	private final SQLRow resultRow = newRowOf(resultType);

	private static final SQLRowType resultType = new SQLRowType();

	static {
		resultType.add("TOTAL", 1);
	}

	/**
	 * Shape of the per-collection rows built by nextCobro and read by linkCobroToRemesa and
	 * postCobroEntries.
	 */
	private static final SQLRowType cobroType = new SQLRowType();

	static {
		cobroType.add("CODIGO", 4);
		cobroType.add("CLIENTE", 4);
		cobroType.add("FECHAVEN", 91);
		cobroType.add("DOCUMENTO", 1);
		cobroType.add("CUENTA", 1);
		cobroType.add("IMPORTE", 3);
		cobroType.add("RCUEFIMP", 1);
	}

	@Override
	public void processArray(XArray args)
			throws SQLException {
		Iterator it = args.iterator();
		Object arg = it.next();
		// A leading date starts a remittance; otherwise the argument is a filter whose total is computed.
		if (arg instanceof XDate) {
			// Remittance mode expects exactly six arguments: date, type C or D, value date, bank
			// code, accounting flag and selection.
			remittanceDate = (XDate) arg;
			remittanceType = (String) it.next();
			valueDate = (XDate) it.next();
			bankCode = (Integer) it.next();
			accounting = ((Boolean) it.next()).booleanValue();
			selection = it.next();
			if (!remittanceType.equals("C")
					&& !remittanceType.equals("D")) {
				throw new SQLException(
						"Tipo de remesa err\u00f3neo: "
								+ remittanceType);
			}
			byQuery = false;
		} else {
			// Filter mode takes the single String; a first argument that is neither XDate nor
			// String fails this cast with ClassCastException.
			selection = (String) arg;
			byQuery = true;
		}
		// Any argument left over is rejected.
		if (it.hasNext()) {
			throw new SQLException();
		}
		// Releases anything from a previous run and clears total, so the next fetchRow starts with
		// setup.
		close();
		open = true;
	}

	/**
	 * Reads the single PARCYP row with CODIGO=1: the import, discount and unpaid effect accounts
	 * and the concepts for per-collection and total journal lines.
	 */
	private void loadConfig()
			throws SQLException {
		configQuery = prepare(
				"SELECT RCUEFIMP,RCUEFDES,RCUDEFDES,RCONEFE,RCONTOT FROM PARCYP WHERE CODIGO=1");
		ResultSet rs = configQuery.executeQuery();
		rs.next();
		importAccount = rs.getString("RCUEFIMP");
		discountAccount = rs.getString("RCUEFDES");
		unpaidAccount = rs.getString("RCUDEFDES");
		effectConcept = (Integer) rs.getObject("RCONEFE");
		totalConcept = (Integer) rs.getObject("RCONTOT");
		// The discount and unpaid accounts must be both set or both null; the XOR is true when
		// exactly one of them is null.
		if (((discountAccount == null) ^ (unpaidAccount == null))) {
			throw new SQLException(
					"Error en la definici\u00f3n de las cuentas de efectos descontados.");
		}
	}

	/**
	 * Without accounting, clears the journal fields so insertRemesa stores no entry. Otherwise
	 * inserts a header in journal 1, dated by the value date for type C and by the remittance date
	 * for type D. It then reads back the header's CODIGO, restarts line numbering and fetches the
	 * bank's ledger account from its CONTACTOS row of type B.
	 */
	private void openJournalEntry()
			throws SQLException {
		if (!accounting) {
			journalEntryId = null;
			lineCounter = null;
			commonAccount = null;
			return;
		}
		if (headerWriter == null) {
			headerWriter = new JournalEntryEditor();
			headerWriter.attach(this);
		}
		headerWriter.reset();
		SQLRow hdr = headerWriter.getRow();
		hdr.set("FECHA", remittanceType.equals("C")
				? valueDate
				: remittanceDate);
		hdr.set("DIARIO", Integer.valueOf(1));
		headerWriter.insert();
		journalEntryId = (Integer) hdr.get("CODIGO");
		lineCounter = Integer.valueOf(1);
		accountQuery = prepare(
				"SELECT CUENTA FROM CONTACTOS WHERE TIPO='B' AND CODIGO=?");
		accountQuery.setObject(1, bankCode);
		ResultSet rs = accountQuery.executeQuery();
		rs.next();
		bankAccount = rs.getString(1);
	}

	/**
	 * Inserts the REMESAS row with all three totals at zero. CONTABLE is true only when a journal
	 * entry was opened, and the account columns copy what loadConfig read.
	 */
	private void insertRemesa()
			throws SQLException {
		insertRemesaStmt = prepare(
				"INSERT INTO REMESAS (FECHA,BANCO,TIPO,TOTALC,TOTPAG,TOTIMP,ASIENTO,CONTABLE,RCUEFIMP,RCUEFDES,RCUDEFDES) VALUES (?,?,?,?,?,?,?,?,?,?,?) INDEX (CODIGO)");
		int i = 1;
		insertRemesaStmt.setObject(i++, remittanceDate);
		insertRemesaStmt.setObject(i++, bankCode);
		insertRemesaStmt.setObject(i++, remittanceType);
		insertRemesaStmt.setObject(i++, DecimalConstants.ZERO);
		insertRemesaStmt.setObject(i++, DecimalConstants.ZERO);
		insertRemesaStmt.setObject(i++, DecimalConstants.ZERO);
		insertRemesaStmt.setObject(i++, journalEntryId);
		insertRemesaStmt.setObject(i++, Boolean
				.valueOf(journalEntryId != null));
		insertRemesaStmt.setObject(i++, importAccount);
		insertRemesaStmt.setObject(i++, discountAccount);
		insertRemesaStmt.setObject(i++, unpaidAccount);
		// The value returned by executeUpdate on this INDEX (CODIGO) insert is kept as the
		// remittance number.
		remittanceNumber = Integer
				.valueOf(insertRemesaStmt.executeUpdate());
	}

	/**
	 * Stores the final TOTALC; if no row matches the remittance number, the run aborts with an
	 * SQLException.
	 */
	private void updateRemesaTotal()
			throws SQLException {
		updateTotalStmt = prepare(
				"UPDATE REMESAS SET TOTALC=? WHERE CODIGO=?");
		updateTotalStmt.setObject(1, total);
		updateTotalStmt.setObject(2, remittanceNumber);
		if (updateTotalStmt.executeUpdate() == 0) {
			throw new SQLException(
					"No se ha podido realizar la remesa.");
		}
	}

	/**
	 * Returns the next selected collection as a cobroType row, or null when none remain, and marks
	 * it in COBROS as handled by the bank before returning. With an XArray selection, each code is
	 * queried in turn and codes with no matching row in SITUACION 0 are skipped. With a String
	 * selection, one query runs on the first call and is stepped one row per call.
	 */
	private SQLRow nextCobro()
			throws SQLException {
		ResultSet rs = null;
		if (selection instanceof XArray) {
			if (cobroIterator == null) {
				cobroIterator = ((XArray) selection).iterator();
				String sql = "SELECT EXCLUSIVE CODIGO,CLIENTE,FECHAVEN,FECHAINI,DOCUMENTO,CLIENTES.MONEDA,CN.CUENTA,CAMBIO,IMPORTE,IMPAGADO,R.CODIGO,R.RCUEFIMP FROM COBROS,CLIENTES CLIENTES,CONTACTOS CN,COBROSREM CR,REMESAS R WHERE CLIENTE=CLIENTES.CODIGO AND CLIENTES.TIPO=CN.TIPO AND CLIENTES.CODIGO=CN.CODIGO AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO AND SITUACION='0' ORDER BY CODIGO INDEX CODIGO=?";
				cobrosQuery = prepare(sql);
			}
			while (cobroIterator.hasNext()) {
				cobrosQuery.setObject(1, cobroIterator.next());
				ResultSet r = cobrosQuery.executeQuery();
				if (r.next()) {
					rs = r;
					break;
				}
			}
		} else {
			if (cobroResultSet == null) {
				String sql = "SELECT EXCLUSIVE CODIGO,CLIENTE,FECHAVEN,DOCUMENTO,CLIENTES.MONEDA,CN.CUENTA,CAMBIO,IMPORTE,IMPAGADO,R.CODIGO,R.RCUEFIMP FROM COBROS,CLIENTES,CONTACTOS CN,COBROSREM CR,REMESAS R,FORMASPAGO F WHERE CLIENTE=CLIENTES.CODIGO AND CLIENTES.TIPO=CN.TIPO AND CLIENTES.CODIGO=CN.CODIGO AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO AND FORMAPAGO=F.CODIGO AND "
						+ selection;
				cobrosQuery = prepare(sql);
				cobroResultSet = cobrosQuery.executeQuery();
			}
			if (cobroResultSet.next()) {
				rs = cobroResultSet;
			}
		}
		if (rs == null) {
			return null;
		}
		// Only collections in currency 1 with an exchange rate equal to 1 are accepted; compareTo
		// ignores scale, so 1.00 passes.
		if (rs.getInt("CLIENTES.MONEDA") != 1) {
			throw new SQLException(
					"No se puede realizar remesas con clientes cuya moneda no sea 1 (moneda contable).");
		}
		BigDecimal exchangeRate = rs.getBigDecimal("CAMBIO");
		BigDecimal amount = rs.getBigDecimal("IMPORTE");
		if (exchangeRate
				.compareTo(DecimalConstants.ONE) != 0) {
			throw new SQLException(
					"El cambio monetario de los cobros de una remesa debe ser 1.");
		}
		Integer clienteId = (Integer) rs.getObject("CLIENTE");
		SQLRow row = new SQLRow(cobroType);
		row.set("CODIGO", rs);
		row.set("CLIENTE", clienteId);
		row.set("FECHAVEN", rs);
		row.set("DOCUMENTO", rs);
		row.set("CUENTA", rs, "CN.CUENTA");
		row.set("IMPORTE", amount);
		// IMPAGADO*=CR.COBRO is an outer join, so R.CODIGO is null when IMPAGADO is set but
		// matches no remittance; then the configured import account is used, otherwise the joined
		// remittance's RCUEFIMP.
		if (rs.getObject("IMPAGADO") != null
				&& rs.getObject("R.CODIGO") == null) {
			row.set("RCUEFIMP", importAccount);
		} else {
			row.set("RCUEFIMP", rs, "R.RCUEFIMP");
		}
		// Prepared once per run with bankCode bound at parameter 1. Type C also moves FECHAVEN to
		// the value date, so the value date binds at 2 and the code at 3; type D binds the code at
		// 2.
		if (updateCobrosStmt == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(
					"UPDATE COBROS SET SITUACION='1',");
			sb.append("GESTIPO='B',GESCODIGO=?");
			if (remittanceType.equals("C")) {
				sb.append(",FECHAVEN=?");
			} else {
				assert (remittanceType.equals("D"));
			}
			sb.append(" WHERE CODIGO=?");
			updateCobrosStmt = prepare(sb.toString());
			updateCobrosStmt.setObject(1, bankCode);
		}
		int idx = 2;
		if (remittanceType.equals("C")) {
			updateCobrosStmt.setObject(idx++, valueDate);
		} else {
			assert (remittanceType.equals("D"));
		}
		updateCobrosStmt.setObject(idx++, row.get("CODIGO"));
		// If no COBROS row is updated, the remittance aborts with an SQLException.
		if (updateCobrosStmt.executeUpdate() == 0) {
			throw new SQLException(
					"No se ha podido realizar la remesa.");
		}
		return row;
	}

	/**
	 * Records the collection in COBROSREM under the current remittance number.
	 */
	private void linkCobroToRemesa(SQLRow row)
			throws SQLException {
		if (insertCobroRemStmt == null) {
			insertCobroRemStmt = prepare(
					"INSERT INTO COBROSREM (REMESA,COBRO,FECHAVEN,CLIENTE) VALUES (?,?,?,?)");
		}
		XDate fecVen = row.getDate("FECHAVEN");
		// For type D the remittance date may not be later than any due date: a due date earlier
		// than the remittance date throws, and equal dates pass.
		if (remittanceType.equals("D")
				&& remittanceDate
						.compareTo(fecVen) > 0) {
			throw new SQLException(
					"La fecha de una remesa al descuento no debe ser posterior a ninguna fecha de vencimiento.");
		}
		// Type C stores the value date as due date, matching the FECHAVEN update made in
		// nextCobro.
		if (remittanceType.equals("C")) {
			fecVen = valueDate;
		}
		int idx = 1;
		insertCobroRemStmt.setObject(idx++, remittanceNumber);
		insertCobroRemStmt.setObject(idx++, row.get("CODIGO"));
		insertCobroRemStmt.setObject(idx++, fecVen);
		insertCobroRemStmt.setObject(idx++, row.get("CLIENTE"));
		if (insertCobroRemStmt.executeUpdate() == 0) {
			throw new SQLException(
					"No se ha podido realizar la remesa.");
		}
	}

	/**
	 * Posts one collection's journal lines when accounting is on. The customer account, mapped
	 * through RCUEFIMP when that is set, is credited against the bank account. For type D with a
	 * discount account, a debit on the discount account resolved for the customer comes first and
	 * becomes the credit's counterpart instead of the bank.
	 */
	private void postCobroEntries(SQLRow row)
			throws SQLException {
		if (!accounting) {
			return;
		}
		// Line text is the due date as dd-MM-yy, a space, then the document.
		String descrip = dateFormat
				.format(row.getDate("FECHAVEN")) + " "
				+ row.getString("DOCUMENTO");
		BigDecimal importe = row.getBigDecimal("IMPORTE");
		String lado = row.getString("CUENTA");
		String conPar = lado;
		String liquido = bankAccount;
		String rcuEfImp = row.getString("RCUEFIMP");
		if (rcuEfImp != null) {
			lado = resolveAccount(lado, rcuEfImp);
		}
		if (discountAccount != null
				&& remittanceType.equals("D")) {
			liquido = resolveAccount(conPar, discountAccount);
			writeJournalLine(liquido, descrip, lado, true, importe,
					"Remesa N\u00ba " + remittanceNumber);
		} else if (firstRow) {
			// Outside the discount case, the first collection fixes commonAccount, and any later
			// collection crediting a different account sets it to null for the rest of the run.
			commonAccount = lado;
			firstRow = false;
		} else if (!equalValues(commonAccount, lado)) {
			commonAccount = null;
		}
		writeJournalLine(lado, descrip, liquido, false, importe,
				"Remesa N\u00ba " + remittanceNumber);
	}

	/**
	 * Debits the bank with the remittance total against commonAccount. For type D with an unpaid
	 * account, the counterpart is that account resolved for the bank, and a matching credit on it
	 * against the bank follows. For example, a total of 500 gives a 500 debit on the bank and a
	 * 500 credit on the resolved unpaid account.
	 */
	private void postTotalEntries()
			throws SQLException {
		if (!accounting) {
			return;
		}
		String lado = bankAccount;
		String conPar = commonAccount;
		if (unpaidAccount != null
				&& remittanceType.equals("D")) {
			conPar = resolveAccount(bankAccount, unpaidAccount);
		}
		writeJournalLine(lado, null, conPar, true, total, null);
		if (unpaidAccount != null
				&& remittanceType.equals("D")) {
			writeJournalLine(conPar, null, lado, false, total, null);
		}
	}

	/**
	 * Creates the AccountCodeResolver on first use, attached to this session, and delegates to it.
	 */
	private String resolveAccount(String account, String baseAccount)
			throws SQLException {
		if (accountResolver == null) {
			accountResolver = new AccountCodeResolver();
			accountResolver.attach(this);
		}
		return accountResolver.resolveAccountCode(account, baseAccount);
	}

	/**
	 * Fills the line editor's row and submits it through refreshImputation. A null docum marks a
	 * total line: the document becomes the remittance number and the total concept replaces the
	 * effect concept. Line numbers come from lineCounter, so calls must follow openJournalEntry;
	 * the date follows the same C/D rule as the header.
	 */
	private void writeJournalLine(String cuenta, String docum,
			String contrap, boolean debe, BigDecimal valor, String observ)
			throws SQLException {
		if (lineWriter == null) {
			lineWriter = new JournalLineEditor();
			lineWriter.attach(this);
		}
		Integer concep = effectConcept;
		if (docum == null) {
			docum = remittanceNumber.toString();
			concep = totalConcept;
		}
		lineWriter.reset();
		SQLRow line = lineWriter.getRow();
		line.set("ASIENTO", journalEntryId);
		Integer linea = lineCounter;
		lineCounter = Integer
				.valueOf(lineCounter.intValue() + 1);
		line.set("LINEA", linea);
		line.set("FECHA", remittanceType.equals("C")
				? valueDate
				: remittanceDate);
		line.set("CUENTA", cuenta);
		line.set("CONCEP", concep);
		line.set("DOCUM", docum);
		line.set("CONTRAP", contrap);
		line.set("ESDEBE", Boolean.valueOf(debe));
		line.set("VALOR", valor);
		line.set("OBSERV", observ);
		lineWriter.refreshImputation();
	}

	/**
	 * Adds the remittance total to the bank's RACTUAL; if no bank row matches, the run aborts with
	 * an SQLException.
	 */
	private void updateBankBalance()
			throws SQLException {
		updateBankStmt = prepare(
				"UPDATE BANCOS SET RACTUAL=RACTUAL+? WHERE CODIGO=?");
		updateBankStmt.setObject(1, total);
		updateBankStmt.setObject(2, bankCode);
		if (updateBankStmt.executeUpdate() == 0) {
			throw new SQLException(
					"No se ha podido realizar la remesa.");
		}
	}

	/**
	 * Filter mode sums IMPORTE times CAMBIO over the matching collections and rounds each product
	 * to two decimals half-up before adding; for example, 3.333 at rate 1.5 gives 4.9995, added as
	 * 5.00. The sum goes into resultRow as a string, and with no rows it stays zero.
	 */
	private void sumPendingImport()
			throws SQLException {
		String sql = "SELECT CAMBIO,IMPORTE FROM COBROS,CLIENTES,FORMASPAGO F WHERE CLIENTE=CLIENTES.CODIGO AND FORMAPAGO=F.CODIGO AND "
				+ selection;
		cobrosQuery = prepare(sql);
		ResultSet rs = cobrosQuery.executeQuery();
		BigDecimal importe = DecimalConstants.ZERO;
		while (rs.next()) {
			BigDecimal exchangeRate = rs.getBigDecimal("CAMBIO");
			BigDecimal monto = rs.getBigDecimal("IMPORTE")
					.multiply(exchangeRate)
					.setScale(2, RoundingMode.HALF_UP);
			importe = importe.add(monto);
		}
		resultRow.set(1, importe.toString());
	}

	@Override
	public SQLRow fetchRow()
			throws SQLException {
		// Returns null before processArray and after a run ends, because close clears open.
		if (!open) {
			return null;
		}
		// Filter mode produces its single row in one call and then closes.
		if (byQuery) {
			sumPendingImport();
			close();
			return resultRow;
		}
		// First remittance call: loadConfig and openJournalEntry must run before insertRemesa,
		// which stores the accounts and the entry id. This call returns the remittance number.
		if (total == null) {
			loadConfig();
			openJournalEntry();
			insertRemesa();
			total = DecimalConstants.ZERO;
			resultRow.set(1, remittanceNumber.toString());
			return resultRow;
		}
		long t = System.currentTimeMillis();
		SQLRow curRow;
		while ((curRow = nextCobro()) != null) {
			linkCobroToRemesa(curRow);
			postCobroEntries(curRow);
			total = total
					.add(curRow.getBigDecimal("IMPORTE"));
			// Hand back the running total about once a second so the caller can show progress.
			if (System.currentTimeMillis() - t > 1000L) {
				resultRow.set(1, total.toString());
				return resultRow;
			}
		}
		// Collections exhausted: stores the total, posts the bank lines, updates the bank balance,
		// then closes so the next call returns null.
		updateRemesaTotal();
		postTotalEntries();
		updateBankBalance();
		close();
		return resultRow;
	}

	/**
	 * Releases every statement and clears the run state; with total null and open false, fetchRow
	 * returns null until processArray runs again.
	 */
	@Override
	public void close()
			throws SQLException {
		closeQuietly(cobrosQuery);
		cobrosQuery = null;
		closeQuietly(updateCobrosStmt);
		updateCobrosStmt = null;
		closeQuietly(configQuery);
		configQuery = null;
		closeQuietly(accountQuery);
		accountQuery = null;
		closeQuietly(insertRemesaStmt);
		insertRemesaStmt = null;
		closeQuietly(updateTotalStmt);
		updateTotalStmt = null;
		closeQuietly(insertCobroRemStmt);
		insertCobroRemStmt = null;
		closeQuietly(updateBankStmt);
		updateBankStmt = null;
		closeQuietly(headerWriter);
		closeQuietly(lineWriter);
		closeQuietly(accountResolver);
		cobroIterator = null;
		cobroResultSet = null;
		open = false;
		total = null;
	}
}
