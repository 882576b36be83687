/*
 * Adds an amount to the PAGOSPDT column of one contact row, choosing the table from a one-letter
 * type: "C", "P" or "A". processArray unpacks three values and hands them to applyBalance, which
 * keeps one prepared statement and rebuilds it only when the type changes.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class AccountBalanceUpdater extends SqlSession
{
	/**
	 * The type the cached statement was prepared for. It is compared on each call to decide
	 * whether the statement must be rebuilt.
	 */
	private String accountType;
	private PreparedStatement updateStatement;


	@Override
	public void processArray(XArray array)
		throws SQLException
	{
		Iterator iterator=array.iterator();
		String newAccountType=(String)iterator.next();
		Integer contactCode=(Integer)iterator.next();
		BigDecimal amount=(BigDecimal)iterator.next();
		// A fourth element is rejected rather than ignored.
		if (iterator.hasNext())
		{
			throw new SQLException();
		}
		applyBalance(newAccountType,contactCode,amount);
	}


	public void applyBalance(String newAccountType,Integer contactCode,BigDecimal amount)
		throws SQLException
	{
		// The prepared statement depends on the contact type's table
		if (!equalValues(accountType,newAccountType))
		{
			// close nulls updateStatement, so the block below prepares it again for the new table.
			close();
			accountType=newAccountType;
		}
		if (updateStatement==null)
		{
			String table;
			if (newAccountType.equals("C"))
			{
				table="CLIENTES";
			}
			else if (newAccountType.equals("P"))
			{
				table="PROVEEDORES";
			}
			else if (newAccountType.equals("A"))
			{
				table="ACREEDORES";
			}
			else
			{
				throw new SQLException();
			}
			updateStatement=prepare("UPDATE "+table+" SET PAGOSPDT=PAGOSPDT+? WHERE CODIGO=?");
		}
		updateStatement.setObject(1,amount);
		updateStatement.setObject(2,contactCode);
		// Zero rows updated means no contact with that code exists in the chosen table, and this
		// is reported as a failure.
		if (updateStatement.executeUpdate()==0)
		{
			throw new SQLException();
		}
	}


	@Override
	public void close()
		throws SQLException
	{
		closeQuietly(updateStatement);
		updateStatement=null;
	}
}
