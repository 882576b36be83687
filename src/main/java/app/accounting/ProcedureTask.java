package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Tarea que llama a un procedimiento con los parámetros dados y muestra cada fila que devuelve
 * como mensaje de progreso.
 */
class ProcedureTask extends ProgressFrame {

  private final String procedure;
  private final Object[] params;

  ProcedureTask(BaseAction action, String procedure, Object... params) {
    super(action);
    this.procedure = procedure;
    this.params = params;
  }

  @Override
  public void runProcess() throws SQLException {
    StringBuilder sql = new StringBuilder("CALL ").append(procedure).append(" (");
    // One placeholder per parameter; with none the call is "CALL name ()".
    for (int i = 0; i < params.length; i++) {
      sql.append(i == 0 ? "?" : ",?");
    }
    try (PreparedStatement statement = getConnection().prepareStatement(sql.append(')').toString())) {
      // One row per fetch, so each message shows as soon as the procedure returns it.
      statement.setFetchSize(1);
      for (int i = 0; i < params.length; i++) {
        statement.setObject(i + 1, params[i]);
      }
      ResultSet results = statement.executeQuery();
      // A cancel stops reading; the statement is still closed by the try block.
      while (isRunning() && results.next()) {
        setMessage(results.getString(1));
      }
    }
  }
}
