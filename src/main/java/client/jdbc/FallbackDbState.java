package client.jdbc;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * Procedimiento almacenado escrito como script sin función "next": se ejecuta igual que
 * DirectDbState, pero no devuelve filas.
 */
class FallbackDbState extends RowTypedSession {
    private final ScriptJdbcBridge script;

    FallbackDbState(ScriptJdbcBridge script) {
        this.script = script;
    }

    @Override
    public void processArray(XArray arguments) throws SQLException {
        DirectDbState.runScript(script, arguments);
    }

    @Override
    public SQLRow fetchRow() {
        // This script has no next function, so it never has rows; null tells the caller at once
        // that the result is empty.
        return null;
    }

    @Override
    public void close() {
        DirectDbState.closeScript(script);
    }
}
