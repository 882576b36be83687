/*
 * Streams the monthly journal query into spreadsheet rows. The constructor runs the query and
 * writes a six-column header. Each advance call writes one result row and moves the cursor,
 * returning false once the query is exhausted.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

class AccountRowSource extends ReportRowWriter {

    final MonthlyJournalReport report;

    private SQLQuery query;

    AccountRowSource(MonthlyJournalReport report, XlsxWriter cursor,
        Connection connection, DataRow params) throws IOException,
        SQLException {
        super(cursor);
        this.report = report;
        this.query = report.queryMonthlyJournal(connection, params);
        write("Periodo");
        write("Nombre");
        write("Cuenta");
        write("Nombre de la cuenta");
        write("Debe");
        write("Haber");
        endRow();
    }

    @Override
    public boolean advance() throws IOException {
        if (!query.hasNext())
            return false;
        int period = query.getInt("PERIODO");
        write((Integer) period);
        // PERIODO indexes the report's levelNames array directly, so every period returned must
        // fall within that array.
        write(report.levelNames[period]);
        write(query.get("CUENTA"));
        write(query.get("NOMBRE"));
        write(query.get("DEBE"));
        write(query.get("HABER"));
        endRow();
        query.next();
        return true;
    }
}
