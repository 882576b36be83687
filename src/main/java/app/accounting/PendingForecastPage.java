/*
 * Lays out and paginates a forecast listing read from the report's shared query, with a header
 * describing the active filter and a closing total of IMPORTE. The constructor builds a template
 * TableLayout, then binds an empty XArray to parameter 1 of the query and runs it. Each pageAt
 * call copies that template and fills rows from the cursor until the page is full. The cursor
 * position and runningTotal carry over between calls, so pageIndex is not used and each call
 * continues where the last one stopped.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

class PendingForecastPage extends PageSource {

    final PrepaidPaymentsReport report;
    private TableLayout table;
    /**
     * Names of the query-backed columns, taken before TEXTO and TOTAL are added; pageAt copies
     * only these from the cursor.
     */
    private ArrayList columns;
    private BigDecimal runningTotal = DecimalConstants.zero;

    PendingForecastPage(PrepaidPaymentsReport report, Rectangle layoutMainReport2,
    			        DataRow filter) throws SQLException {

    	super(layoutMainReport2);
        this.report = report;
    	buildLayout(filter);
        SQLQuery grilla = report.getQuery();
		grilla.set(1, new XArray());
    	grilla.run();
    }

    private void buildLayout(DataRow filter) {

    	DateFormatter df = new DateFormatter();
    	TableLayout t = table = new TableLayout(getSize(), FontStyle.BODY);
    	t.addText("FECHAVEN", "Fecha vto.", df);
    	t.addNewColumnBlock();
    	t.addText("CODIGO", "Código", new IntegerFormatter(6));
    	t.addNewColumnBlock();
    	t.addText("NOMBRE", FontStyle.BOLD, "Descripción", -2);
    	t.addNewColumnBlock();
    	t.addText("FECHAFIN", "Fecha fin", df);
    	t.addSpacer(4);
    	t.addText("BANCO", "",
    			new IntegerFormatter(report.parentReport.context.getYearStartLevel()));
    	t.addNewColumnBlock();
    	t.addText("GESTIPO", FontStyle.BOLD, "Tipo gestión");
    	t.addNewColumnBlock();
    	t.addText("IMPORTE", "Importe", new DecimalFormatter(10, 2));
    	columns = t.getColumnNames();
    	t.fitWidth();

    	// TEXTO carries the filter description lines built below.
    	t.addColumn("TEXTO", FontStyle.PLAIN);
    	t.fitWidth();
    	Rectangle b = t.getBounds("GESTIPO");
    	// TOTAL is placed using GESTIPO's right edge (x + width), so its right-aligned "Total:"
    	// label ends where GESTIPO ends, just left of IMPORTE.
    	t.addColumn("TOTAL", 0, b.x + b.width, HAlign.RIGHT);

    	// Height before any filter text is written; the later comparison tells whether any header
    	// line was added.
    	int available = t.getAvailableHeight();
    	if (!filter.isNullByName("CODIGO"))
    		t.setValue("TEXTO", "   Previsión:  " + filter.getValueByName("CODIGO") +
    				" : " + filter.getValueByName("NOMBRE"));
        if (!filter.isNullByName("FECHAINI") || !filter.isNullByName("FECHAFIN")) {
        	if (!filter.isNullByName("FECHAINI"))
        		t.setText("TEXTO", "       Desde:  " +
        				filter.getDate("FECHAINI").getDMY());
        	else
        		t.setText("TEXTO", "     ");
        	if (!filter.isNullByName("FECHAFIN"))
        		t.setText("TEXTO", "  Hasta:  " + filter.getDate("FECHAFIN").getDMY());
        	t.clearColumn("TEXTO");
        }
        if (!filter.isNullByName("GESTIPO")) {
        	t.setText("TEXTO", "Tipo gestión:  ");
        	if (filter.getStringByName("GESTIPO").equals("B")) {
        		if (filter.isNullByName("BANCO"))
        			t.setValue("TEXTO", "Banco");
        		else
        			t.setValue("TEXTO", filter.getValueByName("BANCO") +
        					" : " + filter.getValueByName("NOMBREF"));
        	}
        	else
        		t.setValue("TEXTO", "Caja");

        }
        // Runs only when at least one filter line used up height.
        if (t.getAvailableHeight() < available) {
        	t.updateLayout();
        	t.updateLayout();
        }
    	t.layoutGroupDefault(columns);
    }

    @Override
	public InsetBox pageAt(int pageIndex) throws SQLException {

    	InsetBox info = newPage();
    	SQLQuery cursor = report.getQuery();

		TableLayout layout = new TableLayout(table);
		info.addChild(layout);

		while (cursor.hasNext()) {

			// Lines this row needs: one for the row, one more when NOMBRE2 is present, and two
			// more on the last row to leave room for the total; a last row with NOMBRE2 needs 4.
			int h = 1;
			String n2 = cursor.getString("NOMBRE2");
			if (n2 != null)
				h++;
			if (!cursor.hasFollowing())
				h += 2;
			// When the row does not fit, it stays unread for the next page.
			if (layout.getAvailableHeight() < h)
				break;

			for (String element : (ArrayList<String>) columns)
				layout.setValue(element, cursor.get(element));

			// A non-null NOMBRE2 replaces the NOMBRE value just copied from the cursor.
			if (n2 != null)
				layout.setValue("NOMBRE", n2);

			layout.underlineKeys();
			// The total keeps growing across pages and is printed once, after the last row.
			runningTotal = runningTotal.add(cursor.getBigDecimal("IMPORTE"));

			cursor.next();
			// The cursor has just advanced, so this detects the row just written was the last one
			// and appends the total line.
			if (!cursor.hasNext()) {
				layout.updateLayout();
	    		layout.setValue("TOTAL", "Total:");
	    		layout.setValue("IMPORTE", runningTotal);
	    		layout.updateAndUnderline("IMPORTE", "IMPORTE");
			}
		}

		// Returns null when no line was added beyond the template's own content, i.e. nothing
		// remained to print.
		return layout.getAvailableHeight() < table.getAvailableHeight()? info : null;
    }
}
