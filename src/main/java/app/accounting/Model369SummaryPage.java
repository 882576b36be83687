/*
 * Lays out the rows of a VAT summary query as printed pages, each holding up to two side-by-side
 * columns of country, VAT rate, taxable base and tax amount. The query is prepared once in the
 * constructor and then consumed across successive pageAt calls, so pages must be requested in
 * order. buildTable builds one shared template on first use and hands out positioned copies of it.
 * addTitleLines prints a group title only when it differs from the last one printed, and lastTitle
 * is kept across both columns and pages. pageAt returns null once a page would receive no rows.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class Model369SummaryPage extends PageSource {

	private SQLQuery query;
	private TableLayout table;
	private ArrayList sectionRows;
	private String lastTitle;

	final Model369Report owner;

	Model369SummaryPage(Model369Report report, Rectangle rectangle, Connection connection, DataRow dataRow)
	 throws SQLException {
		super(rectangle);
		owner = report;
		query = owner.prepareQuery(connection, dataRow, true);
	}

	/**
	 * Column indexes of 2 and above raise AssertionError.
	 */
	private TableLayout buildTable(int column) {
		Dimension d = getSize();
		if (column >= 2)
			throw new AssertionError();
		// Each column takes nine twentieths of the page width and the leftover becomes the gap;
		// for a width of 1000, columns are 450 wide with a 100 gap, so column 1 starts at x = 550.
		int columnWidth = (d.width * 9) / 20;
		int gap = (d.width - columnWidth * 2) / 1;
		// The template is built on the first call and reused, so every column shares its widths
		// and the sectionRows list.
		if (table == null) {
			DecimalFormatter amountFormat = new DecimalFormatter(11, 2);
			Dimension columnSize = new Dimension(columnWidth, d.height);
			table = new TableLayout(columnSize, FontStyle.TABLE);
			table.addPair("PAIS", "País", "WW");
			table.addNewColumnBlock();
			table.addText("IVAPOR", "% IVA", new DecimalFormatter(5, 2));
			table.addNewColumnBlock();
			table.addText("IVABIM", "Base imponible", amountFormat);
			table.addNewColumnBlock();
			table.addText("IVAIMP", "Cuota", amountFormat);
			// sectionRows holds the four data column names taken before TITULO exists; pageAt
			// passes it to ReportJob.fillFromQuery.
			sectionRows = table.getColumnNames();
			table.fitWidth();
			table.addColumn("TITULO", FontStyle.TITLE);
			table.fitWidth();
			table.layoutGroupDefault(sectionRows);
		}
		// Each column works on a new TableLayout built from the template and shifted right by its
		// column index.
		TableLayout layout = new TableLayout(table);
		layout.getBounds().x = column * (columnWidth + gap);
		return layout;
	}

	private String getTitle() {
		String s = query.getString("TITULO");
		int slash = s.lastIndexOf('/');
		// keep the part after the last slash on one line
		if (slash != -1)
			s = s.substring(0, slash) + s.substring(slash).replace(' ', '\240');
		return s;
	}

	private boolean addTitleLines(TableLayout layout) {
		String s = getTitle();
		if (!s.equals(lastTitle)) {
			LinkedList titleLines = layout.getColumnValues("TITULO", s);
			// A title needs its own lines plus two more; without that room the caller ends the
			// column, so the title moves on together with its first row.
			if (layout.getAvailableHeight() < (titleLines.size() + 2))
				return false;
			layout.updateLayout();
			for (String line : (LinkedList<String>) titleLines)
				layout.setValue("TITULO", line);

			layout.underlineKeys();
			lastTitle = s;
		}
		return true;
	}

	@Override
	public InsetBox pageAt(int pageIndex) {
		InsetBox page = newPage();
		boolean flag = false;
		for (int column = 0; column < 2 && query.hasNext(); column++) {
			TableLayout layout = buildTable(column);
			int startHeight = layout.getAvailableHeight();
			while (layout.getAvailableHeight() > 0 && query.hasNext()) {
				if (!addTitleLines(layout)) {
					layout.settleLayout();
					break;
				}
				flag = true;
				ReportJob.fillFromQuery(query, sectionRows, layout);
				query.next();
			}
			// A column that took no height is not added to the page.
			if (startHeight > layout.getAvailableHeight())
				page.addChild(layout);
			// Free height left after the loop means the rows ran out or a title did not fit, so
			// the page ends instead of starting the second column.
			if (layout.getAvailableHeight() > 0)
				break;
		}
		// null tells the caller that no rows remained for another page.
		return !flag ? null : page;
	}
}
