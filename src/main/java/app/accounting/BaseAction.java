package app.accounting;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Proceso de menú: lo crea la ventana principal con su título, y su constructor crea la ventana
 * del proceso (un ActionFrame que se registra con setPanel). execute vuelve a mostrar esa ventana.
 */
public class BaseAction {

  private final ApplicationWindow context;
  private final String title;
  private FormDialog panel;

  public BaseAction(ApplicationWindow context, String title) {
    this.context = context;
    this.title = title;
  }

  public ApplicationWindow getContext() {
    return context;
  }

  public String getTitle() {
    return title;
  }

  public FormDialog getPanel() {
    return panel;
  }

  public void setPanel(FormDialog panel) {
    this.panel = panel;
  }

  /** Muestra de nuevo la ventana del proceso. */
  public void execute() {
    // Null until the process window registers itself with setPanel; until then nothing is shown.
    if (panel != null) {
      panel.restore();
    }
  }

  /** Muestra la ventana con los valores dados en su registro y realiza el proceso. */
  public void run(DataRow parameters) throws IOException, SQLException {
    // With no panel, run does nothing and the parameters are ignored.
    execute();
    if (panel != null) {
      // A null parameters row keeps the values already in the window's record.
      if (parameters != null) {
        panel.getRecord().copyFrom(parameters);
      }
      panel.calculate();
    }
  }

  /**
   * Tras cancelar un proceso en curso, cierra su conexión si el servidor no ha atendido la
   * cancelación en 10 segundos, y lo indica en la etiqueta de estado.
   */
  public static void cancelOnTimeout(BaseAction action, Connection connection, DeferredLabel label) {
    // With no open connection there is nothing to close.
    if (connection == null) {
      return;
    }
    // Closing the connection is the fallback when the server ignores the cancel; a closed
    // connection, an interrupt or a SQL error ends the watcher silently.
    Thread watcher = new Thread(() -> {
      try {
        Thread.sleep(10000);
        if (!connection.isClosed()) {
          label.setText("Cancelando " + action.getTitle() + "...");
          connection.close();
        }
      } catch (InterruptedException | SQLException ignore) {
      }
    }, "cancel-" + action.getTitle());
    // As a daemon, the pending 10-second wait never keeps the JVM alive.
    watcher.setDaemon(true);
    watcher.start();
  }
}
