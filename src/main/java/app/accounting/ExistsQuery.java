/*
 * Answers whether a parameterized query returns at least one row, and reports the answer as a
 * one-column EXISTS row. The first parameter is the SQL and the rest are bound in order. The
 * prepared statement is kept and reused while the same SQL text repeats; close drops it and clears
 * lastSql, so the next call prepares again.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Funcionalidad de consulta de existencia, con parámetros.
 *
 */
public class ExistsQuery extends RowTypedSession {

    private String lastSql;
    private PreparedStatement statement;
    private boolean done;

    private SQLRow row = newRowOf(ROW_TYPE);

    private static final SQLRowType ROW_TYPE = new SQLRowType();
    static {
        ROW_TYPE.add("EXISTS", Types.BIT);
    }

    @Override
    public void processArray(XArray param) throws SQLException {
        Iterator<Object> params = param.iterator();
        String sql = (String) params.next();
        if (!sql.equals(lastSql)) {
            close();
            statement = prepare(sql);
            // Only the presence of a first row matters, so one row per fetch is enough.
            statement.setFetchSize(1);
            lastSql = sql;
        }
        int i = 1;
        while (params.hasNext()) {
            // JDBC parameters are 1-based, so the second array element binds to the first
            // placeholder.
            statement.setObject(i++, params.next());
        }
        ResultSet rs = statement.executeQuery();
        row.set("EXISTS", rs.next());
        done = true;
    }

    @Override
    public SQLRow fetchRow() {
        boolean b = done;
        done = false;
        return b ? row : null;
    }

    @Override
    public void close() throws SQLException {
        closeQuietly(statement);
        statement = null;
        lastSql = null;
    }

}
