/*
 * Monthly journal report job: it holds the company settings and a table of period labels, opens
 * its option dialog on creation and supplies the page, footer and spreadsheet builders. Each
 * builder receives the option row whose TITULO, FECHAINF, PAGINI, MARGENIZQ and NIVEL columns the
 * dialog binds.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class MonthlyJournalReport extends ReportJob {

    CompanySettings levelSettings;
    /**
     * Labels for 15 periods: indices 0 to 12 from the settings' month names, then 13 and 14 for
     * adjustment and closing.
     */
    String[] levelNames = new String[15];

    public MonthlyJournalReport(ApplicationWindow mainWin, CompanySettings classSettings) {
        super(mainWin, "Listado de diario mensual");
        this.levelSettings = classSettings;
        for (int i = 0; i <= 12; i++)
            this.levelNames[i] = this.levelSettings.getMonthName(i);
        this.levelNames[13] = "Regularización";
        this.levelNames[14] = "Cierre";
        // The dialog keeps this report to read its title and settings.
        new MonthlyJournalParamsDialog(this);
    }

    @Override
    public PageSource createPage(Rectangle pageBounds, Connection shellConn, DataRow paramRec) throws SQLException {
        return new LedgerPageBuilder(this, pageBounds, shellConn, paramRec);
    }

    @Override
    public PageSource createDefaultPage(Rectangle pageBounds, Connection shellConn, DataRow paramRec) {
        return new PageFooter(pageBounds, getOwnerName(), paramRec.getStringByName("TITULO"),
                paramRec.getDate("FECHAINF"), paramRec.getIntByName("PAGINI"), paramRec.getIntByName("MARGENIZQ"));
    }

    @Override
    public ReportRowWriter createDataReader(XlsxWriter writer, Connection shellConn, DataRow paramRec)
            throws IOException, SQLException {
        return new AccountRowSource(this, writer, shellConn, paramRec);
    }

    SQLQuery queryMonthlyJournal(Connection shellConn, DataRow paramRec) throws SQLException {
        // Runs the monthly procedure with the chosen level and returns the open cursor for the
        // caller to read.
        SQLQuery query = new SQLQuery(shellConn, "CALL INF_DIARIO_MENSUAL (?)");
        query.set(1, paramRec.getValueByName("NIVEL"));
        query.run();
        return query;
    }
}
