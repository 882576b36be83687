package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import client.jdbc.SQLQuery;

/**
 * Páginas del listado de amortizaciones: una línea por ficha con lo que devuelve INF_AMORTIZ.
 */
class AmortizationDetailBand extends PageSource {

	private final SQLQuery query;
	private TableLayout template;
	private ArrayList columns;

	final AmortizationReport owner;

	AmortizationDetailBand(AmortizationReport owner, Rectangle bounds, Connection conn, DataRow params)
			throws SQLException {
		super(bounds);
		this.owner = owner;
		// The query runs once, here. pageAt ignores its index and continues from where the
		// previous page stopped, so pages must be requested in order.
		query = owner.buildQuery(conn, params);
	}

	private TableLayout buildPage() {
		// The template is built on the first page only. Every page gets a new TableLayout made
		// from it.
		if (template == null) {
			template = new TableLayout(getSize(), FontStyle.BODY);
			template.addText("TIPO", "T", new IntegerFormatter(2));
			template.addNewColumnBlock();
			template.addText("CODIGO", "Código", new IntegerFormatter(owner.config.getYearStartLevel()));
			template.addNewColumnBlock();
			template.addTextOfWidth("NOMBRE", "Nombre", -2);
			template.addNewColumnBlock();
			template.addTextOfWidth("METODO", "Método", -1);
			template.addNewColumnBlock();
			template.addText("FECHAADQ", "Adquisición", new DateFormatter());
			template.addNewColumnBlock();
			template.addText("BASE", "Base", new DecimalFormatter(9, 2));
			template.addNewColumnBlock();
			template.addText("ACUMULADA", "Acumulada", new DecimalFormatter(9, 2));
			template.addNewColumnBlock();
			template.addText("PENDIENTE", "Pendiente", new DecimalFormatter(9, 2));
			template.addNewColumnBlock();
			template.addText("FECHAFIN", "Fin", new DateFormatter());
			template.addNewColumnBlock();
			template.addText("FIN", "F", new TextFormatter(1));
			template.addNewColumnBlock();
			template.addText("FECHABAJ", "Baja", new DateFormatter());
			// The column names are taken before fitWidth. The same list drives the group layout
			// and the filling of each row.
			columns = template.getColumnNames();
			template.fitWidth();
			template.layoutGroupDefault(columns);
		}
		return new TableLayout(template);
	}

	@Override
	public InsetBox pageAt(int index) {
		// Returning null ends the report once no rows remain.
		if (!query.hasNext())
			return null;
		InsetBox page = newPage();
		TableLayout table = buildPage();
		// Rows are added while height remains. Each row is filled from the current position and
		// then the cursor advances.
		while (table.getAvailableHeight() > 0 && query.hasNext()) {
			ReportJob.fillFromQuery(query, columns, table);
			query.next();
		}
		page.addChild(table);
		return page;
	}
}
