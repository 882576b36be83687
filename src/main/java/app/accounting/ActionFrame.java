package app.accounting;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

import lombok.SneakyThrows;

/**
 * Ventana de un proceso de menú (BaseAction). Aceptar la ventana llama a {@link #accept()},
 * que hace las comprobaciones, el cálculo ({@link #calculateStep()}, que por defecto ejecuta
 * {@link #execute()}) y la confirmación; la salida va al flujo de la ventana.
 */
public class ActionFrame extends FormDialog {

  protected final BaseAction action;
  /** La acción de Aceptar de FormDialog: comprobaciones, cálculo y confirmación. */
  private ActionListener acceptAction;
  /** Si la ventana sigue abierta tras un proceso aceptado. */
  private boolean repeatable = true;
  /** Si la ventana muestra sus mensajes de estado. */
  private boolean statusBarVisible = true;

  public ActionFrame(BaseAction action) {
    super(action.getContext(), action.getTitle());
    this.action = action;
    action.setPanel(this);
  }

  public BaseAction getAction() {
    return action;
  }

  @Override
  public void setOkAction(boolean enable) {
    super.setOkAction(enable);
    // The base OK listener is saved before it is replaced, so accept() still runs the checks, the
    // calculation and the confirmation.
    acceptAction = okListener;
    if (enable) {
      // Any exception, and any AssertionError, raised by accept goes to handleError instead of
      // propagating from the listener.
      okListener = evt -> {
        try {
          accept();
        } catch (AssertionError | Exception e) {
          handleError(e);
        }
      };
    }
  }

  /**
   * Aceptar la ventana; por defecto hace las comprobaciones, el cálculo y la confirmación. Cada
   * proceso puede anteponer sus preguntas o sustituirlo.
   */
  public void accept() throws IOException, SQLException {
    if (acceptAction != null) {
      // The action is called with a null event, so the saved listener must not read it.
      acceptAction.actionPerformed(null);
    }
  }

  /** Con false, los mensajes de estado de la ventana (logMessage) no se muestran. */
  public void setStatusBarVisible(boolean visible) {
    statusBarVisible = visible;
  }

  @Override
  public void logMessage(String text) {
    if (statusBarVisible) {
      super.logMessage(text);
    }
  }

  /** Muestra u oculta el botón Aceptar de la ventana (visible por defecto). */
  public void setDefaultButtonVisible(boolean visible) {
    if (!visible) {
      // Hiding only drops the listener. acceptAction keeps the saved action, so accept() still
      // works.
      okListener = null;
    } else if (okListener == null) {
      // The wrapper is rebuilt only when no listener is set, which avoids wrapping twice.
      setOkAction(true);
    }
  }

  /** Si tras aceptar el proceso la ventana sigue abierta para repetirlo (por defecto sí). */
  public void setRepeatable(boolean repeatable) {
    this.repeatable = repeatable;
  }

  /** El cálculo de Aceptar: ejecuta el proceso y, si no es repetible, cierra la ventana. */
  @Override
  public void calculateStep() {
    runExecute();
    // The window is closed only after execute returns normally. An exception leaves it open.
    if (!repeatable) {
      dismiss();
    }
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

  /** El componente sobre el que se abren los diálogos de la ventana. */
  public Component getMainComponent() {
    return this;
  }

  /** Cierra la ventana del proceso. */
  public void dismiss() {
    closeWindow();
  }

  public PrintStream outStream() {
    return getOutStream();
  }
}
