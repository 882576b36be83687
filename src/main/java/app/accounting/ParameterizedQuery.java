/*
 * Runs a caller-supplied SQL text with positional values while the session acts as WEBUSER, builds
 * a row type from the result's metadata, and returns one row per `fetchRow` call. `processArray`
 * must run first, because `fetchRow` reads the result set it opens.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Ejecuta una consulta parametrizada bajo el tratamiento de acceso del usuario
 * WEBUSER y devuelve sus filas una a una.
 */
public class ParameterizedQuery extends RowTypedSession {

    private PreparedStatement statement;
    private ResultSet resultSet;
    private SQLRow row;

    @Override
    public void processArray(XArray cmd) throws SQLException {
        assert cmd.size() == 2;
        String query = (String) cmd.get(0);
        XArray values = (XArray) cmd.get(1);
        // Releases the previous call's statement before a new one is prepared.
        close();
        String user = "WEBUSER";
        sudoBeginFor(user);
        try {
            statement = prepare(query);
            int index = 1;
            for (Object value : values) {
                statement.setObject(index++, value);
            }
            resultSet = statement.executeQuery();
            ResultSetMetaData meta = resultSet.getMetaData();
            int columnCount = meta.getColumnCount();
            SQLRowType rowType = new SQLRowType();
            for (int i = 1; i <= columnCount; i++) {
                rowType.add(meta.getColumnName(i), meta.getColumnType(i));
            }
            row = newRowOf(rowType);
        }
        finally {
            // Ends the user switch even if preparing or executing fails; the result set stays open
            // for `fetchRow`.
            sudoEndFor(user);
        }
    }

    @Override
    public SQLRow fetchRow() throws SQLException {
        // Returns null once the rows run out.
        if (resultSet.next() == false) {
            return null;
        }
        int columnCount = row.getType().getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            // The same `SQLRow` is overwritten on each call, so a caller keeping a row must copy
            // it before fetching the next.
            row.set(i, resultSet.getObject(i));
        }
        return row;
    }

    @Override
    public void close() throws SQLException {
        closeQuietly(statement);
        statement = null;
    }
}
