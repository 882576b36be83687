/*
 * Compares, for each contact of type "P" or "A", the negated balances of two accounts with the
 * sums of that contact's payment records, and returns only contacts where they disagree.
 * processArray reads the type, a start code and two check flags, picks the second account prefix
 * from the type, then runs the contact query. Each fetchRow call walks contacts and reopens two
 * payment queries per contact, for situations "0" and "1". It returns the shared resultRow on the
 * first mismatch, or null when contacts run out. The total comparison applies regardless of the
 * flags.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class SupplierBalanceCheck extends RowTypedSession {

	@Override
	public void processArray(XArray params) throws SQLException {
		Iterator it = params.iterator();
		type = (String)it.next();
		Integer startCode = (Integer)it.next();
		checkPending = ((Boolean)it.next()).booleanValue();
		checkIssued = ((Boolean)it.next()).booleanValue();
		assert !it.hasNext();
		// "P" maps to prefix 4010 and "A" to 4110; any other type, null included, throws
		// AssertionError before any query runs.
		if ("P".equals(type)) {
			accountPrefix = "4010";
		} else if ("A".equals(type)) {
			accountPrefix = "4110";
		} else {
			throw new AssertionError();
		}
		loadContacts(startCode);
	}

	private void loadContacts(Integer startCode) throws SQLException {
		// Built only once, so the type and CODIGO clause from the first call are kept; a later
		// call with another type reuses this query until close() clears it.
		if (contactQuery == null) {
			StringBuilder s = new StringBuilder();
			s.append("SELECT CODIGO,NOMBREF,CUENTA FROM CONTACTOS ");
			s.append("ORDER BY TIPO,CODIGO INDEX TIPO='" + type + "'");
			if (startCode != null) s.append(",CODIGO=?");
			contactQuery = createQuery(s.toString());
		}
		if (startCode != null) contactQuery.set(1, startCode);
		contactQuery.run();
	}

	/**
	 * One SQL text serves both queries, and only the SITUACION value differs; the previous queries
	 * are closed first.
	 */
	private void loadPayments(Integer clientCode) throws SQLException {
		StringBuilder s = new StringBuilder();
		s.append("SELECT CAMBIO,IMPORTE FROM PAGOS ");
		s.append("ORDER BY SITUACION,CONTIP,CONCOD ");
		s.append("INDEX SITUACION=?,CONTIP='" + type + "',CONCOD=?");
		closeQuietly((AutoCloseable)pendingQuery);
		pendingQuery = createQuery(s.toString());
		pendingQuery.set(1, "0");
		pendingQuery.set(2, clientCode);
		pendingQuery.run();
		closeQuietly((AutoCloseable)issuedQuery);
		issuedQuery = createQuery(s.toString());
		issuedQuery.set(1, "1");
		issuedQuery.set(2, clientCode);
		issuedQuery.run();
	}

	private BigDecimal getBalance(String accountCode) throws SQLException {
		if (balance == null) {
			balance = new AccountBalanceQuery();
			balance.attach(this);
		}
		balance.loadAccountBalance(accountCode);
		// A missing row counts as zero; e.g. SALDO -250.00 becomes 250.00.
		SQLRow row = balance.fetchRow();
		// El signo del saldo se invierte.
		return (row == null) ? DecimalConstants.ZERO : row.getBigDecimal("SALDO").negate();
	}

	private boolean hasPending() {
		return pendingQuery.hasNext() || issuedQuery.hasNext();
	}

	/**
	 * Pending rows are read before issued rows.
	 */
	private SQLQuery currentQuery() {
		if (pendingQuery.hasNext()) {
			return pendingQuery;
		} else if (issuedQuery.hasNext()) {
			return issuedQuery;
		} else {
			return null;
		}
	}

	/**
	 * E.g. IMPORTE 100 at CAMBIO 1.23456 gives 123.456, rounded HALF_UP to 123.46.
	 */
	private BigDecimal computeAmount(SQLQuery query) {
		BigDecimal rate = query.getBigDecimal("CAMBIO");
		return query.getBigDecimal("IMPORTE").multiply(rate).setScale(2, RoundingMode.HALF_UP);
	}

	@Override
	public SQLRow fetchRow() throws SQLException {
		while (contactQuery.hasNext()) {
			Integer clientCode = (Integer)contactQuery.get("CODIGO");
			String clientName = contactQuery.getString("NOMBREF");
			String pendingAccountCode = contactQuery.getString("CUENTA");
			// CUENTA needs at least four characters; e.g. "40000012" gives "0012", which checks
			// account 40100012 for type P.
			String clientCode2 = pendingAccountCode.substring(4);
			BigDecimal cobrosPendientes = DecimalConstants.ZERO;
			BigDecimal cobrosImpagados = DecimalConstants.ZERO;
			BigDecimal pendientes = getBalance(pendingAccountCode);
			BigDecimal impagados = getBalance(accountPrefix + clientCode2);
			BigDecimal todoJunto = pendientes.add(impagados);
			loadPayments(clientCode);
			while (hasPending()) {
				SQLQuery collectionQuery = currentQuery();
				BigDecimal amount = computeAmount(collectionQuery);
				// Situation-0 rows add to cobrosPendientes and situation-1 rows add to
				// cobrosImpagados, which is reported as EMITIDOS.
				if (collectionQuery == pendingQuery) {
					cobrosPendientes = cobrosPendientes.add(amount);
				} else if (collectionQuery == issuedQuery) {
					cobrosImpagados = cobrosImpagados.add(amount);
				} else {
					throw new AssertionError();
				}
				collectionQuery.next();
			}
			BigDecimal collectionTotal = cobrosPendientes.add(cobrosImpagados);
			// The cursor advances before the possible return, so the next call starts at the
			// following contact.
			contactQuery.next();
			// The total check runs even when both flags are false.
			if (	(checkPending && (cobrosPendientes.compareTo(pendientes) != 0)) ||
					(checkIssued && (cobrosImpagados.compareTo(impagados) != 0)) ||
					(collectionTotal.compareTo(todoJunto) != 0) ) {
				resultRow.set("CODIGO", clientCode);
				resultRow.set("NOMBRE", clientName);
				resultRow.set("C.PENDIENTES", cobrosPendientes);
				resultRow.set("S.PENDIENTES", pendientes);
				resultRow.set("C.EMITIDOS", cobrosImpagados);
				resultRow.set("S.EMITIDOS", impagados);
				resultRow.set("C.TOTAL", collectionTotal);
				resultRow.set("S.TOTAL", todoJunto);
				return resultRow;
			}
		}
		return null;
	}

	@Override
	public void close() throws SQLException {
		// Nulling the queries makes loadContacts rebuild the contact SQL on the next run.
		closeQuietly((AutoCloseable)pendingQuery);
		pendingQuery = null;
		closeQuietly((AutoCloseable)issuedQuery);
		issuedQuery = null;
		closeQuietly((AutoCloseable)contactQuery);
		contactQuery = null;
		closeQuietly(balance);
	}

	private String type;
	private String accountPrefix;
	private SQLQuery pendingQuery;
	private SQLQuery issuedQuery;
	private SQLQuery contactQuery;
	private AccountBalanceQuery balance;
	private boolean checkPending;
	private boolean checkIssued;

	private final SQLRow resultRow = newRowOf(rowType);
	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("CODIGO", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
		// Produces C.PENDIENTES, S.PENDIENTES, C.EMITIDOS, S.EMITIDOS, C.TOTAL, S.TOTAL.
		for (String s : new String[] {"PENDIENTES", "EMITIDOS", "TOTAL"}) {
			rowType.add("C."+s, Types.DECIMAL);
			rowType.add("S."+s, Types.DECIMAL);
		}
	}
}
