package app.accounting;

import client.jdbc.ConnectionFactory;
import client.jdbc.SQLQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.Diagnostics;

/*
 * Puente entre la invocación a funciones desde el script
 * y la implementación en Java.
 */
public class ScriptBridge extends ScriptRunner implements AutoCloseable {

    /*
     * Definir las funciones de puente.
     */    
    @Override
    protected void registerFunctions() {
        super.registerFunctions();

        // Las funciones de puente.
        addFunction("getConnection", os -> {
            // The connections this function opens are closed by close(), not by the script.
            return openConnection(os);
        });
        addFunction("getParameter", os -> {
            return getParameter(os);
        });
        addFunction("setParameter", os -> {
            return setParameter(os);
        });
        addFunction("getObject", os -> {
            return getObject(os);
        });
        addFunction("getString", os -> {
            return getString(os);
        });
        addFunction("hasNext", os -> {
            // Fails if no query has been set.
            return query.hasNext();
        });
        addFunction("next", os -> {
            return next();
        });
    }

    /*
     * La conexión por default.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }
    private Connection connection;

    /*
     * Definir las credenciales para abrir nuevas conexiones.
     */
    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }
    private String user, password;

    /*
     * Función getConnection. Proporcionar la conexión default o una nueva conexión.
     *
     * Si función se invoca sin argumento, entonces devuelve
     * la conexión default.
     *
     * La función se puede invocar con uno o tres argumentos:
     *
     * 1: Argumento 'url'.
     * 2: Argumento 'usuario'.
     * 3: Argumento 'password'.
     *
     * Las conexiones nuevas se cierran fuera del script.
     */
    private Connection openConnection(Object[] args) {
        // With no arguments the default connection is returned, which may be null.
        if (args.length == 0) {
            return connection;
        }
        else {
            // Se pide abrir una nueva conexión.
            String type = (String) args[0];
            String userId = user;
            String password = this.password;
            // With one argument the credentials set by setCredentials are used; with three the
            // script supplies them.
            if (args.length == 3) {
                userId = (String) args[1];
                password = (String) args[2];
            }
            else if (args.length != 1) {
                throw new RuntimeException("La función 'getConnection' acepta 0, 1 ó 3 parámetros.");
            }
            // Only the user is checked; a null password is passed on as is.
            if (userId == null) {
                throw new RuntimeException("No se ha definido el usuario para una nueva conexión.");
            }
            try {
                Connection conn;
                // URLs starting with "jdbc:bd4:" go through ConnectionFactory; all others go
                // through DriverManager.
                if (type.startsWith("jdbc:bd4:")) {
                    conn = ConnectionFactory.connect(type, userId, password);
                }
                else {
                    conn = DriverManager.getConnection(type, userId, password);
                }
                // Guardar la conexión.
                connections.add(conn);
                // Devolver la nueva conexión.
                return conn;
            } catch (SQLException e) {
                // The script interface cannot throw checked exceptions, so SQL errors are wrapped
                // as runtime exceptions.
                throw Diagnostics.toRuntimeException(e);
            }
        }
    }
    private ArrayList connections = new ArrayList();

    /*
     * Query para las funciones next, hasNext, getObject, getString y setParameter.
     */
    public void setQuery(SQLQuery query) {
        this.query = query;
    }
    private SQLQuery query;

    public void setRows(List rows) {
        this.rows = rows;
    }
    private List rows;

    private Object getParameter(Object[] args) {
        assert args.length == 1;
        int i = ((Integer) args[0]).intValue();
        // The index is 1-based; 1 reads the first element of the rows.
        return this.rows.get(i - 1);
    }

    private Object setParameter(Object[] args) {
        try {
            // Valor de la posición de operación.
            assert args.length == 2;
            int i = ((Integer) args[0]).intValue();
            Object value = args[1];
            // The position is passed to the query unchanged.
            this.query.set(i, value);
        } catch (Exception e) {
            throw Diagnostics.toRuntimeException(e);
        }
        return null;
    }

    /*
     * Obtener un valor de la fila del query.
     */
    private Object getObject(Object[] args) {
        try {
            assert args.length == 1;
            String columnLabel = (String) args[0];
            Object res = query.get(columnLabel);
            return res;
        } catch (Exception e) {
            throw Diagnostics.toRuntimeException(e);
        }
    }

    /*
     * Obtener un valor de la fila del query.
     */
    private String getString(Object[] args) {
        try {
            assert args.length == 2;
            String columnLabel = (String) args[0];
            // The second argument is the maximum length; with 5, "contabilidad" becomes "conta". A
            // null value stays null.
            int length = ((Integer) args[1]).intValue();
            String res = query.getString(columnLabel);
            // Truncar el tamaño del string.
            if (res != null && res.length() > length) {
                res = res.substring(0, length);
            }
            return res;
        } catch (Exception e) {
            throw Diagnostics.toRuntimeException(e);
        }
    }

    /*
     * Avanzar al registro del query.
     */
    private Object next() {
        try {
            this.query.next();
        } catch (Exception e) {
            throw Diagnostics.toRuntimeException(e);
        }
        return null;
    }

    /*
     * Cerrar las conexiones abiertas.
     */
    @Override
    public void close() {
        // Each connection is closed separately so one failure does not leave the rest open; the
        // list itself is not cleared.
        Iterator it = this.connections.iterator();
        while (it.hasNext()) {
            Connection conn = (Connection) it.next();
            try {
                conn.close();
            } catch (Exception e) {
                // Ignorar, no afecta.
            }
        }
    }
}
