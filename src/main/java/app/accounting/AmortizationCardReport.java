package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Listado de fichas de amortización: una ficha por activo con sus periodos y sus líneas
 * (INF_AMORTIZ_FICHAS, que imprime {@link AssetCardView}).
 */
public class AmortizationCardReport extends ReportJob {

	final CompanySettings config;

	public AmortizationCardReport(ApplicationWindow mainWindow, CompanySettings config) {
		super(mainWindow, "Listado de fichas de amortización");
		this.config = config;
		// Building the report opens its options window, which receives this job.
		new AmortizationCardDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, DataRow params) throws SQLException {
		// Each call builds a new AssetCardView from the options row.
		return new AssetCardView(this, bounds, conn, params);
	}
}
