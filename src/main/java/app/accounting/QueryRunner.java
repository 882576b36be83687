package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import lib.util.Closer;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Ejecuta una consulta parametrizada.
 */
public class QueryRunner extends RowTypedSession {
    /**
     * Columnas de una fila.
     */
    private static final SQLRowType rowType;

    static {
        rowType = new SQLRowType();
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("FICHERO", Types.CHAR);
        rowType.add("SENTENCIA", Types.CHAR);
        rowType.add("QUERYPAR", Types.ARRAY);
        rowType.add("QUERYCOL", Types.ARRAY);
    }

    /**
     * One row object is reused for every query loaded by this session.
     */
    private final SQLRow row = newRowOf(rowType);

    /**
     * Comprueba el acceso a la consulta.
     */
    private PreparedStatement checkStatement;

    /**
     * Carga la definición de la consulta.
     */
    private PreparedStatement definitionStatement;

    /**
     * Carga los parámetros de la consulta.
     */
    private PreparedStatement parameterStatement;

    /**
     * Carga las columnas de la consulta.
     */
    private PreparedStatement columnStatement;

    /**
     * Almacena en la base de datos las columnas detectadas.
     */
    private PreparedStatement columnInsertStatement;

    /**
     * Es verdadero si se ha cargado la fila.
     */
    private boolean ready;

    @Override
    public void processArray(XArray arguments) throws SQLException {
        // Expects exactly one argument: the Integer query code.
        assert arguments.size() == 1;
        final Integer code = (Integer) arguments.get(0);
        // ready stays false until every step succeeds, so if any step throws, fetchRow returns
        // null.
        ready = false;
        checkAccess(code);
        loadDefinition(code);
        loadParameters(code);
        loadColumns(code);
        ready = true;
    }

    /**
     * Comprueba el acceso a la consulta.
     *
     * @param code Identificador de consulta.
     */
    private void checkAccess(Integer code) throws SQLException {
        final String user = currentUser();
        // The DBA and ADMIN users skip the QUERYUSR permission check.
        if ("DBA".equals(user) || "ADMIN".equals(user)) return;
        // Statements are prepared on first use and reused until close().
        if (checkStatement == null)
            checkStatement = prepare(
                    "SELECT CODIGO FROM QUERYUSR WHERE CODIGO=? AND USUARIO=?");
        checkStatement.setObject(1, code);
        checkStatement.setObject(2, user);
        // If QUERYUSR has no row pairing this code and user, access is refused.
        if (!checkStatement.executeQuery().next())
            throw new SQLException("Acceso denegado");
    }

    /**
     * Carga la definición de la consulta.
     *
     * @param code Identificador de consulta.
     */
    private void loadDefinition(Integer code) throws SQLException {
        if (definitionStatement == null)
            definitionStatement = prepare(
                    "SELECT NOMBRE,FICHERO,SENTENCIA FROM QUERYDEF WHERE CODIGO=?");
        definitionStatement.setObject(1, code);

        ResultSet authResults = definitionStatement.executeQuery();
        // Only the first QUERYDEF row for the code is read.
        authResults.next();
        row.set("NOMBRE", authResults);
        row.set("FICHERO", authResults);
        row.set("SENTENCIA", authResults);
    }

    /**
     * Carga los parámetros de la consulta.
     *
     * @param code Identificador de consulta.
     */
    private void loadParameters(Integer code) throws SQLException {
        if (parameterStatement == null)
            parameterStatement = prepare("SELECT NOMBRE,TIPO,LENGTH,NULLS,DEFVAL"
                    + " FROM QUERYPAR ORDER BY CODIGO,INDICE INDEX CODIGO=?");
        // Each parameter row holds NOMBRE, TIPO, LENGTH, NULLS and DEFVAL, at positions 0 to 4.
        row.set("QUERYPAR", queryRows(parameterStatement, code));
    }

    /**
     * Completa la lista de columnas de la consulta.
     * <p>
     * Si no se han cargado las columnas, se ejecuta la consulta y se registran
     * sus columnas.
     *
     * @param code Identificador de consulta.
     */
    private void loadColumns(Integer code) throws SQLException {
        if (columnStatement == null)
            columnStatement = prepare("SELECT COLUMNA,NOMBRE,TIPO,DEFVAL"
                    + " FROM QUERYCOL ORDER BY CODIGO,INDICE INDEX CODIGO=?");
        // Each column row holds COLUMNA, NOMBRE, TIPO and DEFVAL.
        XArray columns = queryRows(columnStatement, code);
        row.set("QUERYCOL", columns);

        // Salvo que se haya cargado antes, ejecuta la consulta y
        // registra las columnas.
        if (!columns.isEmpty()) return;

        if (columnInsertStatement == null)
            columnInsertStatement = prepareInsert("QUERYCOL",
                    "CODIGO", "INDICE", "COLUMNA", "NOMBRE", "TIPO");
        final XArray parameters = (XArray) row.get("QUERYPAR");
        // invoker may be null; try-with-resources skips closing a null resource. The query is run
        // only to learn its columns, which are stored so later calls skip this step.
        try (ScriptBridge invoker = buildScript(parameters);
             SQLQuery results = createQuery(getSqlText(invoker))) {
            bindAndRun(invoker, results, parameters);

            // Registra los resultados en la tabla QUERYCOL.
            final int columnCount = results.getColumnCount();
            for (int column = 1; column <= columnCount; column++) {
                final String columnName = results.getColumnName(column);
                final int columnType = toSqlType(results.getColumnType(column));

                // Complementa la fila local.
                XArray colRow = new XArray(2);
                colRow.add(Integer.valueOf(column));
                colRow.add(columnName);
                colRow.add(Integer.valueOf(columnType));
                colRow.add(null);
                columns.add(colRow);

                // Actualiza la tabla QUERYCOL.
                int p = 1;
                columnInsertStatement.setObject(p++, code);
                // INDICE and COLUMNA both receive the 1-based column position.
                columnInsertStatement.setObject(p++, Integer.valueOf(column));
                columnInsertStatement.setObject(p++, Integer.valueOf(column));
                columnInsertStatement.setObject(p++, columnName);
                columnInsertStatement.setObject(p++, Integer.valueOf(columnType));
                columnInsertStatement.executeUpdate();
            }
        }
    }

    /**
     * Crea el puente de script correspondiente a la consulta.
     * <p>
     * Solo se crea si la sentencia contiene una función {@code queryGetSQL}.
     *
     * @param parameters Parámetros aportados por el llamador.
     * @return Puente de script o nulo si no hay script asociado.
     */
    private ScriptBridge buildScript(XArray parameters) {
        final String code = row.getString("SENTENCIA");
        // The text is treated as a script only if it contains both "function" and "queryGetSQL";
        // otherwise SENTENCIA is plain SQL.
        if (!code.contains("function") || !code.contains("queryGetSQL")) return null;

        // Convierte los parámetros al tipo Java correspondiente.
        ArrayList values = new ArrayList(parameters.size());
        for (Object obj : parameters)
            values.add(convertParameter(obj));

        ScriptBridge invoker = new ScriptBridge();
        // handler guards invoker while it is configured and run. After release() the invoker is
        // returned open, and the caller's try-with-resources closes it.
        try (Closer handler = new Closer(invoker)) {
            // Configura e invoca al script o sentencia parametrizada.
            invoker.setConnection(getConnection());
            invoker.setScript(code);
            invoker.setRows(values);
            invoker.run();
            handler.release();
            return invoker;
        }
    }

    /**
     * Lee el texto de la sentencia preparada.
     * <p>
     * Si la consulta se implementa mediante un script, ejecuta la función
     * {@code queryGetSQL}.
     *
     * @param invoker Puente de script o nulo.
     * @return Texto de la sentencia preparada.
     */
    private String getSqlText(ScriptBridge invoker) {
        return invoker == null ? row.getString("SENTENCIA")
                : (String) invoker.invoke("queryGetSQL", new Object[0]);
    }

    /**
     * Asigna los valores de los parámetros y ejecuta la sentencia.
     * <p>
     * Evalúa la función {@code querySetParameters} o asigna los parámetros
     * directamente.
     *
     * @param invoker    Puente de script o nulo.
     * @param query      Consulta preparada.
     * @param parameters Parámetros recibidos.
     */
    private void bindAndRun(ScriptBridge invoker, SQLQuery query,
                            XArray parameters) throws SQLException {
        if (invoker == null)
            bindParameters(query, parameters);
        else {
            invoker.setQuery(query);
            // A script may bind the values itself through querySetParameters. Otherwise the DEFVAL
            // values are bound by position.
            if (invoker.hasFunction("querySetParameters"))
                invoker.invoke("querySetParameters", new Object[0]);
            else
                bindParameters(query, parameters);
        }
        // Only the column metadata is read after run, so fetching one row at a time is enough.
        query.setFetchSize(1);
        query.run();
    }

    /**
     * Asigna los valores de los parámetros recibidos.
     * <p>
     * Se evalúa cuando no existe función {@code querySetParameters}.
     *
     * @param query      Sentencia preparada que recibe los valores.
     * @param parameters Valores a asignar.
     */
    private void bindParameters(SQLQuery query, XArray parameters)
            throws SQLException {
        // Parameters are bound 1-based, in QUERYPAR order.
        int p = 1;
        for (Object obj : parameters)
            query.set(p++, convertParameter(obj));
    }

    /**
     * Carga el resultado de una sentencia en un {@code XArray}.
     * <p>
     * Cada elemento del resultado es un {@code XArray} de tantos valores
     * como columnas tiene la consulta.
     *
     * @param statement Consulta preparada.
     * @param code      Identificador de consulta.
     * @return Resultado suministrado por la consulta.
     */
    private XArray queryRows(PreparedStatement statement, Integer code)
            throws SQLException {
        statement.setObject(1, code);
        final ResultSet results = statement.executeQuery();
        // Each row array holds one value per result column, in select order.
        final int columnCount = results.getMetaData().getColumnCount();
        XArray rows = new XArray();
        while (results.next()) {
            XArray values = new XArray(columnCount);
            rows.add(values);
            for (int column = 1; column <= columnCount; column++)
                values.add(results.getObject(column));
        }
        return rows;
    }

    /**
     * Obtiene el valor de un parámetro.
     * <p>
     * Convierte los valores recibidos en forma de cadena de texto a su tipo Java
     * correspondiente.
     *
     * @param parameter Información del parámetro.
     * @return Valor del parámetro como tipo Java.
     */
    private Object convertParameter(Object parameter) {
        XArray parameterValue = (XArray) parameter;
        // Index 1 is TIPO and index 4 is DEFVAL, matching the QUERYPAR select. A null DEFVAL gives
        // null.
        return parseValue(((Integer) parameterValue.get(1)).intValue(),
                (String) parameterValue.get(4));
    }

    /**
     * Reduce un tipo de {@link java.sql.Types} a uno de los tipos admitidos.
     *
     * @param dataType Tipo de SQL.
     * @return Tipo admitido; {@link java.sql.Types#CHAR} si no se reconoce.
     */
    private static int toSqlType(int dataType) {
        // The numbers are java.sql.Types constants, so 12 (VARCHAR) gives CHAR. Every result is a
        // type parseValue accepts, so stored TIPO values never reach its AssertionError. Unlisted
        // types fall back to CHAR.
        switch (dataType) {
            case 12 /*Types.VARCHAR*/:
            case 1 /*Types.CHAR*/:
            case -15 /*Types.NCHAR*/:
            case -1 /*Types.LONGVARCHAR*/:
                return Types.CHAR;
            case 4 /*Types.INTEGER*/:
            case 5 /*Types.SMALLINT*/:
            case -6 /*Types.TINYINT*/:
                return Types.INTEGER;
            case 3 /*Types.DECIMAL*/:
                return Types.DECIMAL;
            case -7 /*Types.BIT*/:
                return Types.BIT;
            case 91 /*Types.DATE*/:
                return Types.DATE;
            case 92 /*Types.TIME*/:
                return Types.TIME;
            default:
                return Types.CHAR;
        }
    }

    /**
     * Convierte una cadena de texto a un tipo de Java.
     *
     * @param dataType Tipo de datos.
     * @param text     Texto a convertir.
     * @return Valor como objeto Java.
     */
    public static Object parseValue(int dataType, String text) {
        // Null text gives null for every type.
        if (text == null) return null;
        switch (dataType) {
            case Types.BIT:
                // Any text other than "true", ignoring case, gives false.
                return Boolean.valueOf(text);
            case Types.INTEGER:
                // Non-numeric text here, or in the DECIMAL case, throws NumberFormatException.
                return Integer.valueOf(text);
            case Types.CHAR:
                return text;
            case Types.DATE:
                return new XDate(text);
            case Types.TIME:
                return new XTime(text);
            case Types.DECIMAL:
                return new BigDecimal(text);
            default:
                // Thrown for any type outside these six, whether or not assertions are enabled.
                throw new AssertionError();
        }
    }

    @Override
    public SQLRow fetchRow() {
        // The row is handed out once per processArray; the next call returns null, which ends the
        // result.
        boolean entry = ready;
        ready = false;
        return entry ? row : null;
    }

    @Override
    public void close() throws SQLException {
        // Each statement is set to null after closing, so a later processArray prepares it again.
        closeQuietly(checkStatement);
        checkStatement = null;
        closeQuietly(definitionStatement);
        definitionStatement = null;
        closeQuietly(parameterStatement);
        parameterStatement = null;
        closeQuietly(columnStatement);
        columnStatement = null;
        closeQuietly(columnInsertStatement);
        columnInsertStatement = null;
    }
}
