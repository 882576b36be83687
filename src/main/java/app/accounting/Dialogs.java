package app.accounting;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Ventanas de mensaje modales (CountdownDialog) con un botón por opción. Con DEFAULT_OPTION el
 * foco empieza en la última opción y no se muestra icono.
 */
public final class Dialogs {

  public static final MessageType QUESTION = MessageType.PREGUNTA;
  public static final MessageType INFORMATION = MessageType.INFORMACION;
  public static final MessageType WARNING = MessageType.PELIGRO;
  public static final MessageType ERROR = MessageType.ERROR;
  public static final MessageType DEFAULT_OPTION = MessageType.MENSAJE;

  private Dialogs() {
  }

  /** Muestra el mensaje y devuelve el índice de la opción pulsada; la última si se cierra. */
  private static int ask(Component parent, String title, String text, String[] options, MessageType type) {
    // The owner is none for a null parent, the parent itself if it is a Window, and otherwise its
    // ancestor window, which may also be null.
    Window window = parent == null ? null
        : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
    // A Dialog owner needs the Dialog constructor; anything else becomes a Frame owner or no
    // owner.
    CountdownDialog dialog = window instanceof Dialog
        ? new CountdownDialog((Dialog) window, title, text, options, type)
        : new CountdownDialog(window instanceof Frame ? (Frame) window : (JFrame) null, title, text, options, type);
    dialog.showCentered();
    // The dialog is modal, so showCentered returns after it is closed; selected can still be read
    // after dispose.
    dialog.dispose();
    return dialog.selected;
  }

  /** Devuelve el texto de la opción pulsada (sin la marca de espera "&N"). */
  public static String choose(Component parent, String title, String text, String[] options, MessageType type) {
    // The text is read back from the same array the dialog was given, after it has run; the copy
    // leaves the caller's options untouched.
    String[] labels = options.clone();
    return labels[ask(parent, title, text, labels, type)];
  }

  public static void showMessage(Component parent, String title, String text, String button, MessageType type) {
    ask(parent, title, text, new String[] {button}, type);
  }

  /** true si se pulsa la primera opción. */
  public static boolean confirm(Component parent, String title, String text, String yes, String no, MessageType type) {
    return ask(parent, title, text, new String[] {yes, no}, type) == 0;
  }

  /** Columnas y filas de texto para un mensaje: la línea más larga hasta 60 columnas. */
  public static Dimension measure(String text) {
    int cols = 20, rows = 0;
    // The -1 limit keeps trailing empty lines, so "ab\n" counts as two lines.
    for (String line : text.split("\n", -1)) {
      // An empty line still takes one column and one row.
      int n = Math.max(1, line.length());
      cols = Math.max(cols, Math.min(n, 60));
      // Rows round up per 60 columns: a line of 130 characters gives (130 + 59) / 60 = 3 rows and
      // 60 columns.
      rows += (n + 59) / 60;
    }
    // One extra column of margin; an empty text measures 21 by 1.
    return new Dimension(cols + 1, Math.max(rows, 1));
  }
}
