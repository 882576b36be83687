package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;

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

		RatiosPage(Rectangle bounds, XMap params) throws SQLException {
			super(bounds);
			this.params = params;
			DecimalFormatter amount = new DecimalFormatter(15, 2);
			layout = new TableLayout(getSize(), FontStyle.standard);
			layout.addPair("CODIGO", "Código", "WWWWWW");
			layout.addSpacer(20);
			layout.addText("NOMBRE", "Ratio / epígrafe");
			layout.addSpacer(20);
			layout.addText("SALDO", "Ejercicio", amount);
			layout.addSpacer(20);
			layout.addText("SALDO1", "Ejercicio anterior", amount);
			columns = layout.getColumnNames();
			layout.fitWidth();
			layout.layoutGroupDefault(columns);
			ratios = createQuery("SELECT CODIGO,NOMBRE,FORMULA FROM RATIOS ORDER BY CODIGO");
			ratios.run();
			values = createQuery("CALL INF_RATIOS (?,?,?)");
		}

		/** Cada página lleva los ratios enteros que caben en ella; null cuando no quedan. */
		@Override
		public InsetBox pageAt(int index) throws SQLException {
			if (!ratios.hasNext())
				return null;
			InsetBox page = getPageInfo();
			TableLayout table = new TableLayout(layout);
			page.addChild(table);
			while (ratios.hasNext() && table.getAvailableHeight() > 0) {
				table.setValue("CODIGO", ratios.get("CODIGO"));
				table.setValue("NOMBRE", ratios.getString("NOMBRE") + " = " + ratios.getString("FORMULA"));
				table.updateLayout();
				values.set(1, ratios.get("CODIGO"));
				values.set(2, params.get("FECHAINI"));
				values.set(3, params.get("FECHAFIN"));
				values.run();
				// The last row of INF_RATIOS is the ratio itself; the ones before it its headings.
				while (values.hasNext()) {
					boolean heading = values.get("CODIGO") != null;
					table.setValue("CODIGO", heading ? values.getString("CODIGO") : null);
					table.setValue("NOMBRE", heading ? values.getString("NOMBRE") : "Valor del ratio");
					table.setValue("SALDO", values.get("SALDO"));
					table.setValue("SALDO1", values.get("SALDO1"));
					if (heading)
						table.updateLayout();
					else
						table.updateAndUnderline("SALDO", "SALDO1");
					values.next();
				}
				ratios.next();
			}
			return page;
		}
	}
}
