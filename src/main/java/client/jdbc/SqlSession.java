package client.jdbc;

import app.accounting.UpdateManager;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.concurrent.Future;

import lib.util.Diagnostics;
import lib.util.ObjectUtil;
import lib.util.TextUtil;
import lib.util.XArray;

/**
 * Programa para la base de datos BD4.
 * Los procedimientos SQL extienden esta clase.
 */
public abstract class SqlSession implements AutoCloseable {
    /**
     * Set only once through attach(). Methods that use it fail if no connection has been attached.
     */
    private ClientConnection connection;

    /**
     * Asigna una conexión JDBC a este programa.
     * @param session Programa de donde se obtiene la conexión.
     */
    public void attach(SqlSession session) {
        attach(session.connection);
    }

    /**
     * Guarda la instancia {@code Connection} para reutilizarla.
     * Esto permite crear subconexiones.
     * @param connection la conexión heredada
     */
    public void attach(Connection connection) {
        // A session can be attached only once, and reattaching raises AssertionError.
        if (this.connection != null) {
            throw new AssertionError();
        }
        // The cast fails for any Connection that is not a ClientConnection.
        this.connection = (ClientConnection)connection;
    }

    /**
     * Devuelve la instancia {@code Connection} asignada a este programa.
     * @return the connection
     */
    public final Connection getConnection() {
        return connection;
    }

    /**
     * Obtiene una conexión independiente con el mismo usuario.
     * @param address Cadena de conexión.
     * @return the new {@code Connection}
     */
    public final Connection openConnection(String address) throws SQLException {
        String userName = connection.getSession().getUser();
        return connect(this.connection, address, userName, "");
    }

    /**
     * Obtiene una conexión independiente con las credenciales proporcionadas.
     * @param address Cadena de conexión.
     * @return la nueva instancia {@code Connection}
     */
    public final Connection openConnectionWithCredentials(String address, String userName) throws SQLException {
        return connect(this.connection, address, userName, "");
    }

    public final Connection openConnectionWithOptions(String address, String userName, String options) throws SQLException {
        return connect(this.connection, address, userName, options);
    }

    private static Connection connect(ClientConnection parent, String address, String userName, String options) throws SQLException {
        UpdateManager.consumeUpdateFlag();
        String prefix = "jdbc:bd4://";
        if (!address.startsWith(prefix)) {
            address = prefix + address;
        }
        return new ClientConnection(parent, address, userName, options);
    }

    /**
     * Obtiene una instancia {@code Statement} con la misma conexión JDBC del usuario.
     * Se debe cerrar este objeto con {@code close()}.
     */
    public final Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    /**
     * Prepara una instrucción SQL con la conexión actual.
     * Se debe cerrar este objeto con {@code close()}.
     */
    public final PreparedStatement prepare(String sql) {
        return connection.prepareStatement(sql);
    }

    public final PreparedStatement prepareInsert(String tableName, String... columnNames) throws SQLException {
        return prepareInsertStatement(connection, tableName, columnNames);
    }
    
    /**
     * columnNames must not be empty. A column named "INDEX" (any case) ends the value columns, and
     * the name after it goes into an INDEX clause. For example, (T, "A","B","INDEX","K") gives
     * "INSERT INTO T (A,B) VALUES (?,?) INDEX (K)".
     */
    public static PreparedStatement prepareInsertStatement(Connection connection, String tableName, String... columnNames) throws SQLException {
        StringBuilder s = new StringBuilder();
        s.append("INSERT INTO ");
        s.append(tableName);
        s.append(" (");
        s.append(columnNames[0]);
        int stopIndex = columnNames.length;
        int i;
        for (i = 1; i < columnNames.length; i++) {
            // The scan starts at 1, so "INDEX" in the first position is taken as a column name.
            if ("INDEX".equalsIgnoreCase(columnNames[i])) {
               stopIndex = i;
               break;
            }
            s.append(",");
            s.append(columnNames[i]);
        }
        s.append(") VALUES (?");
        // One placeholder per column before "INDEX". The first one was already written.
        for (i = 1; i < stopIndex; i++) {
            s.append(",?");
        }
        // i continues from where the first loop broke. If "INDEX" is last, columnNames[++i] goes
        // out of range.
        for ( ; i < columnNames.length; i++) {
            if ("INDEX".equalsIgnoreCase(columnNames[i])) {
                s.append(") INDEX (");
                s.append(columnNames[++i]);
            }
            else {
                s.append(',');
                s.append(columnNames[i]);
            }
        }
        s.append(")");
        return connection.prepareStatement(s.toString());
    }

    /**
     * Inicia la transacción actual forzosamente.
     */
    public final void beginTransaction() throws SQLException {
        // commitSession(false) is used to begin the transaction.
        connection.commitSession(false);
    }

    /**
     * Confirma la transacción actual.
     */
    public final void commit() throws SQLException {
        connection.commit();
    }

    /**
     * Cancela la transacción actual.
     */
    public final void rollback() throws SQLException {
        connection.rollback();
    }

    /**
     * Deshace los cambios hasta el punto de guardado indicado.
     * @param sp el punto de guardado
     */
    public final void rollbackTo(Savepoint sp) throws SQLException {
        connection.rollback(sp);
    }

    /**
     * Cambia la propiedad autoCommit.
     * Si la propiedad cambiase de 'false' a 'true' hará commit implícitamente.
     */
    public final void setAutoCommitMode(boolean autoCommit) {
        connection.setAutoCommit(autoCommit);
    }

    public final SQLQuery createQuery(String cursorQuery) throws SQLException {
        return new SQLQuery(connection, cursorQuery);
    }

    /**
     * Crea un punto de guardado.
     * Se debe asegurar que este punto se libera.
     * @return the savepoint
     */
    public final Savepoint setSavepoint() throws SQLException {
        return connection.setSavepoint();
    }

    /**
     * Libera un objeto {@code Savepoint}.
     * Si posteriormente se intenta realizar un rollback al punto
     * liberado, se produce un error.
     */
    public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
        connection.releaseSavepoint(savepoint);
    }

    public final void requireDba() throws SQLException {
        // The name is compared exactly, so the check is case-sensitive.
        if (!"DBA".equals(currentUser())) {
            throw new SQLException("Acceso denegado.");
        }
    }

    public final void grantAccess() throws SQLException {
        connection.requireDbaOrAdmin();
    }

    public final void sudoBegin() throws SQLException {
        connection.beginNested();
    }

    /**
     * Running as DBA begins only when the current user matches. For any other user this does nothing.
     */
    public final void sudoBeginFor(String userName) throws SQLException {
        if (userName.equals(currentUser())) {
            connection.beginNested();
        }
    }

    public final void sudoBeginForEither(String userName1, String userName2) throws SQLException {
        String s = currentUser();
        if (userName1.equals(s) || userName2.equals(s)) {
            connection.beginNested();
        }
    }

    public final void sudoEnd() throws SQLException {
        connection.endNested();
    }

    public final void sudoEndFor(String userName) throws SQLException {
        if (userName.equals(currentUser())) {
            connection.endNested();
        }
    }

    public final void sudoEndForEither(String userName1, String userName2) throws SQLException {
        String s = currentUser();
        if (userName1.equals(s) || userName2.equals(s)) {
            connection.endNested();
        }
    }

    /**
     * Ejecuta una tarea de forma asíncrona,
     * con la misma instancia de conexión actual.
     * @param r the {@code Runnable} task
     * @return the {@code Future} object
     */
    public final Future submit(Runnable r) throws SQLException {
        return connection.submitTask(r);
    }

    public final String currentUser() {
        return connection.getSession().getUser();
    }

    public final byte[] getUserHash(String user) throws SQLException {
        return getUserHash(connection, user);
    }

    public static byte[] getUserHash(Connection connection, String user) throws SQLException {
        return ((ClientConnection)connection).getUserHash(user);
    }

    /**
     * Avisa de que se ha borrado un archivo almacenado (la réplica lo borra también).
     * @param filePath ruta del archivo
     */
    public final void onFileDeleted(File filePath) throws SQLException {
        connection.onFileDeleted(filePath);
    }

    /**
     * Avisa de que se ha guardado un archivo (la réplica lo copia).
     * @param filePath ruta del archivo
     */
    public final void onFileCreated(File filePath) throws SQLException {
        connection.onFileCreated(filePath);
    }

    /**
     * Serializa un objeto.
     */
    public static String stringify(Object value) {
        return TextUtil.encode(value);
    }

    /**
     * Separa una cadena de caracteres en sus elementos.
     * @param text cadena de caracteres a separar
     * @return matriz con los elementos obtenidos
     */
    public static String[] splitText(String text) {
        return TextUtil.split(text);
    }

    public static String joinText(String[] items) {
        return TextUtil.join(items);
    }

    public static boolean equalValues(Object value1, Object value2) {
        return ObjectUtil.equal(value1, value2);
    }

    public static boolean equalArrays(Object[] a1, Object[] a2) {
        return ObjectUtil.equalArrays(a1, a2);
    }

    /**
     * Elimina los ceros redundantes de un valor 'BigDecimal', sin dejar una escala negativa.
     * @param value valor numérico
     * @return the normalized {@code BigDecimal}
     */
    public static final BigDecimal normalizeDecimal(BigDecimal value) {
        // Negative scales are set back to 0. For example, 1200.00 strips to 1.2E+3, and the result
        // is 1200 with scale 0.
        BigDecimal result = value.stripTrailingZeros();
        if (result.scale() < 0) {
            result = result.setScale(0);
        }
        return result;
    }

    /**
     * Consulta si existe una tabla.
     */
    public boolean tableExists(String tableName) {
        return tableExistsIn(connection, tableName);
    }

    /**
     * Uses the connection's own lookup when it is ready. Otherwise it queries SYS.TABLES, which
     * does not list temporary '#' tables, so it throws for them. An empty name fails at charAt(0).
     */
    public static boolean tableExistsIn(Connection connection, String tableName) {
        try {
            if (connection instanceof ClientConnection &&
                ((ClientConnection)connection).isReady())
            {
                return ((ClientConnection)connection).hasEntry(tableName);
            }
            if (tableName.charAt(0) == '#') {
                throw new SQLException("Las tablas temporales no se registran en 'SYS.TABLES'.");
            }
            String sql = "SELECT CREATOR FROM SYS.TABLES WHERE CREATOR='DBA' AND NAME=?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setObject(1, tableName);
                return ps.executeQuery().next();
            }
        }
        catch (Throwable ex) {
            // Any failure, including SQLException, is rethrown unchanged even though this method
            // declares no checked exceptions.
            throw sneakyThrow(ex);
        }
    }
        
    /**
     * Consulta la existencia de una columna.
     */
    public boolean columnExists(String tableName, String columnName) throws SQLException {
        return columnExistsIn(connection, tableName, columnName);
    }
    
    /**
     * Only tables owned by DBA are checked. The match is on exact names.
     */
    public static boolean columnExistsIn(Connection connection, String tableName, String columnName) throws SQLException {
        String sql = "SELECT CREATOR FROM SYS.COLUMNS WHERE CREATOR='DBA' AND TBNAME=? AND NAME=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setObject(1, tableName);
            ps.setObject(2, columnName);
            return ps.executeQuery().next();
        }
    }

    /**
     * A null resource is allowed and ignored. Close failures are still rethrown as SQLException,
     * not swallowed.
     */
    public static void closeQuietly(AutoCloseable resource) throws SQLException {
        try {
            if (resource != null) {
                resource.close();
            }
        }
        catch (Exception ex) {
            throw Diagnostics.toSQLException(ex);
        }
    }

    /**
     * Ejecuta el procedimiento con los datos de una matriz.
     * @param object datos de entrada
     */
    public void runArray(XArray object) throws SQLException {
        processArray(object);
    }

    public void processArray(XArray object) throws SQLException {
        throw new SQLException("No implementado");
    }

    /**
     * Prepara este procedimiento para su ejecución.
     */
    public void initialize() throws SQLException {
        throw new SQLException("No implementado");
    }

    /**
     * The name is looked up through XDriver. The class is created with no arguments, and any
     * failure, including AssertionError, is reported as SQLException.
     */
    public static SqlSession createProcedure(String name) throws SQLException {
        Class type = XDriver.getProcedure(name);
        if (type == null) {
            throw new SQLException("No se ha encontrado el procedimiento: " + name);
        }
        try {
            return (SqlSession)Diagnostics.instantiate(type, new Object[0]);
        } catch (AssertionError | Exception ex) {
            throw Diagnostics.toSQLException(ex);
        }
    }

    /**
     * Cierra este procedimiento.
     */
    public void closeSession() throws SQLException {
        close();
    }

    /**
     * Does nothing by default. Subclasses release their resources here.
     */
    @Override
    public void close() throws SQLException {
    }

    // Relanza la excepción sin declararla en la firma del método.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
