package app.accounting;

import client.jdbc.SqlSession;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Session that deletes a fiscal year database for a given company
 * and year. Receives an array with the company code and year.
 */
public class DeleteFiscalYear extends SqlSession {

    @Override
    public void processArray(XArray args) throws SQLException {
        
        Iterator<?> i = args.iterator();
        Integer emp = (Integer) i.next();
        Integer year = (Integer) i.next();
        assert !i.hasNext();
        
        // Access is changed around the DROP and ADMIN access is restored in finally, even if the
        // drop fails.
        grantAccess();
        sudoBeginFor("ADMIN");
        try {
            try (Statement st = getConnection().createStatement()) {
                String url = getConnection().getMetaData().getURL();
                // The database name is the last path segment of the connection URL. For example, a
                // URL ending in "/conta" with company 5 and year 2020 drops conta_5_2020.
                String dbName = url.substring(url.lastIndexOf('/') + 1);
                st.executeUpdate("DROP DATABASE " + dbName + '_' + emp + '_' + year);
            }
        } finally {
            sudoEndFor("ADMIN");
        }
    }
}
