package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Calcula el siguiente número secuencial en el ámbito especificado. Opcionalmente
 * la tabla consultada se bloquea en modo exclusivo antes de la lectura.
 */
public class NumberSequence extends RowTypedSession {

    private PreparedStatement lockStatement, lastStatement, maxStatement;
    private StringBuilder sql = new StringBuilder();
    private String table;
    private String[] keyColumns;
    private boolean pending;
    private SQLRow row = newRowOf(rowType);

    /**
     * cmd holds useLock, table, key column list and an optional scope array. The result is kept as
     * the single COLAUTO row until fetchRow hands it out.
     */
    @Override
    public void processArray(XArray cmd) throws SQLException {
        Iterator<?> it = cmd.iterator();
        boolean useLock = (Boolean) it.next();
        String table = (String) it.next();
        String keyColumns = (String) it.next();
        XArray scope = null;
        if (it.hasNext()) scope = (XArray) it.next();
        assert !it.hasNext();
        Integer maxValue = nextValueInScope(useLock, table, keyColumns, scope);
        row.set(1, maxValue);
        pending = true;
    }

    /**
     * With no scope, keyColumns must name exactly one column; any other count makes queryMaxValue
     * throw.
     */
    public Integer nextValue(boolean useLock, String table, String keyColumns) throws SQLException {
        return nextValueInScope(useLock, table, keyColumns, null);
    }

    /**
     * Calcula el siguiente número secuencial en el ámbito especificado.
     * Si useLock es verdadero, la tabla se bloquea en modo exclusivo antes de la lectura.
     * En keyColumns se proporcionan los nombres de las columnas clave. La última columna
     * de la lista debe ser el número secuencial.
     * scope contiene los valores de las columnas clave en el mismo orden que aparecen
     * en keyColumns, sin la última, o con ella como valor propuesto, que se devuelve
     * si no está en uso.
     */
    public Integer nextValueInScope(boolean useLock, String table, String keyColumns, XArray scope) throws SQLException {
        String[] columnNames = splitText(keyColumns);
        // The cached statements embed the table and column names, so they are dropped when either
        // changes.
        if (equalValues(this.table, table) == false ||
            equalArrays(this.keyColumns, columnNames) == false) {
            closeQuietly(lockStatement);
            closeQuietly(lastStatement);
            closeQuietly(maxStatement);
            lockStatement = lastStatement = maxStatement = null;
            this.table = table;
            this.keyColumns = columnNames;
        }
        if (useLock) {
            if (lockStatement == null) {
                lockStatement = prepare("LOCK TABLE " + table + " IN EXCLUSIVE MODE");
            }
            // The lock is requested on every call with useLock, before either query runs.
            lockStatement.executeUpdate();
        }
        return queryMaxValue(scope);
    }

    private Integer queryMaxValue(XArray scope) throws SQLException {
        int scopeSize = (scope == null ? 0 : scope.size());
        Integer maxValue = null;
        int last;
        // Si se propone un valor para la última columna, se comprueba si está libre.
        if (keyColumns.length == scopeSize) {
            maxValue = (Integer) scope.get(scopeSize - 1);
            if (maxValue != null && ((last = maxValue) == 0 || last == Integer.MAX_VALUE)) {
                // Los valores 0 y Integer.MAX_VALUE no se aceptan como propuesta.
                maxValue = null;
            }
        }
        else if (keyColumns.length != scopeSize + 1) {
            // scope must hold every key value or all but the last. For keys A,B,C only sizes 2 and
            // 3 are accepted.
            throw new SQLException();
        }
        // Only a proposal other than null, 0 and Integer.MAX_VALUE is checked for use.
        if (maxValue != null) {
            if (lastStatement == null) {
                sql.setLength(0);
                sql.append("SELECT ");
                sql.append(keyColumns[keyColumns.length - 1]);
                sql.append(" FROM ");
                sql.append(table);
                sql.append(" WHERE ");
                sql.append(keyColumns[0]);
                sql.append("=?");
                for (int i = 1; i < keyColumns.length; i++) {
                    sql.append(" AND ");
                    sql.append(keyColumns[i]);
                    sql.append("=?");
                }
                lastStatement = prepare(sql.toString());
            }
            // Binds every key value, the proposal included, so a hit means the proposal is already
            // taken.
            for (int i = 0; i < keyColumns.length; i++) {
                lastStatement.setObject(i + 1, scope.get(i));
            }
            // El valor propuesto no está en uso.
            if (!lastStatement.executeQuery().next()) {
                return (Integer) scope.get(keyColumns.length - 1);
            }
        }
        if (maxStatement == null) {
            sql.setLength(0);
            sql.append("SELECT ");
            sql.append(keyColumns[keyColumns.length - 1]);
            sql.append(" FROM ");
            sql.append(table);
            sql.append(" ORDER BY ");
            sql.append(keyColumns[0]);
            sql.append(" DESC");
            for (int i = 1; i < keyColumns.length; i++) {
                sql.append(',');
                sql.append(keyColumns[i]);
                sql.append(" DESC");
            }
            // Appends an equality placeholder for every key but the last, bound from scope below.
            if (keyColumns.length > 1) {
                sql.append(" INDEX ");
                sql.append(keyColumns[0]);
                sql.append("=?");
                for (int i = 1; i < keyColumns.length - 1; i++) {
                    sql.append(',');
                    sql.append(keyColumns[i]);
                    sql.append("=?");
                }
            }
            maxStatement = prepare(sql.toString());
            // Only the first row is read.
            maxStatement.setFetchSize(1);
        }
        // With a single key column nothing is bound here and scope may be null.
        for (int i = 0; i < keyColumns.length - 1; i++) {
            maxStatement.setObject(i + 1, scope.get(i));
        }
        ResultSet rs = maxStatement.executeQuery();
        // No row gives 1. Otherwise the first row's value plus one is used, so 41 gives 42. A
        // taken or rejected proposal also ends here.
        maxValue = 1;
        if (rs.next()) {
            maxValue = rs.getInt(1) + 1;
        }
        return maxValue;
    }

    @Override
    public SQLRow fetchRow() {
        // Each result is given out once; later calls return null until processArray runs again.
        boolean pending = this.pending;
        this.pending = false;
        return (pending ? row : null);
    }

    @Override
    public void close() throws SQLException {
        closeQuietly(lockStatement);
        lockStatement = null;
        closeQuietly(lastStatement);
        lastStatement = null;
        closeQuietly(maxStatement);
        maxStatement = null;
        table = null;
        keyColumns = null;
    }

    /**
     * Single INTEGER column COLAUTO. The row built from it is created once and reused for every
     * result.
     */
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("COLAUTO", java.sql.Types.INTEGER);
    }
}
