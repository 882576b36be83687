/*
 * Deletes one TALONARIO row, chosen by type, bank, series and number, and undoes its effects. It
 * subtracts the row's amount from the linked DOMPAGOS total, resets each linked COBROS or PAGOS
 * entry and removes its link row, deletes the TALONARIO row, then deletes the journal entries
 * named in ASIENTOEMI and ASIENTOCAR. Statements are prepared on first use, kept in fields and
 * reused across calls until close releases them.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class ChequeDeleter extends SqlSession {

	//*** Constructor

	public ChequeDeleter() {
		super();
	}


	//*** Callback routines

	@Override
	public void processArray(XArray record) throws SQLException {
		// The record must hold exactly contip, banco, serie and numero, in that order and with
		// those types; a wrong type throws ClassCastException.
		Iterator i = record.iterator();
		String contip = (String) i.next();
		Integer banco = (Integer) i.next();
		String serie = (String) i.next();
		Integer numero = (Integer) i.next();
		assert !i.hasNext();

		deleteCheque(contip, banco, serie, numero);
	}


	//*** Public routines

	public void deleteCheque(String contip, Integer banco, String serie, Integer numero) throws SQLException {
		// CONTIP and both journal entry codes are read from the TALONARIO row before
		// deleteTalonario removes it, and the journal entries are deleted only after that row is
		// gone.
		ResultSet rset = queryTalonario(contip, banco, serie, numero);
		// tipo is the row's CONTIP column, not the contip argument (which is matched against
		// TIPO); it decides whether the COBROS or the PAGOS tables are used below.
		String tipo = rset.getString("CONTIP");
		Integer ain = (Integer) rset.getObject("ASIENTOEMI");
		Integer aca = (Integer) rset.getObject("ASIENTOCAR");
		reverseDompago(rset);
		removeEntries(tipo, contip, banco, serie, numero);
		deleteTalonario(contip, banco, serie, numero);
		auditDeletion(ain);
		auditDeletion(aca);
	}


	//*** Private routines

	private ResultSet queryTalonario(String contip, Integer banco, String serie, Integer numero) throws SQLException {
		if (talonarioQuery == null) {
			talonarioQuery = prepare("SELECT EXCLUSIVE CONTIP,FCARGO,ASIENTOEMI,ASIENTOCAR,IMPORTE,DOMPAGO "
			    + "FROM TALONARIO WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");
		}
		int j = 1;
		talonarioQuery.setObject(j++, contip);
		talonarioQuery.setObject(j++, banco);
		talonarioQuery.setObject(j++, serie);
		talonarioQuery.setObject(j++, numero);
		ResultSet rset = talonarioQuery.executeQuery();
		rset.next();
		// A row whose CONTIP is "C" can be deleted whatever FCARGO holds; a row of any other type
		// is refused once FCARGO has a value.
		if (!rset.getString("CONTIP").equals("C") && rset.getObject("FCARGO") != null) {
			throw new SQLException("No se puede borrar el cheque/pagaré porque está cargado.");
		}
		return rset;
	}

	private void reverseDompago(ResultSet rset) throws SQLException {
		// A null DOMPAGO skips the adjustment. Example: IMPORTE 150.00 with DOMPAGO 7 runs
		// TOTAL=TOTAL-150.00 on DOMPAGOS code 7, and if no row has code 7 the zero count throws an
		// SQLException without a message.
		Integer dpc = (Integer) rset.getObject("DOMPAGO");
		if (dpc != null) {
			if (dompagoUpdate == null) {
				dompagoUpdate = prepare("UPDATE DOMPAGOS SET TOTAL=TOTAL-? WHERE CODIGO=?");
			}
			dompagoUpdate.setObject(1, rset.getBigDecimal("IMPORTE"));
			dompagoUpdate.setObject(2, dpc);
			if (dompagoUpdate.executeUpdate() == 0) {
				throw new SQLException();
			}
		}
	}

	private void removeEntries(String tipo, String contip, Integer banco, String serie, Integer numero)
	    throws SQLException
	{
		ResultSet rset = queryEntries(tipo, contip, banco, serie, numero);
		// For each linked entry, trackReturned works on the fetched SITUACION, then the entry is
		// set back to SITUACION '0' with FECHAPAG cleared, and its link row is deleted.
		while (rset.next()) {
			trackReturned(rset);
			Integer cpc = (Integer) rset.getObject("E.CODIGO");
			resetEntry(tipo, cpc);
			deleteEntryLink(tipo, cpc);
		}
	}

	private ResultSet queryEntries(String tipo, String contip, Integer banco, String serie, Integer numero)
	    throws SQLException
	{
		PreparedStatement ps;
		// Cobros are joined to contacts of fixed type 'C', while pagos take the contact type from
		// the entry's CONTIP; the four markers belong to the INDEX clause.
		if (tipo.equals("C")) {
			if (cobrosQuery == null) {
				cobrosQuery = prepare("SELECT EXCLUSIVE E.CODIGO,E.IMPORTE,E.SITUACION,C.TIPO,C.CODIGO "
				    + "FROM COBROSTAL,COBROS E,CONTACTOS C "
				    + "WHERE COBRO=E.CODIGO AND 'C'=C.TIPO AND E.CLIENTE=C.CODIGO "
				    + "ORDER BY TIPO,BANCO,SERIE,NUMERO,COBRO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
			}
			ps = cobrosQuery;
		} else {
			assert tipo.equals("P") || tipo.equals("A");
			if (pagosQuery == null) {
				pagosQuery = prepare("SELECT EXCLUSIVE E.CODIGO,E.IMPORTE,E.SITUACION,C.TIPO,C.CODIGO "
				    + "FROM PAGOSTAL,PAGOS E,CONTACTOS C "
				    + "WHERE PAGO=E.CODIGO AND E.CONTIP=C.TIPO AND E.CONCOD=C.CODIGO "
				    + "ORDER BY TIPO,BANCO,SERIE,NUMERO,PAGO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
			}
			ps = pagosQuery;
		}
		int j = 1;
		ps.setObject(j++, contip);
		ps.setObject(j++, banco);
		ps.setObject(j++, serie);
		ps.setObject(j++, numero);
		return ps.executeQuery();
	}

	private void resetEntry(String tipo, Integer cpc) throws SQLException {
		PreparedStatement ps;
		if (tipo.equals("C")) {
			if (cobrosResetUpdate == null) {
				cobrosResetUpdate = prepare("UPDATE COBROS SET SITUACION='0',FECHAPAG=NULL WHERE CODIGO=?");
			}
			ps = cobrosResetUpdate;
		} else {
			assert tipo.equals("P") || tipo.equals("A");
			if (pagosResetUpdate == null) {
				pagosResetUpdate = prepare("UPDATE PAGOS SET SITUACION='0',FECHAPAG=NULL WHERE CODIGO=?");
			}
			ps = pagosResetUpdate;
		}
		ps.setObject(1, cpc);
		// An update count of zero means no entry has that code, and the whole deletion stops with
		// an SQLException.
		if (ps.executeUpdate() == 0) {
			throw new SQLException("No se ha podido borrar el cheque/pagaré.");
		}
	}

	private void deleteEntryLink(String tipo, Integer cpc) throws SQLException {
		PreparedStatement ps;
		if (tipo.equals("C")) {
			if (cobrosLinkDelete == null) {
				cobrosLinkDelete = prepare("DELETE FROM COBROSTAL WHERE COBRO=?");
			}
			ps = cobrosLinkDelete;
		} else {
			assert tipo.equals("P") || tipo.equals("A");
			if (pagosLinkDelete == null) {
				pagosLinkDelete = prepare("DELETE FROM PAGOSTAL WHERE PAGO=?");
			}
			ps = pagosLinkDelete;
		}
		ps.setObject(1, cpc);
		if (ps.executeUpdate() == 0) {
			throw new SQLException("No se ha podido borrar el cheque/pagaré.");
		}
	}

	private void deleteTalonario(String contip, Integer banco, String serie, Integer numero) throws SQLException {
		if (talonarioDelete == null) {
			talonarioDelete = prepare("DELETE FROM TALONARIO WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");
		}
		int j = 1;
		talonarioDelete.setObject(j++, contip);
		talonarioDelete.setObject(j++, banco);
		talonarioDelete.setObject(j++, serie);
		talonarioDelete.setObject(j++, numero);
		if (talonarioDelete.executeUpdate() == 0) {
			throw new SQLException("No se ha podido borrar el cheque/pagaré.");
		}
	}

	private void auditDeletion(Integer codigo) throws SQLException {
		// A null code means the cheque has no such journal entry. The editor is created and
		// attached to this session once, then cleared before each fetch.
		if (codigo != null) {
			if (auditor == null) {
				auditor = new JournalEntryEditor();
				auditor.attach(this);
			}
			auditor.clearState();
			auditor.fetchByKey(new Object[] { codigo });
			auditor.delete();
		}
	}

	private void trackReturned(ResultSet rset) throws SQLException {
		// Only entries with SITUACION "2" pass their contact type, contact code and amount to
		// applyBalance.
		if (rset.getObject("E.SITUACION").equals("2")) {
			if (returnedLog == null) {
				returnedLog = new AccountBalanceUpdater();
				returnedLog.attach(this);
			}
			returnedLog.applyBalance(rset.getString("C.TIPO"), (Integer) rset.getObject("C.CODIGO"),
			    rset.getBigDecimal("E.IMPORTE"));
		}
	}


	//*** Object routines

	@Override
	public void close() throws SQLException {
		// Each statement is closed and its field set to null, so a later call prepares it again.
		closeQuietly(talonarioQuery);
		talonarioQuery = null;
		closeQuietly(talonarioDelete);
		talonarioDelete = null;
		closeQuietly(dompagoUpdate);
		dompagoUpdate = null;
		closeQuietly(pagosQuery);
		pagosQuery = null;
		closeQuietly(pagosLinkDelete);
		pagosLinkDelete = null;
		closeQuietly(pagosResetUpdate);
		pagosResetUpdate = null;
		closeQuietly(cobrosQuery);
		cobrosQuery = null;
		closeQuietly(cobrosLinkDelete);
		cobrosLinkDelete = null;
		closeQuietly(cobrosResetUpdate);
		cobrosResetUpdate = null;
		closeQuietly(auditor);
		closeQuietly(returnedLog);
	}


	//*** Private data

	private PreparedStatement talonarioQuery;
	private PreparedStatement talonarioDelete;
	private PreparedStatement dompagoUpdate;
	private PreparedStatement pagosQuery;
	private PreparedStatement pagosLinkDelete;
	private PreparedStatement pagosResetUpdate;
	private PreparedStatement cobrosQuery;
	private PreparedStatement cobrosLinkDelete;
	private PreparedStatement cobrosResetUpdate;
	private AccountBalanceUpdater returnedLog;
	private JournalEntryEditor auditor;

}
