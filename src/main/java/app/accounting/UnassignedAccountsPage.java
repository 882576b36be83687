/*
 * Prints the balance check from the result of the INF_COMP_BALANCES procedure, which the code
 * reads as header rows with no third column naming a balance, followed by account rows that have
 * one. Each pageAt call prints the current balance name or names and a caption, then account rows
 * while they fit and belong to the same header.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Renders one page of the balance check: prints the balance name
 * (or two names joined by "y") returned by INF_COMP_BALANCES and
 * lists the accounts not assigned to any heading.
 */
class UnassignedAccountsPage extends PageSource
{
	private SQLQuery rows;
	private TableLayout report;
	private ArrayList columns;
	private String balanceTitle, balanceSubtitle;
	final BalanceCheckReport owner;

	UnassignedAccountsPage(BalanceCheckReport owner, Rectangle bounds, Connection dc) throws SQLException
	{
		super(bounds);
		this.owner = owner;
		defineColumns();
		rows = new SQLQuery(dc, "CALL INF_COMP_BALANCES");
		rows.run();
	}

	private void defineColumns()
	{
		TableLayout G = report = new TableLayout(getSize(), FontStyle.standard);
		G.addSpacer(-1);
		G.addPair("CODIGO", "Código", "0000");
		G.addSpacer(-1);
		G.addTextOfWidth("NOMBRE", "Nombre", -10);
		G.addSpacer(-1);
		G.addPair("UTILIZ", "Utilizada", "*** SI ***", HAlign.CENTER);
		G.addSpacer(-1);
		columns = G.getColumnNames();
		G.fitWidth();
		G.addColumn("BALANCE", FontStyle.heading, -1, HAlign.CENTER);
		G.fitWidth();
		G.addColumnOfWidth("TEXTO", -1, HAlign.CENTER);
		G.fitWidth();
	}

	@Override
	public InsetBox pageAt(int startRow) throws SQLException
	{
		InsetBox page = newPage();
		TableLayout G = new TableLayout(report);
		page.addChild(G);
		int r = 0;

		// A header's first column is a type: type 5 is followed directly by accounts, while any
		// other type takes the next row's second column as a second name, printed after "y". The
		// names stay in fields so a continuation page repeats them.
		if(rows.hasNext() && rows.get(3)==null) // header rows have no third column
		{
			String balType = rows.getString(1);
			balanceTitle = rows.getString(2);
			rows.next();

			if(balType.equals("5"))
				balanceSubtitle = null;
			else
			{
				balanceSubtitle = rows.getString(2);
				rows.next();
			}
		}

		G.updateLayout();
		G.setValue("BALANCE", balanceTitle);

		if(balanceSubtitle!=null)
		{
			G.updateLayout();
			G.setValue("TEXTO", "y");
			G.updateLayout();
			G.setValue("BALANCE", balanceSubtitle);
		}

		// The repeated updateLayout calls leave blank lines around the caption before the account
		// rows start.
		G.updateLayout();
		G.updateLayout();
		G.updateLayout();
		G.setValue("TEXTO", "Cuentas no asignadas a ningún epígrafe:");
		G.updateLayout();
		G.updateLayout();
		G.layoutGroupDefault(columns);

		// Stops at the next header row and leaves it for the following call.
		while(G.getAvailableHeight()>0 && rows.hasNext() && rows.get(3)!=null)
		{
			r = 1;
			ReportJob.fillFromQuery(rows, columns, G);
			rows.next();
		}

		return r!=0 ? page : null;
	}
}
