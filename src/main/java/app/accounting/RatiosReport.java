package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XMap;

/**
 * Informe de ratios (procedimiento INFORME_RATIOS): por cada ratio de RATIOS, los epígrafes de
 * su fórmula con sus saldos y el valor del ratio entre FECHAINI y FECHAFIN, tal como los calcula
 * INF_RATIOS.
 */
public class RatiosReport extends ReportBuilder {

	@Override
	public PageSource buildResult(Rectangle bounds, XMap params) throws SQLException {
		return new RatiosPage(bounds, params);
	}

	private class RatiosPage extends PageSource {
		private final SQLQuery ratios;
		private final SQLQuery values;
		private final XMap params;
		private final TableLayout layout;
		private final ArrayList columns;
		/** Filas de INF_RATIOS del ratio actual, leídas y aún no impresas. */
		private List<Object[]> rows;

		RatiosPage(Rectangle bounds, XMap params) throws SQLException {
			super(bounds);
			this.params = params;
			DecimalFormatter amount = new DecimalFormatter(15, 2);
			layout = new TableLayout(getSize(), FontStyle.standard);
			layout.addPair("CODIGO", "Código", "WWWWWW");
			layout.addSpacer(20);
			layout.addTextOfWidth("NOMBRE", "Ratio / epígrafe", -1);
			layout.addSpacer(20);
			layout.addText("SALDO", "Ejercicio", amount);
			layout.addSpacer(20);
			layout.addText("SALDO1", "Anterior", amount);
			// The column names are taken before fitWidth changes the layout.
			columns = layout.getColumnNames();
			layout.fitWidth();
			layout.layoutGroupDefault(columns);
			// The ratio list is queried once; pages walk it in order, so they must be asked for in
			// sequence, and index is not used.
			ratios = createQuery("SELECT CODIGO,NOMBRE,FORMULA FROM RATIOS ORDER BY CODIGO");
			ratios.run();
			values = createQuery("CALL INF_RATIOS (?,?,?)");
		}

		/** Cada página lleva los ratios enteros que caben en ella; null cuando no quedan. */
		@Override
		public InsetBox pageAt(int index) throws SQLException {
			// No ratios left means no more pages.
			if (!ratios.hasNext())
				return null;
			InsetBox page = newPage();
			TableLayout table = new TableLayout(layout);
			page.addChild(table);
			int free = table.getAvailableHeight();
			while (ratios.hasNext()) {
				// Rows read for a ratio that did not fit are kept for the next page, so INF_RATIOS
				// is not called twice.
				if (rows == null)
					rows = readRatio();
				// A ratio that does not fit goes to the next page, unless the page is still empty.
				if (table.getAvailableHeight() < rows.size() + 1 && table.getAvailableHeight() < free)
					break;
				table.setValue("CODIGO", ratios.get("CODIGO"));
				table.setValue("NOMBRE", ratios.getString("NOMBRE") + " = " + ratios.getString("FORMULA"));
				table.updateLayout();
				// The last row of INF_RATIOS is the ratio itself; the ones before it its headings.
				for (Object[] row : rows) {
					// A null code marks the ratio's own value row, which is underlined instead of
					// laid out as a heading.
					boolean heading = row[0] != null;
					table.setValue("CODIGO", row[0]);
					table.setValue("NOMBRE", heading ? row[1] : "Valor del ratio");
					table.setValue("SALDO", row[2]);
					table.setValue("SALDO1", row[3]);
					if (heading)
						table.updateLayout();
					else
						table.updateAndUnderline("SALDO", "SALDO1");
				}
				// Clearing rows before advancing makes the next ratio be read from INF_RATIOS.
				rows = null;
				ratios.next();
			}
			return page;
		}

		private List<Object[]> readRatio() throws SQLException {
			// The ratio code and both dates of the report are the three parameters of INF_RATIOS.
			values.set(1, ratios.get("CODIGO"));
			values.set(2, params.get("FECHAINI"));
			values.set(3, params.get("FECHAFIN"));
			values.run();
			List<Object[]> list = new ArrayList<>();
			for (; values.hasNext(); values.next())
				list.add(new Object[] { values.get("CODIGO"), values.get("NOMBRE"), values.get("SALDO"), values.get("SALDO1") });
			return list;
		}
	}
}
