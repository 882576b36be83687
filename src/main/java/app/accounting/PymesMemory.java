/*
 * Produces the PYMES memoria as a printed page view and as an exported file, loading the memoria
 * from the connection on each request. Printing runs createPage, createPrintView, loadMemory, then
 * createContent, which wraps the data in a MemoriaSection. Export runs createFileOutput then
 * createReport, which wraps it in a QuestionnaireWriter. The protected constructor lets subclasses
 * such as AbbreviatedMemory supply their own report key and name and override createReport.
 */
package app.accounting;

import java.awt.Rectangle;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XMap;

/** Generator for standard PYMES "memoria" grid files.
 */

public class PymesMemory extends AbstractBalanceMemoryReport {

    /** Create the report. */

    public PymesMemory(ApplicationWindow owner, CompanySettings settings) {
	this(owner, settings, "MEMORIA_PYMES", "Memoria de PYMES");
    }

    protected PymesMemory(ApplicationWindow owner, CompanySettings settings,
			  String reportKey, String reportName) {
	super(owner, settings, reportKey, reportName);
    }

    @Override
    protected MemoryPageSource createContent(Rectangle bounds, XMap reportInfo) {
	return new MemoriaSection(this, bounds, reportInfo);
    }

    public MemoryPageSource createPrintView(Rectangle bounds,
					  Connection conn,
					  DataRow reportParams)
	throws SQLException {
	XMap escrito = loadMemory(conn);
	return createContent(bounds, escrito);
    }

    @Override
    public FileChooser createMetadata(DataRow reportParams) {
	// Limited to directories, so the user picks a target folder instead of a file.
	FileChooser chooser = new FileChooser();
	chooser.setTitle(getTitle() + " - Seleccione una carpeta");
	chooser.setDirectoriesOnly();
	return chooser;
    }

    public ReportExporter createReport(File outputFile, Connection conn, DataRow reportParams)
	throws SQLException {
	return new QuestionnaireWriter(this, outputFile, loadMemory(conn));
    }

    @Override
    public Job createFileOutput(File outputFile, Connection connection,
				DataRow params)
	throws SQLException {
	// Dispatches to createReport dynamically, so a subclass override of createReport also changes
	// file output.
	return createReport(outputFile, connection, params);
    }

    @Override
    public PageSource createPage(Rectangle pageBounds, Connection connection, DataRow params)
	throws SQLException {
	return createPrintView(pageBounds, connection, params);
    }

} // end PymesMemory
