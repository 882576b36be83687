/*
 * Runs a payment order as a cursor-style session: processArray stores the parameters and resets
 * state, then repeated fetchRow calls do the work. In summary mode the string argument is an SQL
 * condition, and a single fetchRow returns the sum of the matching IMPORTE values. Otherwise the
 * first fetchRow inserts the ORDENESPAGO row and returns its id; it first creates a diary entry
 * when hasDraft is set. Each later call takes pending payments from either a list of codes or the
 * condition, marks them paid, lowers the contact balance, links them to the order, posts journal
 * lines and returns the running total. Once close runs, fetchRow returns null.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class PaymentOrderBuilder extends RowTypedSession
{
	private PreparedStatement updateStatement;
	private PreparedStatement orderStatement;
	private PreparedStatement orderLinkStatement;
	private PaymentBatch ledger;
	private XDate date;
	private XDate paymentDate;
	private Integer bank;
	private Integer accountCode;
	private String accountType;
	private Object source;
	/**
	 * When true, the order gets a diary entry and each payment gets journal lines, and counter
	 * then holds the next free line number.
	 */
	private boolean hasDraft;
	private boolean summaryOnly;
	private Iterator sourceIterator;
	private ResultSet resultSet;
	/**
	 * Null means the order row has not been inserted yet. fetchRow uses this as its phase flag,
	 * and close resets it.
	 */
	private BigDecimal runningTotal;
	private Integer referenceNumber;
	private Integer counter;
	private Integer orderId;
	/**
	 * Set by processArray and cleared by close. While it is false, fetchRow returns null, which
	 * ends the caller's loop.
	 */
	private boolean started;
	/**
	 * The same single-column row is returned by every fetchRow, so its TOTAL value is overwritten
	 * on the next call.
	 */
	private final SQLRow resultRow;
	private PreparedStatement selectStatement;
	private static final SQLRowType orderType = new SQLRowType();
	private static final SQLRowType totalType = new SQLRowType();


	public PaymentOrderBuilder()
	{
		resultRow = newRowOf(totalType);
	}


	@Override
	public void processArray(XArray array)
		throws SQLException
	{
		Iterator iterator=array.iterator();
		Object param=iterator.next();
		// A single string argument only asks for the total of the matching payments
		summaryOnly=param instanceof String;
		if (summaryOnly)
		{
			source=(String)param;
		}
		else
		{
			date=(XDate)param;
			paymentDate=(XDate)iterator.next();
			bank=(Integer)iterator.next();
			hasDraft=((Boolean)iterator.next()).booleanValue();
			accountCode=(Integer)iterator.next();
			accountType=(String)iterator.next();
			source=iterator.next();
			summaryOnly=false;
		}
		assert !iterator.hasNext();
		// close discards statements and results from an earlier run and clears started, so started
		// must be set after it.
		close();
		started=true;
		if (ledger==null)
		{
			(ledger=new PaymentBatch()).attach(this);
		}
	}


	private void fetchReference()
		throws SQLException
	{
		if (hasDraft)
		{
			referenceNumber=ledger.createDiaryEntry(paymentDate);
			counter=1;
		}
		else
		{
			// Without a draft, the order's ASIENTO is written as null and postJournal posts
			// nothing.
			referenceNumber=counter=null;
		}
	}


	private void insertOrder()
		throws SQLException
	{
		orderStatement=prepareInsert("ORDENESPAGO","FECHA","BANCO","ASIENTO","FCARGO","INDEX","CODIGO");
		int index=1;
		orderStatement.setObject(index++,date);
		orderStatement.setObject(index++,bank);
		orderStatement.setObject(index++,referenceNumber);
		orderStatement.setObject(index++,paymentDate);
		// orderId takes the value returned by executeUpdate. fetchRow reports it, and
		// linkOrderLine writes it into each PAGOSORDEN row.
		orderId=orderStatement.executeUpdate();
	}


	private SQLRow nextRow()
		throws SQLException
	{
		ResultSet result=null;
		// A list of payment codes is looked up one code at a time; any other source is treated as
		// a condition appended to the WHERE clause.
		if (source instanceof XArray)
		{
			if (sourceIterator==null)
			{
				sourceIterator=((XArray)source).iterator();
				selectStatement=prepare("SELECT EXCLUSIVE CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,C.CUENTA,IMPORTE FROM PAGOS,CONTACTOS C WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND SITUACION='0' ORDER BY CODIGO INDEX CODIGO=?");
			}
			// Codes with no pending payment (SITUACION '0') are skipped. For example, with codes
			// [5,7] where 5 is already paid, this call returns the row for 7.
			while (sourceIterator.hasNext())
			{
				selectStatement.setObject(1,sourceIterator.next());
				ResultSet next=selectStatement.executeQuery();
				if (next.next())
				{
					result=next;
					break;
				}
			}
		}
		else if (resultSet!=null || resultSet==null &&
			((selectStatement=prepare("SELECT EXCLUSIVE CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,C.CUENTA,IMPORTE FROM PAGOS,CONTACTOS C,FORMASPAGO F,PROVEEDORES P,ACREEDORES A WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND FORMAPAGO=F.CODIGO AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO AND "+source))!=null || true))
		{
			// In condition mode the query is prepared and run once per run, and later calls
			// advance the same ResultSet.
			if (resultSet==null)
			{
				resultSet=selectStatement.executeQuery();
			}
			if (resultSet.next())
			{
				result=resultSet;
			}
		}
		if (result==null)
		{
			return null;
		}
		SQLRow row=new SQLRow(orderType);
		row.set("CODIGO",result);
		row.set("CONTIP",result);
		row.set("CONCOD",result);
		row.set("FECHAVEN",result);
		row.set("DOCUMENTO",result);
		row.set("CUENTA",result,"C.CUENTA");
		row.set("IMPORTE",result);
		return row;
	}


	private void markPaid(SQLRow row)
		throws SQLException
	{
		if (updateStatement==null)
		{
			// paymentDate and bank stay fixed for the whole run, so they are bound once and only
			// the payment code changes per row.
			updateStatement=prepare("UPDATE PAGOS SET SITUACION='2',FECHAPAG=?,BANCO=? WHERE CODIGO=?");
			updateStatement.setObject(1,paymentDate);
			updateStatement.setObject(2,bank);
		}
		updateStatement.setObject(3,row.get("CODIGO"));
		if (updateStatement.executeUpdate()==0)
		{
			throw new SQLException("No se ha podido realizar la orden de pago.");
		}
	}


	private void updateBalance(SQLRow row)
		throws SQLException
	{
		// The balance is lowered by the payment amount; PaymentReverter adds the same amount back.
		ledger.addContactBalance(row.getString("CONTIP"),row.getInteger("CONCOD"),row.getBigDecimal("IMPORTE").negate());
	}


	private void linkOrderLine(SQLRow row)
		throws SQLException
	{
		if (orderLinkStatement==null)
		{
			orderLinkStatement=prepareInsert("PAGOSORDEN","ORDEN","PAGO","FECHAVEN","CONTIP","CONCOD");
		}
		int index=1;
		orderLinkStatement.setObject(index++,orderId);
		orderLinkStatement.setObject(index++,row.get("CODIGO"));
		orderLinkStatement.setObject(index++,row.get("FECHAVEN"));
		orderLinkStatement.setObject(index++,row.get("CONTIP"));
		orderLinkStatement.setObject(index++,row.get("CONCOD"));
		if (orderLinkStatement.executeUpdate()==0)
		{
			throw new SQLException("No se ha podido realizar la orden de pago.");
		}
	}


	private void postJournal(SQLRow row)
		throws SQLException
	{
		if (hasDraft)
		{
			String account=row.getString("CUENTA");
			String documentNumber=row.getString("DOCUMENTO");
			BigDecimal amount=row.getBigDecimal("IMPORTE");
			// postPayment receives the current line number and its result becomes counter. The
			// balancing line is then posted at that number, and counter++ leaves the next free
			// number for the following payment.
			counter=ledger.postPayment(row.getInteger("CODIGO"),referenceNumber,counter.intValue(),paymentDate,account,accountCode,documentNumber,accountType,amount,null);
			ledger.postEntryLine(referenceNumber,(counter++).intValue(),paymentDate,accountType,accountCode,documentNumber,account,false,amount,null);
		}
	}


	private void sumAmounts()
		throws SQLException
	{
		selectStatement=prepare("SELECT IMPORTE FROM PAGOS,FORMASPAGO F,PROVEEDORES P,ACREEDORES A WHERE FORMAPAGO=F.CODIGO AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO AND "+source);
		ResultSet rs=selectStatement.executeQuery();
		// With no matching rows, TOTAL is the text of DecimalConstants.ZERO.
		BigDecimal total=DecimalConstants.ZERO;
		while (rs.next())
		{
			total=total.add(rs.getBigDecimal("IMPORTE"));
		}
		resultRow.set(1,total.toString());
	}


	@Override
	public SQLRow fetchRow()
		throws SQLException
	{
		if (!started)
		{
			return null;
		}
		if (summaryOnly)
		{
			sumAmounts();
			// Summary mode is single-shot: close clears started, so the next fetchRow returns
			// null.
			close();
			return resultRow;
		}
		// The first call creates the order and returns its number
		if (runningTotal==null)
		{
			fetchReference();
			insertOrder();
			runningTotal=DecimalConstants.ZERO;
			resultRow.set(1,orderId.toString());
			return resultRow;
		}
		// Later calls process payments for about a second and report the running total
		long startTime=System.currentTimeMillis();
		SQLRow row;
		while ((row=nextRow())!=null)
		{
			markPaid(row);
			updateBalance(row);
			linkOrderLine(row);
			postJournal(row);
			runningTotal=runningTotal.add(row.getBigDecimal("IMPORTE"));
			// The time is checked after each payment, so a call processes at least one payment
			// when any remain. The total it reports covers every payment since the order was
			// created.
			if (System.currentTimeMillis()-startTime>1000)
			{
				resultRow.set(1,runningTotal.toString());
				return resultRow;
			}
		}
		resultRow.set(1,runningTotal.toString());
		// After the last payment, the final total is returned and the run ends.
		close();
		return resultRow;
	}


	@Override
	public void close()
		throws SQLException
	{
		started=false;
		runningTotal=null;
		closeQuietly(selectStatement);
		selectStatement=null;
		sourceIterator=null;
		resultSet=null;
		closeQuietly(updateStatement);
		updateStatement=null;
		closeQuietly(orderStatement);
		orderStatement=null;
		closeQuietly(orderLinkStatement);
		orderLinkStatement=null;
		closeQuietly(ledger);
	}


	static
	{
		// TOTAL is CHAR, so both the order id and the totals are passed back as text.
		totalType.add("TOTAL",Types.CHAR);
		orderType.add("CODIGO",Types.INTEGER);
		orderType.add("FECHAVEN",Types.DATE);
		orderType.add("IMPORTE",Types.DECIMAL);
		orderType.add("DOCUMENTO",Types.CHAR);
		orderType.add("CONTIP",Types.CHAR);
		orderType.add("CONCOD",Types.INTEGER);
		orderType.add("CUENTA",Types.CHAR);
	}
}
