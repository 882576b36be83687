/*
 * Undoes the collection of a single receipt. cancelReceipt loads the receipt row, joined to its
 * collection group and accounting entry, and requires it to be collected (SITUACION '2'). It then
 * sets the receipt back to pending and applies its amount to the client's balance. Next it deletes
 * any cash record for the receipt and, when the group has an entry, rebuilds that entry from the
 * receipts still in the group. The ResultSet from loadReceiptForCancel stays open and is read by
 * the later steps, so selectReceiptStatement must not run again before cancelReceipt finishes.
 */
package app.accounting;

import client.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import client.jdbc.SqlSession;
import lib.util.XArray;
import lib.util.XDate;

public class ReceiptCanceller extends SqlSession {

	/**
	 * Statements are prepared lazily on first use and closed and nulled by close().
	 */
	private PreparedStatement updateSituationStatement, selectReceiptStatement;
	private PreparedStatement deleteGroupLinkStatement, checkRemittanceStatement;
	private PreparedStatement selectGroupStatement, selectEntryStatement, deleteEntryStatement;
	private PreparedStatement deleteCashStatement, checkChequeStatement;
	private AccountBalanceUpdater customerBalance;
	private JournalLineEditor entryBuilder;

	@Override
	public void processArray(final XArray arr) throws SQLException {
		assert arr.size() == 1;
		final Integer receiptId = (Integer)arr.get(0);
		cancelReceipt(receiptId);
	}

	/**
	 * Steps run in this order: load the receipt, reset its state, update the balance, remove the
	 * cash record, reverse the accounting.
	 */
	public void cancelReceipt(final Integer receiptId) throws SQLException {
		
		// Leer datos de contabilidad, situación y cliente del cobro
		final ResultSet rset = loadReceiptForCancel(receiptId);
		
		// Devolver el cobro a pendiente
		resetReceiptSituation(receiptId);
		
		// Actualizar saldos de la cuenta del cliente
		registerCustomerBalance(rset);
		
		// Borrar vencimiento de caja
		deleteCashEntry(receiptId);
		
		// Borrar vencimiento de contabilidad
		reverseAccounting(receiptId, rset);
		
	}
	
	private ResultSet loadReceiptForCancel(final Integer receiptId) throws SQLException {
		// Seleccionar datos de contabilidad del cobro (cobro bloqueado)
		if (selectReceiptStatement == null)
			selectReceiptStatement = prepare("SELECT EXCLUSIVE SITUACION,CLIENTE,IMPORTE,"
				+ "G.ASIENTO,C.GRUPO,G.CONCEP,G.CONTRAP,A.FECHA FROM COBROS,COBROSG C,GCOBROS G,ASIENTOS A "
				+ "WHERE CODIGO=? AND CODIGO*=C.COBRO AND C.GRUPO=G.CODIGO AND G.ASIENTO=A.CODIGO");
		selectReceiptStatement.setObject(1, receiptId);
		ResultSet rset = selectReceiptStatement.executeQuery();
		rset.next();
		// Comprobar la situación del cobro
		if (!"2".equals(rset.getObject("SITUACION")))
			throw new SQLException("No se ha podido modificar el cobro.");
		// The ResultSet is returned positioned on the receipt row; registerCustomerBalance and
		// reverseAccounting read their columns from it.
		return rset;
	}
	
	private void resetReceiptSituation(final Integer receiptId) throws SQLException {
		// Devolver el cobro a pendiente
		if (updateSituationStatement == null)
			updateSituationStatement = prepare("UPDATE COBROS SET SITUACION='0',FECHAPAG=NULL WHERE CODIGO=?");
		updateSituationStatement.setObject(1, receiptId);
		// The reset runs before the remittance and cheque checks. A receipt belonging to a
		// remittance or a cheque still makes the method throw, with a specific message.
		if (updateSituationStatement.executeUpdate() == 0)
			throw new SQLException("No se ha podido modificar el cobro.");
		
		// Comprobar remesa
		if (checkRemittanceStatement == null)
			checkRemittanceStatement = prepare("SELECT COBRO FROM COBROSREM WHERE COBRO=?");
		checkRemittanceStatement.setObject(1, receiptId);
		if (checkRemittanceStatement.executeQuery().next())
			throw new SQLException("No se ha podido modificar el cobro.\nPertenece a una remesa.");
		
		// Comprobar cheque o pagaré
		if (checkChequeStatement == null)
			checkChequeStatement = prepare("SELECT COBRO FROM COBROSTAL WHERE COBRO=?");
		checkChequeStatement.setObject(1, receiptId);
		if (checkChequeStatement.executeQuery().next())
			throw new SQLException("No se ha podido modificar el cobro.\nPertenece a un cheque o pagaré.");
		
	}
	
	private void registerCustomerBalance(final ResultSet rset) throws SQLException {
		// Actualizar saldos de la cuenta del cliente
		if (customerBalance == null)
			(customerBalance = new AccountBalanceUpdater()).attach(this);
		// Uses the CLIENTE and IMPORTE values read earlier from the locked receipt row.
		customerBalance.applyBalance("C", (Integer)rset.getObject("CLIENTE"), (BigDecimal)rset.getObject("IMPORTE"));
	}
	
	private void reverseAccounting(final Integer receiptId, final ResultSet rset) throws SQLException {
		
		// A receipt whose group has no accounting entry needs no accounting reversal.
		final Integer entryId = (Integer)rset.getObject("G.ASIENTO");
		if (entryId == null)
			return;
		final Integer groupId = (Integer)rset.getObject("C.GRUPO");
		final Integer concept = (Integer)rset.getObject("G.CONCEP");
		final String counterpart = rset.getString("G.CONTRAP");
		final XDate entryDate = (XDate)rset.getObject("A.FECHA");

		// Borrar vinculación del cobro con el grupo de cobro
		deleteGroupLinks(receiptId);
		
		// Borrar líneas de asiento contable
		deleteEntryLines(entryId);
		
		// Crear líneas de asiento contable
		createEntryLines(groupId, entryId, concept, counterpart, entryDate);
		
	}
	
	private void deleteGroupLinks(final Integer receiptId) throws SQLException {
		// Borrar vinculación del cobro con el grupo de cobro
		if (deleteGroupLinkStatement == null)
			deleteGroupLinkStatement = prepare("DELETE FROM COBROSG WHERE COBRO=?");
		deleteGroupLinkStatement.setObject(1, receiptId);
		if (deleteGroupLinkStatement.executeUpdate() == 0)
			throw new SQLException("No se ha podido modificar el cobro.");
	}
	
	private void createEntryLines(final Integer groupId, final Integer entryId,
			final Integer concept, final String counterpart, final XDate entryDate) throws SQLException {
		// Crear líneas de asiento contable
		if (selectGroupStatement == null)
			selectGroupStatement = prepare(
				"SELECT CO.IMPORTE,CO.CAMBIO,CO.DOCUMENTO,CN.CUENTA FROM "
				+ "COBROSG,COBROS CO,CLIENTES CL,CONTACTOS CN WHERE "
				+ "COBRO=CO.CODIGO AND CO.CLIENTE=CL.CODIGO "
				+ "AND CL.TIPO=CN.TIPO AND CL.CODIGO=CN.CODIGO "
				+ "ORDER BY GRUPO INDEX GRUPO=?");
		selectGroupStatement.setObject(1, groupId);
		ResultSet rset = selectGroupStatement.executeQuery();
		int line = 1;
		BigDecimal total = DecimalConstants.ZERO;
		while (rset.next()) {
			
			int p = 1;
			final BigDecimal amount = rset.getBigDecimal(p++);
			final BigDecimal rate = rset.getBigDecimal(p++);
			final String document = rset.getString(p++);
			final String account = rset.getString(p++);
			
			final BigDecimal importe = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
			total = total.add(importe);
			addEntryLine(entryId, line++, entryDate, account, concept, document,
				counterpart, false, importe);
		}
		// line stays 1 only when no receipts remain in the group, and then the entry itself is
		// deleted.
		if (line > 1) {
			addEntryLine(entryId, line, entryDate, counterpart, concept, null,
				null, true, total);
		} else {
			// Si el asiento no tiene líneas, borrarlo
			deleteEntry(entryId);
		}
	}
	
	private void addEntryLine(final Integer entryId, int line, final XDate entryDate,
			final String account, final Integer concept,
			final String document, final String counterpart, final boolean isDebit,
			final BigDecimal amount) throws SQLException {
		// One JournalLineEditor is created on first use and reused for every line; reset() clears
		// it before each new row is filled.
		if (entryBuilder == null)
			(entryBuilder = new JournalLineEditor()).attach(this);
		entryBuilder.reset();
		final SQLRow row = entryBuilder.getRow();
		row.set("ASIENTO", entryId);
		row.set("LINEA", line);
		row.set("FECHA", entryDate);
		row.set("CUENTA", account);
		row.set("CONCEP", concept);
		row.set("DOCUM", document);
		row.set("CONTRAP", counterpart);
		row.set("ESDEBE", isDebit);
		row.set("VALOR", amount);
		// The filled row is handed to refreshImputation, which is called once per line.
		entryBuilder.refreshImputation();
	}
	
	private void deleteEntry(final Integer entryId) throws SQLException {
		// Borrar asiento contable
		if (deleteEntryStatement == null)
			deleteEntryStatement = prepare("DELETE FROM ASIENTOS WHERE CODIGO=?");
		deleteEntryStatement.setObject(1, entryId);
		if (deleteEntryStatement.executeUpdate() == 0)
			throw new SQLException("No se ha podido modificar el cobro.");
	}
	
	private void deleteCashEntry(final Integer receiptId) throws SQLException {
		// Borrar vencimiento de caja
		if (tableExists("CAJASCOB")) {
			if (deleteCashStatement == null)
				deleteCashStatement = prepare("DELETE FROM CAJASCOB WHERE COBRO=?");
			deleteCashStatement.setObject(1, receiptId);
			// The row count is ignored, so a receipt without a cash record is not an error.
			// Installations without the CAJASCOB table skip this step entirely.
			deleteCashStatement.executeUpdate();
		}
	}
	
	/**
	 * Loads each existing line of the entry into the editor's original row and calls
	 * renumberLines(false) once per line. The ordering makes the highest line number come first.
	 */
	private void deleteEntryLines(final Integer entryId) throws SQLException {
		
		// Crear gestor de líneas de asiento contable
		if (entryBuilder == null)
			(entryBuilder = new JournalLineEditor()).attach(this);
		entryBuilder.reset();
		final SQLRow row = entryBuilder.getOriginalRow();
		
		// Buscar asiento contable
		if (selectEntryStatement == null)
			selectEntryStatement = prepare("SELECT EXCLUSIVE * FROM APUNTES "
				+ "ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?");
		
		selectEntryStatement.setObject(1, entryId);
		final ResultSet rset = selectEntryStatement.executeQuery();
		while (rset.next()) {
			row.set(rset);
			entryBuilder.renumberLines(false);
		}
		
	}
	
	@Override
	public void close() throws SQLException {
		closeQuietly(updateSituationStatement); updateSituationStatement = null;
		closeQuietly(selectReceiptStatement); selectReceiptStatement = null;
		closeQuietly(deleteGroupLinkStatement); deleteGroupLinkStatement = null;
		closeQuietly(checkRemittanceStatement); checkRemittanceStatement = null;
		closeQuietly(selectGroupStatement); selectGroupStatement = null;
		closeQuietly(selectEntryStatement); selectEntryStatement = null;
		closeQuietly(deleteEntryStatement); deleteEntryStatement = null;
		closeQuietly(deleteCashStatement); deleteCashStatement = null;
		closeQuietly(checkChequeStatement); checkChequeStatement = null;
		// entryBuilder and customerBalance are closed but keep their references.
		closeQuietly(entryBuilder);
		closeQuietly(customerBalance);
	}

}
