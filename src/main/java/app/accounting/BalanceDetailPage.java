/*
 * Prints a balance definition listing, page by page, from the INF_DEF_BALANCE procedure. The
 * constructor treats the first result row as a header, reading the balance name and the captions
 * of groups 1 and 2, and then moves on to the detail rows. buildLayout prepares one shared table
 * with three column sets: epigraph, account and summand. Each pageAt call copies that table and
 * keeps consuming rows from the same open query, so pages have to be requested in order.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class BalanceDetailPage extends PageSource {
	private SQLQuery query;
	private TableLayout layout;
	private ArrayList epigraphFields, accountFields, sumFields;
	private String balanceText, group1Text, group2Text;
	private char currentGroup;

	final BalanceDefinitionListingForm parent;
	
	BalanceDetailPage(
		final BalanceDefinitionListingForm parent,
		final Rectangle rectangle,
		final Connection connection, 
		final DataRow params) throws SQLException {
		
		super(rectangle);
		this.parent = parent;
		
		query = new SQLQuery(connection,"CALL INF_DEF_BALANCE (?)");
		query.set(1,params.getValueByName("CODIGO"));
		query.run();
		if (query.hasNext()) {
			balanceText = params.getValueByName("CODIGO") + " : " +
				query.getString("BALANCE");
			String group1 = query.getString("GRUPO1");
			String group2 = query.getString("GRUPO2");
			// A group caption is kept only when present, wrapped in line breaks as "\n1 : name\n".
			if (group1 != null) group1Text = "\n1 : " + group1 + "\n";
			if (group2 != null) group2Text = "\n2 : " + group2 + "\n";
			query.next();
		}
		// The group of the first detail row decides which caption the first page prints.
		if (query.hasNext()) currentGroup = query.getChar("GRUPO");
		
		buildLayout();
	}

	private void buildLayout() {
		final TableLayout table = layout = new TableLayout(this.getSize(),FontStyle.listing);
		table.addColumn("BALANCE",FontStyle.heading,-1,HAlign.CENTER);
		table.fitWidth();

		table.addColumn("GRUPO",FontStyle.heading,-1,HAlign.CENTER);
		table.fitWidth();

		table.addTextOfWidth("EPIGRAFE","Epígrafe",0);
		table.addNewColumnBlock();
		table.addText("ENOMBRE","Nombre");
		table.addNewColumnBlock();
		table.addPair("TIPO","Tipo","Acumulador");
		table.addNewColumnBlock();
		table.addTextOfWidth("SOLOPOS","Sólo Pos.",0,HAlign.CENTER);
		table.addNewColumnBlock();
		table.addTextOfWidth("SOLOACT","Sólo Act.",0,HAlign.CENTER);
		table.addNewColumnBlock();
		table.addTextOfWidth("INVISIBLE","Invisible",0,HAlign.CENTER);
		epigraphFields = table.getColumnNames();
		table.fitWidth();
		// Account and summand rows are indented to the x of the epigraph name column.
		table.addSpacer(table.getBounds("ENOMBRE").x);
		table.addPair("CUENTA","Cuenta","0000");
		table.addNewColumnBlock();
		table.addText("CNOMBRE","Nombre");
		table.addNewColumnBlock();
		table.addTextOfWidth("SDEUPOS","S.Deudor",0,HAlign.CENTER);
		table.addNewColumnBlock();
		table.addTextOfWidth("SACRPOS","S.Acreedor",0,HAlign.CENTER);
		table.addNewColumnBlock();
		table.addSpacer(this.getSize().width-table.getBounds("SOLOPOS").x);
		
		accountFields = table.getColumnNames();
		table.fitWidth();
		table.addSpacer(table.getBounds("ENOMBRE").x);
		table.addPair("BALASUM","Balance","0000");
		table.addNewColumnBlock();
		table.addTextOfWidth("SIGNO","Signo",0,HAlign.CENTER);
		table.addNewColumnBlock();
		table.addTextOfWidth("GRUPOSUM","Grupo",0,HAlign.CENTER);
		table.addNewColumnBlock();
		table.addTextOfWidth("EPISUM","Epígrafe (sumando)",0);
		sumFields = table.getColumnNames();
		table.fitWidth();
		table.setValue("BALANCE",balanceText);
		table.updateLayout();
		table.layoutGroupDefault(epigraphFields);
	}
	
	@Override
	public InsetBox pageAt(final int page) throws SQLException {
		final InsetBox insets = this.newPage();
		final TableLayout pageTable = new TableLayout(layout);
		insets.addChild(pageTable);
		if (!query.hasNext()) return null;
		int numAccounts = 0;
		if (query.get("GRUPO") != null) currentGroup = query.getChar("GRUPO");
		// Only groups '1' and '2' are accepted; any other value raises SQLException.
		switch(currentGroup) {
			case '1':
				if (group1Text != null) pageTable.setValue("GRUPO",group1Text);
				break;		
			case '2':
				if (group2Text != null) pageTable.setValue("GRUPO",group2Text);
				break;
			default:
				throw new SQLException("Validación");	
		}
		pageTable.updateLayout();
		// Records the available height before any detail row, so the end of the method can tell
		// whether this page printed anything.
		int firstUsedRow = pageTable.getAvailableHeight();
		while(query.hasNext() && pageTable.getAvailableHeight() > 2) {
			if (query.get("EPIGRAFE") != null) {
				// A change of group ends the page without consuming the row, so the next page
				// starts with that epigraph under the new group's caption.
				if (currentGroup != query.getChar("GRUPO")) {
					currentGroup = query.getChar("GRUPO");
					break;
				}
				ReportJob.fillFromQuery(query, epigraphFields, pageTable);
				numAccounts = 0;
			} else if (query.get("CUENTA") != null) {
				// numAccounts resets at each epigraph, so the first account or summand row after
				// it switches the table to that column set just once.
				if (numAccounts == 0) {
					numAccounts = 1;
					pageTable.layoutGroupDefault(accountFields);
				}
				ReportJob.fillFromQuery(query, accountFields, pageTable);
			} else if (query.get("EPISUM") != null) {
				if (numAccounts == 0) {
					numAccounts = 1;
					pageTable.layoutGroupDefault(sumFields);
				}
				ReportJob.fillFromQuery(query, sumFields, pageTable);
			} else
				throw new SQLException("Validación");
			boolean previousIsEpigraph = query.get("EPIGRAFE") != null;
			query.next();
			// When the next row switches between epigraph and non-epigraph rows and space remains,
			// updateLayout is called before that row is written.
			if (query.hasNext() && previousIsEpigraph ^ (query.get("EPIGRAFE") != null)
					&& pageTable.getAvailableHeight() > 0)
				pageTable.updateLayout();
		}
		// Returns null when the page received no detail row.
		return (firstUsedRow == pageTable.getAvailableHeight())? null : insets;
	}
}
