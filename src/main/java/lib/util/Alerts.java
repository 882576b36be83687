package lib.util;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Avisos al operador de procesos sin ventana propia (copias programadas, réplica): se escriben en
 * la salida de errores y, si hay pantalla, se muestran además en un mensaje que no detiene el
 * proceso.
 */
public final class Alerts {

	private Alerts() {
	}

	public static void show(String title, String text) {
		// The error output gets the message first, so it is kept even without a screen.
		Diagnostics.printErrorLine(title + ": " + text);
		if (!GraphicsEnvironment.isHeadless()) {
			// invokeLater shows the dialog on the event thread without blocking the calling
			// process.
			EventQueue.invokeLater(() -> {
				// The height follows the line count, capped at 20 rows. The scroll pane shows the
				// rest.
				JTextArea area = new JTextArea(text, Math.min(20, text.split("\n", -1).length), 60);
				area.setEditable(false);
				JOptionPane.showMessageDialog(null, new JScrollPane(area), title, JOptionPane.WARNING_MESSAGE);
			});
		}
	}

	/** Muestra el contenido de un fichero de registro (escrito en windows-1252). */
	public static void show(String title, File file) {
		String text;
		try {
			text = new String(Files.readAllBytes(file.toPath()), Charset.forName("windows-1252"));
		} catch (IOException e) {
			// A read failure is shown in place of the content.
			text = file + ": " + Diagnostics.messageOf(e);
		}
		show(title, text);
	}
}
