/*
 * Defines a journal listing job that keeps the company settings, opens its parameter dialog during
 * construction, builds body pages from the dialog record, and builds each page footer from the
 * record's title, report date, first page number and left margin.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Journal listing; creates its parameter dialog on construction.
 */
public class JournalReport extends ReportJob
{
	CompanySettings journalSettings;

	public JournalReport(ApplicationWindow owner, CompanySettings settings)
	{
		super(owner, "Listado de diario");
		journalSettings = settings;
		new DiaryParamsDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection dc, DataRow dv) throws SQLException
	{
		return new DiaryReportRows(this, bounds, dc, dv);
	}

	@Override
	public PageSource createDefaultPage(Rectangle bounds, Connection dc, DataRow dv)
	{
		return new PageFooter(bounds, getOwnerName(), dv.getStringByName("TITULO"),
			dv.getDate("FECHAINF"), dv.getIntByName("PAGINI"),
			dv.getIntByName("MARGENIZQ"));
	}
}
