/*
 * Prints the deferred VAT listing. The constructor runs the INF_IVA_DIFERIDO procedure for the
 * chosen type. Each pageAt call copies the prepared column layout and fills it with result rows
 * until the page is full. The query cursor is shared between calls, so pages must be requested in
 * order.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class DeferredVatPage extends PageSource {
	private SQLQuery query;
	private TableLayout layout;
	private ArrayList columns;
	final DeferredVatReport owner;

	DeferredVatPage(DeferredVatReport owner, Rectangle box, Connection dbc, DataRow row) throws SQLException {
		super(box);
		this.owner = owner;
		buildLayout();
		query = new SQLQuery(dbc, "CALL INF_IVA_DIFERIDO (?)");
		query.set(1, row.getValueByName("TIPO"));
		query.run();
	}

	private void buildLayout() {
		DateFormatter dateFormat = new DateFormatter();
		layout = new TableLayout(getSize(), FontStyle.varSize9);
		layout.addPair("NUMERO", "Nº", "WW.123456");
		layout.addNewColumnBlock();
		layout.addText("FECHA", "Fecha", dateFormat);
		layout.addNewColumnBlock();
		// The code formatter is sized from owner.vatRegistry, which is why owner must be set
		// before buildLayout runs.
		layout.addText("CODIGO", "", new IntegerFormatter(owner.vatRegistry.getYearStartLevel()));
		layout.addNewColumnBlock();
		layout.addText("NOMBRE", "Sujeto pasivo");
		layout.addNewColumnBlock();
		layout.addText("TOTAL", "Total factura", new DecimalFormatter(9, 2));
		layout.addNewColumnBlock();
		layout.addText("FECHAPAG", "Fecha pago", dateFormat);
		columns = layout.getColumnNames();
		layout.fitWidth();
		layout.layoutGroupDefault(columns);
	}

	@Override public InsetBox pageAt(int off) {
		InsetBox pageInfo = newPage();
		TableLayout lay = new TableLayout(layout);
		int h0 = lay.getAvailableHeight();
		pageInfo.addChild(lay);

		while (query.hasNext() && lay.getAvailableHeight() > 0) {
			ReportJob.fillFromQuery(query, columns, lay);
			query.next();
		}
		// An unchanged available height means no row was added, as happens once the cursor is
		// exhausted, so null is returned.
		if (lay.getAvailableHeight() < h0) return pageInfo;
		else return null;
	}
}
