/*
 * Compares, for each contact of type C, the ledger balances of three accounts with the sums of
 * that client's collection records, and returns only the clients where they disagree. processArray
 * reads a start code and three check flags, then runs the contact query. Each fetchRow call walks
 * contacts until one mismatches, then fills and returns the shared resultRow, or returns null when
 * contacts run out. For each contact, getBalance reuses one AccountBalanceQuery, and
 * loadCollections reopens two collection queries whose rows are drained pending-first. The total
 * comparison is applied whatever the flags are.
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

public class ClientBalanceCheck extends RowTypedSession {

	@Override
	public void processArray(XArray params) throws SQLException {
		// Parameters are positional: a start code, which may be null, then three Booleans; a null
		// flag would fail on unboxing.
		Iterator it = params.iterator();
		Integer startCode = (Integer)it.next();
		checkPending = ((Boolean)it.next()).booleanValue();
		checkUnpaid = ((Boolean)it.next()).booleanValue();
		checkRemittances = ((Boolean)it.next()).booleanValue();
		assert !it.hasNext();
		loadContacts(startCode);
	}

	private void loadContacts(Integer startCode) throws SQLException {
		// The SQL is built only on the first call, so the CODIGO clause chosen then is kept until
		// close() clears contactQuery.
		if (contactQuery == null) {
			StringBuilder s = new StringBuilder();
			s.append("SELECT CODIGO,NOMBREF,CUENTA FROM CONTACTOS ");
			s.append("ORDER BY TIPO,CODIGO INDEX TIPO='C'");
			if (startCode != null) s.append(",CODIGO=?");
			contactQuery = createQuery(s.toString());
		}
		// When startCode is null the query has no placeholder and nothing is bound.
		if (startCode != null) contactQuery.set(1, startCode);
		contactQuery.run();
	}

	/**
	 * Both queries are recreated for every client after closing the previous ones; situation "0"
	 * gives plain collections, and situation "1" gives those in a remittance of type 'D' with
	 * RCUEFDES set.
	 */
	private void loadCollections(Integer clientCode) throws SQLException {
		StringBuilder s = new StringBuilder();
		s.append("SELECT CAMBIO,IMPORTE,IMPAGADO FROM COBROS ");
		s.append("ORDER BY SITUACION,CLIENTE ");
		s.append("INDEX SITUACION=?,CLIENTE=?");
		closeQuietly((AutoCloseable)pendingQuery);
		pendingQuery = createQuery(s.toString());
		pendingQuery.set(1, "0");
		pendingQuery.set(2, clientCode);
		pendingQuery.run();
		s = new StringBuilder();
		s.append("SELECT CAMBIO,IMPORTE,IMPAGADO ");
		s.append("FROM COBROS,COBROSREM C,REMESAS R ");
		s.append("WHERE CODIGO=C.COBRO AND C.REMESA=R.CODIGO ");
		s.append("AND R.TIPO='D' AND R.RCUEFDES<>NULL ");
		s.append("ORDER BY SITUACION,CLIENTE ");
		s.append("INDEX SITUACION=?,CLIENTE=?");
		closeQuietly((AutoCloseable)remittanceQuery);
		remittanceQuery = createQuery(s.toString());
		remittanceQuery.set(1, "1");
		remittanceQuery.set(2, clientCode);
		remittanceQuery.run();
	}

	private BigDecimal getBalance(String accountCode) throws SQLException {
		if (balance == null) {
			balance = new AccountBalanceQuery();
			balance.attach(this);
		}
		balance.loadAccountBalance(accountCode);
		SQLRow row = balance.fetchRow();
		// A missing balance row counts as zero.
		return (row == null) ? DecimalConstants.ZERO : row.getBigDecimal("SALDO");
	}

	private boolean hasPending() {
		return pendingQuery.hasNext() || remittanceQuery.hasNext();
	}

	/**
	 * Pending rows are consumed before remittance rows; null comes back only when both are
	 * exhausted, which hasPending rules out in fetchRow.
	 */
	private SQLQuery currentQuery() {
		if (pendingQuery.hasNext()) {
			return pendingQuery;
		} else if (remittanceQuery.hasNext()) {
			return remittanceQuery;
		} else {
			return null;
		}
	}

	/**
	 * The amount is IMPORTE times CAMBIO, rounded to cents HALF_UP, e.g. 100 at 1.23456 gives
	 * 123.456, then 123.46.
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
			// The client suffix is CUENTA from index 4 on, so CUENTA needs at least four
			// characters; e.g. "43000012" gives "0012", which is then checked as 43150012 and
			// 43110012.
			String clientCode2 = pendingAccountCode.substring(4);
			BigDecimal cobrosPendientes = DecimalConstants.ZERO;
			BigDecimal cobrosImpagados = DecimalConstants.ZERO;
			BigDecimal cobrosRemesa = DecimalConstants.ZERO;
			BigDecimal pendientes = getBalance(pendingAccountCode);
			BigDecimal impagados = getBalance("4315" + clientCode2);
			BigDecimal cobradas = getBalance("4311" + clientCode2);
			BigDecimal todoJunto = pendientes.add(impagados).add(cobradas);
			loadCollections(clientCode);
			while (hasPending()) {
				SQLQuery collectionQuery = currentQuery();
				BigDecimal amount = computeAmount(collectionQuery);
				// Situation-0 rows with IMPAGADO null count as pending, and any non-null IMPAGADO
				// counts as unpaid.
				if (collectionQuery == pendingQuery) {
					if (collectionQuery.get("IMPAGADO") == null) {
						cobrosPendientes = cobrosPendientes.add(amount);
					} else {
						cobrosImpagados = cobrosImpagados.add(amount);
					}
				} else {
					assert collectionQuery == remittanceQuery;
					cobrosRemesa = cobrosRemesa.add(amount);
				}
				collectionQuery.next();
			}
			BigDecimal collectionTotal = (cobrosPendientes.add(cobrosImpagados)).add(cobrosRemesa);
			// The cursor advances before the possible return, so the next fetchRow resumes at the
			// following contact.
			contactQuery.next();
			// Each flag enables one category check, but the total check always runs, so a client
			// can be reported even with every flag false.
			if (	(checkPending && (cobrosPendientes.compareTo(pendientes) != 0)) ||
					(checkUnpaid && (cobrosImpagados.compareTo(impagados) != 0)) ||
					(checkRemittances && (cobrosRemesa.compareTo(cobradas) != 0)) ||
					(collectionTotal.compareTo(todoJunto) != 0) ) {
				// resultRow is one reused instance; callers must read it before calling fetchRow
				// again.
				resultRow.set("CODIGO", clientCode);
				resultRow.set("NOMBRE", clientName);
				resultRow.set("C.PENDIENTES", cobrosPendientes);
				resultRow.set("S.PENDIENTES", pendientes);
				resultRow.set("C.IMPAGADOS", cobrosImpagados);
				resultRow.set("S.IMPAGADOS", impagados);
				resultRow.set("C.REMESAS", cobrosRemesa);
				resultRow.set("S.REMESAS", cobradas);
				resultRow.set("C.TOTAL", collectionTotal);
				resultRow.set("S.TOTAL", todoJunto);
				return resultRow;
			}
		}
		return null;
	}

	@Override
	public void close() throws SQLException {
		// Queries are nulled after closing so that loadContacts builds a fresh contact query on
		// the next run.
		closeQuietly((AutoCloseable)pendingQuery);
		pendingQuery = null;
		closeQuietly((AutoCloseable)remittanceQuery);
		remittanceQuery = null;
		closeQuietly((AutoCloseable)contactQuery);
		contactQuery = null;
		closeQuietly(balance);
	}

	private SQLQuery pendingQuery;
	private SQLQuery remittanceQuery;
	private SQLQuery contactQuery;
	private AccountBalanceQuery balance;
	private boolean checkPending;
	private boolean checkUnpaid;
	private boolean checkRemittances;

	private final SQLRow resultRow = newRowOf(rowType);
	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("CODIGO", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
		// Produces C.PENDIENTES, S.PENDIENTES, C.IMPAGADOS, S.IMPAGADOS, C.REMESAS, S.REMESAS,
		// C.TOTAL, S.TOTAL, where C holds collection sums and S holds ledger balances.
		for (String s : new String[] {"PENDIENTES", "IMPAGADOS", "REMESAS", "TOTAL"}) {
			rowType.add("C."+s, Types.DECIMAL);
			rowType.add("S."+s, Types.DECIMAL);
		}
	}
}
