/*
 * Deletes one remittance after returning each linked collection to status '0' and removing its
 * COBROSREM link. Every linked collection must be in status '1', and the first that is not raises
 * an SQLException. After that, the bank's RACTUAL drops by the remittance's three totals, the
 * REMESAS row is deleted and its journal entry, if any, is removed.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class RemittanceDeleter extends SqlSession {

	private PreparedStatement selectRemittance;
	private PreparedStatement deleteRemittance;
	private PreparedStatement bankUpdate;
	private PreparedStatement collectionsSelect;
	private PreparedStatement deleteLink;
	private PreparedStatement billReset;
	private JournalEntryEditor journalHeader;

	@Override
	public void processArray(XArray array) throws SQLException {

		Iterator<Object> parameters = array.iterator();
		// Exactly one parameter, the remittance code; a second one raises an SQLException without
		// a message.
		Integer id = (Integer) parameters.next();
		if (parameters.hasNext()) {
			throw new SQLException();
		}

		close();
		selectRemittance = prepare("SELECT EXCLUSIVE BANCO,TOTALC,TOTPAG,TOTIMP,"
				+ "ASIENTO FROM REMESAS WHERE CODIGO=?");
		selectRemittance.setObject(1, id);
		ResultSet resultSet = selectRemittance.executeQuery();
		// An unknown remittance code stops here, before any change.
		if (!resultSet.next()) {
			throw new SQLException("No se ha podido borrar la remesa.");
		}
		BigDecimal totalIncome = resultSet.getBigDecimal("TOTALC");
		BigDecimal totalPayment = resultSet.getBigDecimal("TOTPAG");
		BigDecimal totalUnpaid = resultSet.getBigDecimal("TOTIMP");
		Integer bankId = (Integer) resultSet.getObject("BANCO");
		Integer journalHeaderId = (Integer) resultSet.getObject("ASIENTO");

		billReset = prepare("UPDATE COBROS SET SITUACION='0',FECHAPAG=NULL "
				+ "WHERE CODIGO=?");
		deleteLink = prepare("DELETE FROM COBROSREM WHERE COBRO=?");
		collectionsSelect = prepare("SELECT EXCLUSIVE COBRO,C.CLIENTE,C.IMPORTE,"
				+ "C.SITUACION "
				+ "FROM COBROSREM,COBROS C "
				+ "WHERE COBRO=C.CODIGO ORDER BY REMESA INDEX REMESA=?");
		collectionsSelect.setObject(1, id);
		resultSet = collectionsSelect.executeQuery();
		// Each collection is reset and unlinked as soon as it is read, so a failing status check
		// can come after earlier rows were already changed.
		while (resultSet.next()) {
			if (!resultSet.getObject("C.SITUACION").equals("1")) {
				throw new SQLException("No se ha podido borrar la remesa porque "
						+ "tiene cobros pagados o impagados.");
			}
			Integer collectionId = (Integer) resultSet.getObject("COBRO");

			// Vuelve a poner el cobro 'Pendiente'.
			billReset.setObject(1, collectionId);
			if (billReset.executeUpdate() == 0) {
				throw new SQLException("No se ha podido borrar la remesa.");
			}

			// Desvincula el cobro de la remesa.
			deleteLink.setObject(1, collectionId);
			if (deleteLink.executeUpdate() == 0) {
				throw new SQLException("No se ha podido borrar la remesa.");
			}
		}

		bankUpdate = prepare("UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?");
		// The sum of TOTALC, TOTPAG and TOTIMP leaves RACTUAL; e.g. 500.00, 200.00 and 50.00 take
		// 750.00 off the bank.
		bankUpdate.setObject(1, totalIncome.add(totalPayment).add(totalUnpaid));
		bankUpdate.setObject(2, bankId);
		if (bankUpdate.executeUpdate() == 0) {
			throw new SQLException("No se ha podido borrar la remesa.");
		}

		deleteRemittance = prepare("DELETE FROM REMESAS WHERE CODIGO=?");
		deleteRemittance.setObject(1, id);
		if (deleteRemittance.executeUpdate() == 0) {
			throw new SQLException("No se ha podido borrar la remesa.");
		}

		// ASIENTO was read before the remittance row was deleted, so the entry can still be loaded
		// by key here.
		if (journalHeaderId != null) {
			if (journalHeader == null) {
				journalHeader = new JournalEntryEditor();
				journalHeader.attach(this);
			}
			journalHeader.clearState();
			journalHeader.fetchByKey(new Object[] { journalHeaderId });
			journalHeader.delete();
		}
		// Releases the statements; the journal editor is closed but kept for reuse by later calls.
		close();
	}

	@Override
	public void close() throws SQLException {

		closeQuietly(selectRemittance);
		selectRemittance = null;
		closeQuietly(deleteRemittance);
		deleteRemittance = null;
		closeQuietly(bankUpdate);
		bankUpdate = null;
		closeQuietly(billReset);
		billReset = null;
		closeQuietly(collectionsSelect);
		collectionsSelect = null;
		closeQuietly(deleteLink);
		deleteLink = null;
		closeQuietly(journalHeader);
	}
}
