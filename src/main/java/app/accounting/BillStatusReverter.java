/*
 * Moves one remitted collection in status '2' or '3' back to status '1', undoing what settling it
 * did. processArray reads the bill with its COBROSREM link and REMESAS row. It then adjusts client
 * risk and status, remittance totals, the bank balance and the linked journal entry, in that
 * order. Each checked update that touches no row raises SQLException. Statements live in fields
 * for one call only, while the balance updater and the journal editor are created lazily and
 * reused.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class BillStatusReverter extends SqlSession {

	private PreparedStatement selectBill;
	private PreparedStatement updateBillStatus;
	private PreparedStatement selectUnpaid;
	private PreparedStatement deleteCollection;
	private PreparedStatement remittanceUpdate;
	private PreparedStatement bankUpdate;
	private AccountBalanceUpdater clientRiskUpdater;

	private JournalEntryEditor journalHeader;

	@Override
	public void processArray(XArray array) throws SQLException {

		// Exactly one parameter, the bill code, is accepted; a second one raises an SQLException
		// without a message.
		Iterator<Object> parameters = array.iterator();
		Integer id = (Integer) parameters.next();
		if (parameters.hasNext()) {
			throw new SQLException();
		}

		// Releases statements left from an earlier call before new ones are prepared into the same
		// fields.
		close();
		StringBuilder query = new StringBuilder();
		query.append("SELECT EXCLUSIVE CLIENTE,CAMBIO,IMPORTE,");
		query.append("SITUACION,C.REMESA,C.ASIENTO,R.BANCO ");
		query.append("FROM COBROS,COBROSREM C,REMESAS R ");
		query.append("WHERE CODIGO=C.COBRO AND C.REMESA=R.CODIGO ");
		// A bill in any other status, or without a remittance link, yields no row and the error
		// below.
		query.append("AND (SITUACION='2' OR SITUACION='3') ");
		query.append("ORDER BY CODIGO INDEX CODIGO=?");
		selectBill = prepare(query.toString());
		selectBill.setObject(1, id);
		ResultSet resultSet = selectBill.executeQuery();
		if (!resultSet.next()) {
			throw new SQLException(
					"No se ha podido cambiar la situación del efecto a 'Al Cobro'.");
		}
		Integer clientId = (Integer) resultSet.getObject("CLIENTE");
		BigDecimal amount = resultSet.getBigDecimal("IMPORTE");
		// Remittance and bank figures use IMPORTE times CAMBIO rounded half-up to two decimals,
		// e.g. 100.00 × 1.16665 = 116.665 → 116.67, while client risk uses the raw IMPORTE.
		BigDecimal netAmount = amount.multiply(resultSet.getBigDecimal("CAMBIO"));
		netAmount = netAmount.setScale(2, RoundingMode.HALF_UP);
		Object status = resultSet.getObject("SITUACION");

		applyStatusChange(id, clientId, amount, status);
		updateRemittanceTotals(resultSet.getObject("C.REMESA"), status, netAmount);
		updateBankBalance(resultSet.getObject("R.BANCO"), netAmount);
		clearJournal(resultSet.getObject("C.ASIENTO"));
		close();
	}

	private void applyStatusChange(Integer billId, Integer clientId, BigDecimal amount,
			Object status) throws SQLException {

		// For status '3', every collection whose IMPAGADO holds this bill's code is deleted, and
		// the first one not in status '0' aborts the change.
		if (status.equals("3")) {
			deleteCollection = prepare("DELETE FROM COBROS WHERE CODIGO=?");
			selectUnpaid = prepare("SELECT EXCLUSIVE CODIGO,SITUACION,CLIENTE,"
					+ "IMPORTE,IMPAGASTO "
					+ "FROM COBROS "
					+ "ORDER BY IMPAGADO INDEX IMPAGADO=?");
			selectUnpaid.setObject(1, billId);
			ResultSet unpaids = selectUnpaid.executeQuery();
			while (unpaids.next()) {
				if (!unpaids.getObject("SITUACION").equals("0")) {
					throw new SQLException("No se puede cambiar la situación del "
							+ "efecto a 'Al Cobro' porque tras ser impagado "
							+ "generó al menos un cobro cuya situación ya no es "
							+ "'Pendiente'.");
				}
				deleteCollection.setObject(1, unpaids.getObject("CODIGO"));
				if (deleteCollection.executeUpdate() == 0) {
					throw new SQLException(
							"No se ha podido cambiar la situación del efecto "
							+ "a 'Al Cobro'.");
				}
				// Se descarga el riesgo de los impagos.
				if (unpaids.getBoolean("IMPAGASTO")) {
					// The amount comes off the deleted collection's own client, which is not
					// necessarily the bill's client.
					updateClientRisk(unpaids.getObject("CLIENTE"),
							unpaids.getBigDecimal("IMPORTE").negate());
				}
			}
		}
		else if (status.equals("2")) {
			// Puts IMPORTE back on the client's risk, the opposite of the negated amount
			// DueBillReader applies when it sets status '2'.
			updateClientRisk(clientId, amount);
		}
		updateBillStatus = prepare("UPDATE COBROS SET SITUACION='1',FECHAPAG=NULL "
				+ "WHERE CODIGO=?");
		updateBillStatus.setObject(1, billId);
		if (updateBillStatus.executeUpdate() == 0) {
			throw new SQLException("No se ha podido cambiar la situación del efecto "
					+ "a 'Al Cobro'.");
		}
	}

	private void updateClientRisk(Object clientId, BigDecimal amount)
			throws SQLException {

		// Built and attached to this session on first use; close() closes it but leaves the field
		// set, so later calls reuse it.
		if (clientRiskUpdater == null) {
			clientRiskUpdater = new AccountBalanceUpdater();
			clientRiskUpdater.attach(this);
		}
		clientRiskUpdater.applyBalance("C", (Integer) clientId, amount);
	}

	private void updateRemittanceTotals(Object remittanceId, Object status,
			BigDecimal amount) throws SQLException {

		remittanceUpdate = prepare("UPDATE REMESAS "
				+ "SET TOTPAG=TOTPAG-?,TOTIMP=TOTIMP-?,TOTALC=TOTALC+? "
				+ "WHERE CODIGO=?");

		// From '2' the amount leaves TOTPAG, from '3' it leaves TOTIMP, and both return it to
		// TOTALC; e.g. 116.67 from '3' gives TOTIMP-116.67, TOTPAG-0, TOTALC+116.67.
		if (status.equals("2")) {
			remittanceUpdate.setObject(1, amount);
			remittanceUpdate.setObject(2, DecimalConstants.ZERO);
		}
		else if (status.equals("3")) {
			remittanceUpdate.setObject(1, DecimalConstants.ZERO);
			remittanceUpdate.setObject(2, amount);
		}
		else {
			throw new SQLException("No se ha podido cambiar la situación del "
					+ "efecto a 'Al Cobro'.");
		}
		remittanceUpdate.setObject(3, amount);
		remittanceUpdate.setObject(4, remittanceId);
		if (remittanceUpdate.executeUpdate() == 0) {
			throw new SQLException("No se ha podido cambiar la situación del "
					+ "efecto a 'Al Cobro'.");
		}
	}

	// Devuelve los importes al riesgo del banco.
	private void updateBankBalance(Object bankId, BigDecimal amount)
			throws SQLException {

		// Adds the net amount back, reversing the subtraction DueBillReader makes on RACTUAL when
		// settling.
		bankUpdate = prepare("UPDATE BANCOS SET RACTUAL=RACTUAL+? WHERE CODIGO=?");
		bankUpdate.setObject(1, amount);
		bankUpdate.setObject(2, bankId);
		if (bankUpdate.executeUpdate() == 0) {
			throw new SQLException(
					"No se ha podido cambiar la situación del efecto a 'Al Cobro'.");
		}
	}

	private void clearJournal(Object journalHeaderId) throws SQLException {

		// A null C.ASIENTO means no entry was linked; otherwise the entry DueBillReader stored in
		// COBROSREM.ASIENTO is loaded by key and deleted.
		if (journalHeaderId != null) {
			if (journalHeader == null) {
				journalHeader = new JournalEntryEditor();
				journalHeader.attach(this);
			}
			journalHeader.clearState();
			journalHeader.fetchByKey(new Object[] { journalHeaderId });
			journalHeader.delete();
		}
	}

	@Override
	public void close() throws SQLException {

		// Statements are closed and nulled so the next call starts from empty fields; the two
		// helper objects are only closed.
		closeQuietly(selectBill);
		selectBill = null;
		closeQuietly(updateBillStatus);
		updateBillStatus = null;
		closeQuietly(selectUnpaid);
		selectUnpaid = null;
		closeQuietly(deleteCollection);
		deleteCollection = null;
		closeQuietly(remittanceUpdate);
		remittanceUpdate = null;
		closeQuietly(bankUpdate);
		bankUpdate = null;
		closeQuietly(journalHeader);
		closeQuietly(clientRiskUpdater);
	}
}
