/*
 * PrintStream that collects everything written to it and, on each flush, shows the collected text
 * in a modal error dialog on the event thread. Writes go into a byte buffer and are drained into a
 * pending text builder under the stream's lock. A trailing newline is held back, so a message
 * ending in '\n' shows no blank last line. Before showing the dialog, the text area is sized from
 * the text and anything from the stack-trace marker onward is cut off. Afterwards only the text
 * that was shown is removed, so output written in the meantime waits for the next flush.
 */
package app.accounting;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;

import javax.swing.JTextArea;

public class ErrorStream extends PrintStream {

	private ByteArrayOutputStream buffer;
	private StringBuilder pendingOutput = new StringBuilder();
	/**
	 * Set when the last byte written was '\n'. That newline is emitted only when more data
	 * follows.
	 */
	private boolean newlinePending;
	/**
	 * Weak, so the stream does not keep its owner frame alive; get() returns null once the frame
	 * is collected.
	 */
	private WeakReference ownerFrame; // <Frame>
	private String title;
	JTextArea textArea;
	String capturedText;

	public ErrorStream(Frame frame) {
		this(frame, "Error");
	}

	public ErrorStream(Frame frame, String title) {
		// Autoflush is off, so println does not call flush and open a dialog for every line.
		super(new ByteArrayOutputStream(), false);
		// Keeps the buffer typed so drainBuffer can read and reset it.
		this.buffer = (ByteArrayOutputStream)this.out;
		this.newlinePending = false;
		this.ownerFrame = new WeakReference(frame);
		this.title = title;
	}

	private void showErrorDialog() {
		synchronized (this) {
			capturedText = pendingOutput.toString();
		}
		String text = capturedText;
		// Length before the stack trace is cut off, used at the end to delete exactly the captured
		// text from pendingOutput.
		int capturedLength = text.length();
		if (text.length() == 0)
		{
			return;
		}
		final int maxRowCount = 20;
		final int maxColumnCount = 70;
		final int offColumnCount = 5;
		if (textArea == null)
			textArea = new JTextArea();
		// Only the part before the marker is displayed; blank lines just before the marker are
		// dropped too.
		int indexOfStackTrace = text.indexOf("#StackTrace#");
		if (indexOfStackTrace >= 0) {
			// eliminamos las líneas en blanco que preceden a la traza.
			while (indexOfStackTrace > 0 && text.charAt(indexOfStackTrace - 1) == '\n')
				indexOfStackTrace--;
			text = text.substring(0, indexOfStackTrace);
		}
		// Each character adds one column and a tab adds the tab size; a newline, or passing 70
		// columns, starts a new row. Example: "ab\ncd" gives widths 2 and 2, height 2, and 2+5=7
		// columns.
		int maxWidth = 0;
		int height = 1;
		int width = 0;
		int chardCount = text.length();
		textArea.setText(text);
		// calculamos las dimensiones del área
		for (int i = 0; i < chardCount; i++) {
			switch (text.charAt(i)) {
				case '\t':
					width += textArea.getTabSize();
					break;
				case '\n':
					break;
				case ' ':
				default:
					width++;
					break;
			}
			if (width > maxColumnCount || text.charAt(i) == '\n') {
				if (maxWidth < width)
					maxWidth = width;
				height++;
				width = 0;
			}
		}
		if (maxWidth < width)
			maxWidth = width;
		// Width is capped at 75 columns before the 5-column margin is added, and rows are capped
		// at 20.
		if (maxWidth > maxColumnCount + offColumnCount)
			maxWidth = maxColumnCount + offColumnCount;
		if (height > maxRowCount)
			height = maxRowCount;
		textArea.setRows(height);
		textArea.setColumns(maxWidth + offColumnCount);
		textArea.setCaretPosition(0);

		ErrorDialog errorDialog = new ErrorDialog(this, (Frame)ownerFrame.get(), title);
		errorDialog.dispose();

		// Drops a held-back trailing newline, so the next message does not start with a blank
		// line.
		newlinePending = false;
		textArea.setText("");
		// Deletes only the captured prefix; text appended by other threads while the dialog was
		// open stays pending.
		synchronized(this) {
			pendingOutput.delete(0, capturedLength);
		}
	}

	@Override
	public void write(int b) {
		if (newlinePending) {
			super.write((byte)'\n');
			newlinePending = false;
		}
		// A newline is not written yet; the next write emits it first.
		if (b == '\n') {
			newlinePending = true;
		}
		else {
			super.write(b);
		}
		// Every write drains at once, so the byte buffer holds at most one call's data.
		drainBuffer();
	}

	@Override
	public void write(byte[] data, int off, int count) {
		if (newlinePending) {
			super.write((byte)'\n');
			newlinePending = false;
		}
		// el '\n' final se retiene hasta la siguiente escritura
		if (count > 0 && data[off + count - 1] == '\n') {
			newlinePending = true;
			count--;
		}
		if (count > 0)
			super.write(data, off, count);
		drainBuffer();
	}

	@Override
	public void flush() {
		drainBuffer();
		// The dialog is built on the event thread. Other threads block until showErrorDialog
		// returns there.
		if (EventQueue.isDispatchThread()) {
			showErrorDialog();
		}
		else {
			try {
				EventQueue.invokeAndWait(this::showErrorDialog);
			}
			catch(AssertionError | Exception ex) {
				// Interruption, or an exception thrown inside showErrorDialog, reaches the caller
				// as an unchecked exception.
				throw new RuntimeException(ex);
			}
		}
	}

	private synchronized void drainBuffer() {
		pendingOutput.append(buffer.toString());
		buffer.reset();
	}
	
	public static void copyErrorToClipboard(Component owner, String error) {
		// A newline is appended so the pasted text ends with a line break; the selection also
		// serves as its own clipboard owner.
		StringSelection stringSelection = new StringSelection(error + "\n");
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, stringSelection);
		Dialogs.showMessage(
			owner, "Enviar error",
			"Se ha copiado en el portapapeles el mensaje de error junto con algunos datos internos del programa " +
			"para comprobarlo.\n\nSi lo desea prepare un correo electrónico dirigido a 'soporte@software.example' y " +
			"\"pegue\" el error en el cuerpo del correo pulsando 'Ctrl+V', o 'edición pegar'.\n\nNos sería de gran " +
			"utilidad que nos explicara los pasos a seguir para reproducir el error.",
			"Aceptar", Dialogs.INFORMATION);
	}
	
}
