/*
 * A report job for remittances that names its title and output document after the CODIGO
 * parameter. It delegates page building to RemittanceReportPage, and uses a SheetBlock of the
 * company settings as its default page.
 */
package app.accounting;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;

public class RemittanceReport extends ReportJob {

    CompanySettings reportData;

    public RemittanceReport(ApplicationWindow owner, CompanySettings reportData) {
        super(owner, "Remesa ");
        this.reportData = reportData;
    }

    @Override
    public void executeWith(DataRow row) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // The title gets the CODIGO value before the inherited execution starts.
        setTitle("Remesa " + row.getValueByName("CODIGO"));
        super.executeWith(row);
    }

    @Override
    public PageSource createPage(Rectangle bounds, Connection dbConnection, DataRow parameters) throws SQLException {
        return new RemittanceReportPage(this, bounds, dbConnection, parameters);
    }

    @Override
    public PageSource createDefaultPage(Rectangle bounds, Connection dbConnection, DataRow parameters) {
        // The default page ignores the connection and parameters and is built only from the
        // company settings.
        return new SheetBlock(bounds, reportData);
    }

    @Override
    public String getDocumentName(DataRow parameters) {
        return "Remesa-" + parameters.getValueByName("CODIGO");
    }
}
