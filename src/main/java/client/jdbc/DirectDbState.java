package client.jdbc;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * Procedimiento almacenado escrito como script, cuando el script define la función "next": cada
 * llamada recibe sus argumentos en la función "processArray" (o ejecuta el cuerpo del script si no
 * la define) y las filas se obtienen llamando a "next", que devuelve un SQLRow o null al final.
 */
class DirectDbState extends RowTypedSession {
    private final ScriptJdbcBridge script;

    DirectDbState(ScriptJdbcBridge script) {
        this.script = script;
    }

    @Override
    public void processArray(XArray arguments) throws SQLException {
        runScript(script, arguments);
    }

    @Override
    public SQLRow fetchRow() {
        // The script's next returns an SQLRow, or null when there are no more rows; any other
        // result fails this cast.
        return (SQLRow) script.invoke("next");
    }

    @Override
    public void close() {
        closeScript(script);
    }

    /**
     * Shared with FallbackDbState so that both kinds of script receive their arguments the same
     * way.
     */
    static void runScript(ScriptJdbcBridge script, XArray arguments) {
        if (script.hasFunction("processArray")) {
            script.invoke("processArray", arguments.toArray());
        } else {
            script.run();
        }
    }

    /** Calls the script's "close" function, if any, and then closes the connections it opened. */
    static void closeScript(ScriptJdbcBridge script) {
        try {
            if (script.hasFunction("close")) {
                script.invoke("close");
            }
        } finally {
            // In finally so that the script's connections are closed even when its own close
            // function throws.
            script.close();
        }
    }
}
