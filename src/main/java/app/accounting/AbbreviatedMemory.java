/*
 * Specialises the PYMES memoria generator for the abbreviated form: loading and printing come from
 * the parent, and only the report key, the name and the export writer change.
 */
package app.accounting;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/** Generator for abbreviated "memoria" files.
 */

public class AbbreviatedMemory extends PymesMemory {

    /** Create the report. */

    public AbbreviatedMemory(ApplicationWindow owner, CompanySettings settings) {
	super(owner, settings, "MEMORIA_ABREVIADA", "Memoria abreviada");
    }

    @Override
    public ReportExporter createReport(File outputFile,
				       Connection conn,
				       DataRow reportParams)
	throws SQLException {
	// Exports through the abbreviated writer instead of the parent's generic QuestionnaireWriter.
	return new AbbreviatedMemoryRows(this, outputFile, loadMemory(conn));
    }

    @Override
    public Job createFileOutput(File outputFile,
				Connection connection,
				DataRow params)
	throws SQLException {
	return createReport(outputFile, connection, params);
    }

} // end AbbreviatedMemory
