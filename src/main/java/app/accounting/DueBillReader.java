/*
 * Settles remitted collections in status '1': one bill given by code, or all bills due before a
 * limit date, optionally for one bank. Settling sets status '2' and the payment date, takes
 * IMPORTE off the client's risk, takes the net amount off the bank's RACTUAL and moves it from
 * TOTALC to TOTPAG. When the remittance is accountable, it also writes a two-line journal entry
 * and links it in COBROSREM. With a date, processArray only opens the cursor, and fetchRow must
 * then be called until it returns null; with a code, the work is done and the session closed at
 * once.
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
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Da por pagados los cobros remesados vencidos, actualizando riesgos,
 * remesas y asientos.
 */
public class DueBillReader extends RowTypedSession {

	/**
	 * Reused by fetchRow to add the bank's RDIAS days to each due date.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");

	/**
	 * Set only once the batch cursor is open; while false, fetchRow returns null.
	 */
	private boolean active;
	private XDate limitDate;
	private Integer bankId;
	private XDate accountingDate;
	/**
	 * Holds PARCYP.RCONEFPAG, written as CONCEP on every journal line.
	 */
	private Integer paymentDelay;

	private PreparedStatement delayStatement;
	private PreparedStatement pendingStatement;
	private PreparedStatement remittanceUpdate;
	private PreparedStatement billUpdate;
	private PreparedStatement remittanceLinkUpdate;
	private PreparedStatement bankUpdate;

	private SQLRow row;
	private ResultSet cursor;

	private JournalEntryEditor journalHeader;
	private JournalLineEditor journalLine;
	private AccountCodeResolver accountResolver;
	private AccountBalanceUpdater riskUpdater;

	/**
	 * Its single DATE column carries the due date of the row fetchRow stopped at.
	 */
	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("FECHA", Types.DATE);
	}

	/**
	 * Shared joins of collection, remittance link, remittance, bank and client with their contact
	 * accounts; callers append the status, order and INDEX clauses.
	 */
	private static final String baseQuery;
	static {
		StringBuilder query = new StringBuilder();
		query.append("SELECT EXCLUSIVE CODIGO,CLIENTE,FECHAVEN,CAMBIO,");
		query.append("IMPORTE,DOCUMENTO,C.REMESA,R.FECHA,R.BANCO,R.TIPO,");
		query.append("R.RCUEFDES,R.RCUDEFDES,R.ASIENTO,R.CONTABLE,");
		query.append("B.RDIAS,CB.CUENTA,CL.CUENTA ");
		query.append("FROM COBROS,COBROSREM C,REMESAS R,BANCOS B,");
		query.append("CONTACTOS CB,CLIENTES L,CONTACTOS CL ");
		query.append("WHERE CODIGO=C.COBRO ");
		query.append("AND C.REMESA=R.CODIGO ");
		query.append("AND R.BANCO=B.CODIGO ");
		query.append("AND B.TIPO=CB.TIPO AND B.CODIGO=CB.CODIGO ");
		query.append("AND CLIENTE=L.CODIGO ");
		query.append("AND L.TIPO=CL.TIPO AND L.CODIGO=CL.CODIGO ");
		baseQuery = query.toString();
	}

	public DueBillReader() {
		setRowType(rowType);
		row = new SQLRow(rowType);
	}

	@Override
	public void processArray(XArray array) throws SQLException {

		Iterator<Object> parameters = array.iterator();
		Object first = parameters.next();
		if (first instanceof XDate) {
			// Fecha límite y banco (puede ser nulo); si no, el código de un cobro.
			limitDate = (XDate) first;
			bankId = (Integer) parameters.next();
		}
		// Extra parameters are only caught when assertions are enabled.
		assert !parameters.hasNext();

		close();
		// Loaded before either path because settleBill may write journal lines that need it.
		loadPaymentDelay();
		if (first instanceof XDate) {
			queryDueBills();
			active = true;
		}
		else {
			queryBill((Integer) first);
			// A single bill is paid on its due date itself, with no RDIAS days added.
			settleBill((XDate) cursor.getObject("FECHAVEN"));
			close();
		}
	}

	private void loadPaymentDelay() throws SQLException {

		delayStatement = prepare("SELECT RCONEFPAG FROM PARCYP WHERE CODIGO=1");
		ResultSet resultSet = delayStatement.executeQuery();
		// The PARCYP row with CODIGO 1 must exist.
		resultSet.next();
		paymentDelay = (Integer) resultSet.getObject("RCONEFPAG");
	}

	private void queryBill(Integer billId) throws SQLException {

		// Optimizada con un INDEX.
		StringBuilder query = new StringBuilder(baseQuery);
		query.append("AND SITUACION='1' ");
		query.append("ORDER BY CODIGO INDEX CODIGO=?");

		pendingStatement = prepare(query.toString());
		pendingStatement.setObject(1, billId);
		cursor = pendingStatement.executeQuery();
		if (!cursor.next()) {
			throw new SQLException("No se ha podido actualizar los riesgos.");
		}
	}

	private void queryDueBills() throws SQLException {

		// Optimizada con un INDEX.
		StringBuilder query = new StringBuilder(baseQuery);
		// The bank filter precedes the INDEX clause, so its parameter comes first and the limit
		// date takes the next index.
		if (bankId != null) {
			query.append("AND R.BANCO=? ");
		}
		query.append("ORDER BY SITUACION,FECHAVEN ");
		query.append("INDEX SITUACION='1',FECHAVEN<?");

		pendingStatement = prepare(query.toString());

		int index = 1;
		if (bankId != null) {
			pendingStatement.setObject(index++, bankId);
		}
		pendingStatement.setObject(index++, limitDate);
		cursor = pendingStatement.executeQuery();
	}

	private void settleBill(XDate date) throws SQLException {

		BigDecimal amount = cursor.getBigDecimal("IMPORTE");
		BigDecimal netAmount = amount.multiply(cursor.getBigDecimal("CAMBIO"));
		netAmount = netAmount.setScale(2, RoundingMode.HALF_UP);

		// Each statement is prepared for the first settled bill and reused for later rows until
		// close().
		if (billUpdate == null) {
			billUpdate = prepare("UPDATE COBROS "
					+ "SET SITUACION='2',FECHAPAG=? "
					+ "WHERE CODIGO=?");
		}
		billUpdate.setObject(1, date);
		billUpdate.setObject(2, cursor.getObject("CODIGO"));
		if (billUpdate.executeUpdate() == 0) {
			throw new SQLException("No se ha podido actualizar los riesgos.");
		}

		// Actualiza el riesgo.
		updateClientRisk(cursor.getObject("CLIENTE"), amount.negate());

		// Actualizamos el riesgo del banco.
		if (bankUpdate == null) {
			bankUpdate = prepare("UPDATE BANCOS "
					+ "SET RACTUAL=RACTUAL-? "
					+ "WHERE CODIGO=?");
		}
		// Bank and remittance take the rounded net amount; the client risk above used the raw
		// IMPORTE.
		bankUpdate.setObject(1, netAmount);
		bankUpdate.setObject(2, cursor.getObject("R.BANCO"));
		if (bankUpdate.executeUpdate() == 0) {
			throw new SQLException("No se ha podido actualizar los riesgos.");
		}

		// Actualizamos la remesa.
		if (remittanceUpdate == null) {
			remittanceUpdate = prepare("UPDATE REMESAS "
					+ "SET TOTALC=TOTALC-?,TOTPAG=TOTPAG+? "
					+ "WHERE CODIGO=?");
		}
		remittanceUpdate.setObject(1, netAmount);
		remittanceUpdate.setObject(2, netAmount);
		remittanceUpdate.setObject(3, cursor.getObject("C.REMESA"));
		if (remittanceUpdate.executeUpdate() == 0) {
			throw new SQLException("No se ha podido actualizar los riesgos.");
		}

		// Imputación contable.
		if (isAccountable()) {
			// The new entry's header code becomes COBROSREM.ASIENTO, which BillStatusReverter
			// later reads to delete the entry.
			if (remittanceLinkUpdate == null) {
				remittanceLinkUpdate = prepare("UPDATE COBROSREM "
						+ "SET ASIENTO=? "
						+ "WHERE COBRO=?");
			}
			// Vincula el asiento al cobro remesado.
			remittanceLinkUpdate.setObject(1, createJournalEntry(date, netAmount));
			remittanceLinkUpdate.setObject(2, cursor.getObject("CODIGO"));
			if (remittanceLinkUpdate.executeUpdate() == 0) {
				throw new SQLException("No se ha podido actualizar los riesgos.");
			}
		}
	}

	/**
	 * The header is inserted first so its CODIGO can be read from the current row and given to
	 * both lines.
	 */
	private Integer createJournalEntry(XDate date, BigDecimal netAmount)
			throws SQLException {

		if (journalHeader == null) {
			journalHeader = new JournalEntryEditor();
			journalHeader.attach(this);
		}
		journalHeader.clearState();

		// Cabecera del asiento.
		SQLRow currentRow = journalHeader.getCurrentRow();
		currentRow.set("FECHA", date);
		currentRow.set("DIARIO", 1);

		journalHeader.insert();
		Integer headerId = currentRow.getInteger("CODIGO");
		String bankAccount
					= resolveAccount(cursor.getString("CB.CUENTA"),
							cursor.getString("R.RCUDEFDES"));
		String clientAccount
					= resolveAccount(cursor.getString("CL.CUENTA"),
							cursor.getString("R.RCUEFDES"));

		addJournalLine(headerId, 1, date, bankAccount, clientAccount, true, netAmount);
		addJournalLine(headerId, 2, date, clientAccount, bankAccount, false, netAmount);

		return headerId;
	}

	private void addJournalLine(Integer headerId, int lineId, XDate date,
			String account, String contraAccount, boolean debet, BigDecimal value)
			throws SQLException {

		if (journalLine == null) {
			journalLine = new JournalLineEditor();
			journalLine.attach(this);
		}

		// The 8-character due date plus a space leaves room for only the first 11 characters of
		// DOCUMENTO within the 20-character limit.
		String doc = dateFormat.format(cursor.getDate("FECHAVEN"))
						+ " "
						+ cursor.getString("DOCUMENTO");
		if (doc.length() > 20) {
			doc = doc.substring(0, 20);
		}

		journalLine.clearState();
		SQLRow currentRow = journalLine.getCurrentRow();
		currentRow.set("ASIENTO", headerId);
		currentRow.set("LINEA", lineId);
		currentRow.set("FECHA", date);
		currentRow.set("CUENTA", account);
		currentRow.set("CONCEP", paymentDelay);
		currentRow.set("DOCUM", doc);
		currentRow.set("CONTRAP", contraAccount);
		currentRow.set("ESDEBE", debet);
		currentRow.set("VALOR", value);
		currentRow.set("OBSERV", "Remesa Nº " + cursor.getObject("C.REMESA"));

		journalLine.refreshImputation();
	}

	private String resolveAccount(String bankAccount, String correspondentAccount)
			throws SQLException {

		if (accountResolver == null) {
			accountResolver = new AccountCodeResolver();
			accountResolver.attach(this);
		}
		return accountResolver.resolveAccountCode(bankAccount, correspondentAccount);
	}

	@Override
	public SQLRow fetchRow() throws SQLException {

		// Returns null until a dated processArray opens the cursor, and again after the cursor is
		// exhausted.
		if (!active) {
			return null;
		}
		long init = System.currentTimeMillis();
		while (cursor.next()) {
			XDate dueDate = (XDate) cursor.getDate("FECHAVEN");
			calendar.setTime(dueDate);
			// E.g. with RDIAS 3, a bill due two days before the limit date gets a payment date one
			// day past it and is skipped.
			calendar.add(Calendar.DATE, cursor.getInt("B.RDIAS"));
			XDate paymentDate = new XDate(calendar);
			// Settles only when the payment date is on or before the limit date; later rows are
			// left unpaid.
			if (limitDate.compareTo(paymentDate) >= 0) {
				settleBill(paymentDate);
			}
			// Devuelve el progreso cada segundo.
			if (System.currentTimeMillis() - init > 1000) {
				// The next call resumes the same cursor from the following row.
				row.set(1, dueDate);
				return row;
			}
		}
		// Exhausting the cursor closes the session, so later calls return null.
		close();
		return null;
	}

	private boolean isAccountable() throws SQLException {

		// Only remittances of TIPO 'D' with both default accounts set and CONTABLE true can be
		// accounted.
		if (!cursor.getObject("R.TIPO").equals("D")) {
			return false;
		}
		if (cursor.getObject("R.RCUEFDES") == null) {
			return false;
		}
		if (cursor.getObject("R.RCUDEFDES") == null) {
			return false;
		}
		if (!cursor.getBoolean("R.CONTABLE")) {
			return false;
		}
		// A remittance that already has an entry qualifies without the date check.
		if (cursor.getObject("R.ASIENTO") != null) {
			return true;
		}
		// FECHA0 is read once and kept; close() does not clear it.
		if (accountingDate == null) {
			try (Statement statement = createStatement()) {
				ResultSet resultSet = statement
						.executeQuery("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1");
				resultSet.next();
				accountingDate = (XDate) resultSet.getObject(1);
			}
		}
		// Otherwise the remittance date must fall before FECHA0.
		return cursor.getDate("R.FECHA").compareTo(accountingDate) < 0;
	}

	private void updateClientRisk(Object clientId, BigDecimal amount)
			throws SQLException {

		if (riskUpdater == null) {
			riskUpdater = new AccountBalanceUpdater();
			riskUpdater.attach(this);
		}
		riskUpdater.applyBalance("C", (Integer) clientId, amount);
	}

	@Override
	public void close() throws SQLException {

		// Statements are closed and nulled; the four helper objects are only closed and are reused
		// by later calls.
		active = false;
		closeQuietly(delayStatement);
		delayStatement = null;
		closeQuietly(pendingStatement);
		pendingStatement = null;
		cursor = null;
		closeQuietly(billUpdate);
		billUpdate = null;
		closeQuietly(remittanceUpdate);
		remittanceUpdate = null;
		closeQuietly(remittanceLinkUpdate);
		remittanceLinkUpdate = null;
		closeQuietly(bankUpdate);
		bankUpdate = null;
		closeQuietly(journalLine);
		closeQuietly(journalHeader);
		closeQuietly(accountResolver);
		closeQuietly(riskUpdater);
	}
}
