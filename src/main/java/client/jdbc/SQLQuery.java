package client.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Consulta con cursor sobre una conexión JDBC. Los parámetros se asignan con set(i, valor), desde
 * 1; run() ejecuta la consulta y deja la primera fila como fila actual. hasNext() indica si hay fila
 * actual, next() pasa a la siguiente, y hasFollowing()/getFollowing() miran la fila siguiente sin avanzar.
 * Las columnas se leen por nombre o por posición (desde 1), con los tipos de la base de datos.
 */
public class SQLQuery implements AutoCloseable {
    private final PreparedStatement statement;
    private ResultSet results;
    private ResultSetMetaData metaData;
    private final HashMap<String, Integer> columns = new HashMap<>();
    private Object[] row;
    private Object[] nextRow;
    private boolean nextRead;

    public SQLQuery(Connection connection, String sql) throws SQLException {
        this.statement = connection.prepareStatement(sql);
    }

    public void set(int index, Object value) {
        try {
            statement.setObject(index, value);
        } catch (SQLException e) {
            // The SQLException reaches the caller as is, unwrapped, even though set does not
            // declare it.
            throw sneakyThrow(e);
        }
    }

    public void setFetchSize(int rows) throws SQLException {
        statement.setFetchSize(rows);
    }

    /**
     * Ejecuta la consulta con los parámetros actuales; puede repetirse tras cambiarlos.
     */
    public void run() throws SQLException {
        // The previous cursor and its cached rows are dropped before a re-run, so no row from an
        // earlier run leaks into the new one.
        closeResults();
        results = statement.executeQuery();
        metaData = results.getMetaData();
        columns.clear();
        int count = metaData.getColumnCount();
        for (int i = 1; i <= count; i++) {
            // Full names are all registered before any short name, so a full name always wins over
            // another column's short name. With a repeated name, the first column keeps it.
            columns.putIfAbsent(metaData.getColumnName(i).toUpperCase(), i);
        }
        for (int i = 1; i <= count; i++) {
            String name = metaData.getColumnName(i).toUpperCase();
            // Una columna calificada (T.NOMBRE) también se encuentra por su nombre solo, si no hay
            // otra columna con ese nombre.
            columns.putIfAbsent(name.substring(name.lastIndexOf('.') + 1), i);
        }
        // An empty result leaves no current row, so hasNext() is false at once.
        row = fetch();
        nextRow = null;
        nextRead = false;
    }

    private Object[] fetch() throws SQLException {
        if (!results.next()) {
            return null;
        }
        Object[] values = new Object[metaData.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = results.getObject(i + 1);
        }
        return values;
    }

    /** Hay fila actual. */
    public boolean hasNext() {
        return row != null;
    }

    /** Pasa a la fila siguiente; al final no queda fila actual. */
    public void next() {
        if (row == null) {
            return;
        }
        try {
            // When following() has already fetched the next row, that cached row must be used.
            // Fetching again would skip it.
            row = nextRead ? nextRow : fetch();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
        nextRow = null;
        nextRead = false;
    }

    /** Hay una fila después de la actual. */
    public boolean hasFollowing() throws SQLException {
        return following() != null;
    }

    private Object[] following() throws SQLException {
        // With no current row the cursor is not read again, so nextRow stays null after the end.
        if (!nextRead && row != null) {
            nextRow = fetch();
            nextRead = true;
        }
        return nextRow;
    }

    private int column(String name) {
        Integer index = columns.get(name.toUpperCase());
        if (index == null) {
            // Falls back to the part after the last dot of the requested name, so T.NAME also
            // finds an unqualified NAME.
            index = columns.get(name.substring(name.lastIndexOf('.') + 1).toUpperCase());
        }
        if (index == null) {
            throw new IllegalArgumentException("No existe la columna " + name);
        }
        return index;
    }

    private static Object value(Object[] values, int index) {
        if (values == null) {
            throw new IllegalStateException("No hay fila actual.");
        }
        // Positions count from 1. Zero or a position past the column count throws
        // ArrayIndexOutOfBoundsException.
        return values[index - 1];
    }

    public Object get(int index) {
        return value(row, index);
    }

    public Object get(String name) {
        return get(column(name));
    }

    /** Valor de la columna en la fila siguiente a la actual. */
    public Object getFollowing(String name) throws SQLException {
        return value(following(), column(name));
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    public String getString(String name) {
        return getString(column(name));
    }

    public BigDecimal getBigDecimal(int index) {
        Object value = get(index);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Double and Float go through toString so decimals survive: 2.5 gives 2.5, where longValue
        // would give 2. Other numbers become BigDecimal through longValue.
        return value instanceof Number && !(value instanceof Double || value instanceof Float) ? BigDecimal.valueOf(((Number) value).longValue()) : new BigDecimal(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        return getBigDecimal(column(name));
    }

    public Integer getInteger(int index) {
        Object value = get(index);
        // Other numeric types are narrowed with intValue, which keeps only the low 32 bits of a
        // larger long.
        return value == null || value instanceof Integer ? (Integer) value : Integer.valueOf(((Number) value).intValue());
    }

    public Integer getInteger(String name) {
        return getInteger(column(name));
    }

    /** Un valor nulo da 0. */
    public int getInt(int index) {
        Integer value = getInteger(index);
        return value == null ? 0 : value;
    }

    public int getInt(String name) {
        return getInt(column(name));
    }

    /** Un valor nulo da false. */
    public boolean getBoolean(int index) {
        Object value = get(index);
        return value != null && (Boolean) value;
    }

    public boolean getBoolean(String name) {
        return getBoolean(column(name));
    }

    /** Un valor nulo da el carácter 0. */
    public char getChar(int index) {
        Object value = get(index);
        if (value == null) {
            return 0;
        }
        // A non-character value gives the first character of its text. Empty text throws.
        return value instanceof Character ? (Character) value : value.toString().charAt(0);
    }

    public char getChar(String name) {
        return getChar(column(name));
    }

    public XDate getDate(int index) {
        return (XDate) get(index);
    }

    public XDate getDate(String name) {
        return getDate(column(name));
    }

    public XTime getTime(int index) {
        return (XTime) get(index);
    }

    public XTime getTime(String name) {
        return getTime(column(name));
    }

    public int getColumnCount() throws SQLException {
        return metaData.getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return metaData.getColumnName(index);
    }

    /** Tipo JDBC (java.sql.Types) de la columna. */
    public int getColumnType(int index) throws SQLException {
        return metaData.getColumnType(index);
    }

    private void closeResults() throws SQLException {
        if (results != null) {
            results.close();
            results = null;
        }
        row = null;
        nextRow = null;
        nextRead = false;
    }

    @Override
    public void close() throws SQLException {
        // The statement is closed even when closing the result set fails.
        try {
            closeResults();
        } finally {
            statement.close();
        }
    }

    // Relanza la excepción sin declararla en la firma del método.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
