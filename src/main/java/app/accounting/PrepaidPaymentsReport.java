/*
 * Report task for the forecast-payments report, owned by a PaymentForecastReport. createQuery
 * packs the form's code, date range, management type and bank into one XArray, bound as the single
 * argument of INF_PAGOSPREV. The query is also stored on the task, where the spreadsheet writer
 * finds it through getQuery.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Generador del informe de pagos previstos.
 *
 */
class PrepaidPaymentsReport extends ReportTask {

	final PaymentForecastReport parentReport;

	PrepaidPaymentsReport(PaymentForecastReport parent, DataRow parameters) {
		super(parent, parameters);
		parentReport = parent;
	}

	@Override
	public SQLQuery createQuery(Connection con, DataRow form) throws SQLException {
		XArray a = new XArray();
		a.add(form.getValueByName("CODIGO"));
		a.add(form.getValueByName("FECHAINI"));
		a.add(form.getValueByName("FECHAFIN"));
		a.add(form.getValueByName("GESTIPO"));
		a.add(form.getValueByName("BANCO"));
		SQLQuery q= new SQLQuery(con, "CALL INF_PAGOSPREV (?)");
		setQuery(q);
		q.set(1, a);
		return q;
	}

	@Override
	public PageSource createPages(Rectangle bnd, Connection con, DataRow parameters) throws SQLException {
		// Printed pages are produced by PendingForecastPage, with this task as its source.
		return new PendingForecastPage(this, bnd, parameters);
	}

	@Override
	public ReportRowWriter readRecords(XlsxWriter cursor, Connection con, DataRow par) throws IOException, SQLException {
		return new PrepaidPaymentsBody(this, cursor);
	}

}
