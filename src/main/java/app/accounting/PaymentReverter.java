/*
 * Reverts one paid payment given its code. The payment must not appear in PAGOSTAL or PAGOSORDEN
 * and must be in state '2'. It is reset to '0' with no payment date, and its amount is added back
 * to the contact's balance. If it belongs to a group that has an entry, it is removed from the
 * group, and that entry's lines are rebuilt from the remaining payments, or the entry is deleted
 * when none remain. The ResultSet from loadPayment stays positioned on the payment row and feeds
 * each later step, and close releases all statements before and after the work.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

public class PaymentReverter extends SqlSession
{
	private PreparedStatement resetStatement;
	private PreparedStatement queryStatement;
	private PreparedStatement deleteGroupStatement;
	private PreparedStatement checkChequeStatement;
	private PreparedStatement checkOrderStatement;
	private PreparedStatement queryLinesStatement;
	private PreparedStatement queryEntriesStatement;
	private PreparedStatement deleteEntryStatement;
	private PaymentBatch ledger;
	private JournalLineEditor journal;


	@Override
	public void processArray(XArray array)
		throws SQLException
	{
		// Each step prepares a fresh statement into its field, so closing first clears statements
		// left by an earlier call that failed midway.
		close();
		assert array.size()==1;
		Integer paymentId=(Integer)array.get(0);
		if (ledger==null)
		{
			(ledger=new PaymentBatch()).attach(this);
		}
		// rs stays open on the payment row while the next three steps read its columns.
		ResultSet rs=loadPayment(paymentId);
		resetSituation(paymentId,rs);
		reverseBalance(rs);
		reverseGroup(paymentId,rs);
		close();
	}


	private ResultSet loadPayment(Integer paymentId)
		throws SQLException
	{
		// The *= outer joins keep the payment row even when it has no group, leaving G.ASIENTO and
		// the other group columns null, which reverseGroup checks.
		queryStatement=prepare("SELECT EXCLUSIVE SITUACION,CONTIP,CONCOD,CAMBIO,IMPORTE,G.ASIENTO,P.GRUPO,G.CONCEP,G.CONTRAP,A.FECHA FROM PAGOS,PAGOSG P,GPAGOS G,ASIENTOS A WHERE CODIGO=? AND CODIGO*=P.PAGO AND P.GRUPO*=G.CODIGO AND G.ASIENTO*=A.CODIGO");
		queryStatement.setObject(1,paymentId);
		ResultSet rs=queryStatement.executeQuery();
		if (!rs.next())
		{
			throw new SQLException("No se ha podido modificar el pago.");
		}
		// Both checks run before any update, so a payment linked to a cheque or order fails with
		// nothing changed.
		checkCheque(paymentId);
		checkOrder(paymentId);
		return rs;
	}


	private void resetSituation(Integer paymentId,ResultSet rs)
		throws SQLException
	{
		// Only state '2', the state PaymentOrderBuilder.markPaid writes, can be reverted.
		if (!rs.getObject("SITUACION").equals("2"))
		{
			throw new SQLException("No se ha podido modificar el pago.");
		}
		resetStatement=prepare("UPDATE PAGOS SET SITUACION='0',FECHAPAG=NULL WHERE CODIGO=?");
		resetStatement.setObject(1,paymentId);
		if (resetStatement.executeUpdate()==0)
		{
			throw new SQLException("No se ha podido modificar el pago.");
		}
	}


	private void checkCheque(Integer paymentId)
		throws SQLException
	{
		checkChequeStatement=prepare("SELECT TIPO,BANCO,SERIE,NUMERO FROM PAGOSTAL WHERE PAGO=?");
		checkChequeStatement.setObject(1,paymentId);
		ResultSet rs=checkChequeStatement.executeQuery();
		if (rs.next())
		{
			throw new SQLException("No se ha podido modificar el pago.\nPertenece a un cheque o pagaré: "+rs.getObject("TIPO")+"."+rs.getObject("BANCO")+"."+rs.getObject("SERIE")+"."+rs.getObject("NUMERO"));
		}
	}


	private void checkOrder(Integer paymentId)
		throws SQLException
	{
		checkOrderStatement=prepare("SELECT ORDEN FROM PAGOSORDEN WHERE PAGO=?");
		checkOrderStatement.setObject(1,paymentId);
		ResultSet rs=checkOrderStatement.executeQuery();
		if (rs.next())
		{
			throw new SQLException("No se ha podido modificar el pago.\nPertenece a la orden de pago "+rs.getObject("ORDEN")+".");
		}
	}


	private void reverseBalance(ResultSet rs)
		throws SQLException
	{
		// The amount is added back as a positive value, cancelling the negation applied when the
		// payment was made.
		ledger.addContactBalance(rs.getString("CONTIP"),(Integer)rs.getObject("CONCOD"),rs.getBigDecimal("IMPORTE"));
	}


	private void reverseGroup(Integer paymentId,ResultSet rs)
		throws SQLException
	{
		Integer entryId=(Integer)rs.getObject("G.ASIENTO");
		// A payment outside any group, or in a group with no entry, needs nothing further.
		if (entryId==null)
		{
			return;
		}
		Integer groupId=(Integer)rs.getObject("P.GRUPO");
		Integer concept=(Integer)rs.getObject("G.CONCEP");
		String counterpart=rs.getString("G.CONTRAP");
		XDate date=(XDate)rs.getObject("A.FECHA");
		// The link is deleted before the rebuild, so the lines query below no longer finds this
		// payment.
		deleteGroup(paymentId);
		regenerateEntry(groupId,entryId,concept,counterpart,date);
	}


	private void deleteGroup(Integer paymentId)
		throws SQLException
	{
		deleteGroupStatement=prepare("DELETE FROM PAGOSG WHERE PAGO=?");
		deleteGroupStatement.setObject(1,paymentId);
		if (deleteGroupStatement.executeUpdate()==0)
		{
			throw new SQLException("No se ha podido modificar el pago.");
		}
	}


	private void regenerateEntry(Integer groupId,Integer entryId,Integer concept,String counterpart,XDate date)
		throws SQLException
	{
		loadEntries(entryId);
		queryLinesStatement=prepare("SELECT PAGO,P.IMPORTE,P.CAMBIO,P.DOCUMENTO,C.CUENTA FROM PAGOSG,PAGOS P,CONTACTOS C WHERE PAGO=P.CODIGO AND P.CONTIP=C.TIPO AND P.CONCOD=C.CODIGO ORDER BY GRUPO INDEX GRUPO=?");
		queryLinesStatement.setObject(1,groupId);
		ResultSet rs=queryLinesStatement.executeQuery();
		int line=1;
		BigDecimal total=DecimalConstants.ZERO;
		while (rs.next())
		{
			Integer paymentId=(Integer)rs.getObject("PAGO");
			String document=rs.getString("P.DOCUMENTO");
			String contactAccount=rs.getString("C.CUENTA");
			// The amount is CAMBIO times IMPORTE, rounded half-up to 2 decimals; for example, 1.1
			// × 10.005 = 11.0055 becomes 11.01.
			BigDecimal amount=rs.getBigDecimal("P.CAMBIO").multiply(rs.getBigDecimal("P.IMPORTE")).setScale(2,RoundingMode.HALF_UP);
			total=total.add(amount);
			line=ledger.postPayment(paymentId,entryId,line,date,contactAccount,concept,document,counterpart,amount,null);
		}
		// With no payments left in the group the whole entry is removed
		if (line>1)
		{
			// The closing line goes at the number postPayment left and carries the sum of the
			// converted amounts.
			postEntryLine(entryId,line,date,counterpart,concept,null,null,false,total);
		}
		else
		{
			deleteEntryStatement=prepare("DELETE FROM ASIENTOS WHERE CODIGO=?");
			deleteEntryStatement.setObject(1,entryId);
			if (deleteEntryStatement.executeUpdate()==0)
			{
				// If no ASIENTOS row is deleted, the revert fails.
				throw new SQLException("No se ha podido modificar el pago.");
			}
		}
	}


	/**
	 * Passes each existing APUNTES line of the entry, in LINEA order, through the editor's
	 * original row, calling renumberLines(false) once per line.
	 */
	private void loadEntries(Integer entryId)
		throws SQLException
	{
		if (journal==null)
		{
			(journal=new JournalLineEditor()).attach(this);
		}
		journal.reset();
		SQLRow row=journal.getOriginalRow();
		queryEntriesStatement=prepare("SELECT EXCLUSIVE * FROM APUNTES ORDER BY ASIENTO,LINEA INDEX ASIENTO=?");
		queryEntriesStatement.setObject(1,entryId);
		ResultSet rs=queryEntriesStatement.executeQuery();
		while (rs.next())
		{
			row.set(rs);
			journal.renumberLines(false);
		}
	}


	private void postEntryLine(Integer entryId,int line,XDate date,String account,Integer concept,String document,String counterpart,boolean isDebit,BigDecimal value)
		throws SQLException
	{
		// A zero value posts nothing; for example, a group whose converted amounts sum to 0.00
		// gets no closing line.
		if (value.signum()==0)
		{
			return;
		}
		if (journal==null)
		{
			(journal=new JournalLineEditor()).attach(this);
		}
		journal.reset();
		SQLRow row=journal.getRow();
		row.set("ASIENTO",entryId);
		row.set("LINEA",Integer.valueOf(line));
		row.set("FECHA",date);
		row.set("CUENTA",account);
		row.set("CONCEP",concept);
		row.set("DOCUM",document);
		row.set("CONTRAP",counterpart);
		row.set("ESDEBE",Boolean.valueOf(isDebit));
		row.set("VALOR",value);
		journal.refreshImputation();
	}


	@Override
	public void close()
		throws SQLException
	{
		closeQuietly(resetStatement);
		resetStatement=null;
		closeQuietly(queryStatement);
		queryStatement=null;
		closeQuietly(deleteGroupStatement);
		deleteGroupStatement=null;
		closeQuietly(checkChequeStatement);
		checkChequeStatement=null;
		closeQuietly(checkOrderStatement);
		checkOrderStatement=null;
		closeQuietly(queryLinesStatement);
		queryLinesStatement=null;
		closeQuietly(queryEntriesStatement);
		queryEntriesStatement=null;
		closeQuietly(deleteEntryStatement);
		deleteEntryStatement=null;
		closeQuietly(ledger);
		closeQuietly(journal);
	}
}
