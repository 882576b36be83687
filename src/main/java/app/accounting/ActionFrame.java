package app.accounting;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

import lombok.SneakyThrows;

/**
 * Ventana de un proceso de menú (BaseAction). Aceptar la ventana ejecuta {@link #execute()}, que
 * por defecto guarda con {@link #save()}; la salida va al flujo de la ventana.
 */
public class ActionFrame extends FormDialog {

  protected final BaseAction action;

  public ActionFrame(BaseAction action) {
    super(action.getContext(), action.getTitle());
    this.action = action;
    action.setPanel(this);
  }

  public BaseAction getAction() {
    return action;
  }

  @Override
  public void calculateStep() {
    runExecute();
  }

  @SneakyThrows
  private void runExecute() {
    execute();
  }

  /** Realiza el proceso; por defecto sólo guarda. */
  public void execute() throws IOException, SQLException {
    save();
  }

  /** Guarda los datos del proceso; cada proceso define el suyo. */
  public void save() throws IOException, SQLException {
  }

  public PrintStream outStream() {
    return getOutStream();
  }
}
