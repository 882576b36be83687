package app.accounting;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;

/**
 * Copies a stored document into a file on its own thread, showing the progress in the form; when
 * asked, the file is opened afterwards. The task owns the form's transfer connection and closes
 * it; a cancelled copy leaves no file behind.
 */
class DownloadTask implements Runnable {

	final DocumentForm form;
	private final InputStream source;
	private final File file;
	private final int size;
	private final boolean open;

	DownloadTask(DocumentForm form, InputStream source, File file, int size, boolean open) {
		this.form = form;
		this.source = source;
		this.file = file;
		this.size = size;
		this.open = open;
	}

	@Override
	public void run() {
		Throwable t = null;
		try {
			// Disabled before the copy starts; finishTransfer in finally runs on success, cancel
			// and failure alike.
			form.setEnabledLater(false);
			boolean complete;
			// The resources close in reverse order: out, in, idle, then con.
			try (Connection con = form.transactionConnection;
					// Closed before con, so getConnection() stops handing con out before it is closed
					AutoCloseable idle = () -> form.transactionConnection = null;
					InputStream in = new ProgressInputStream(form, source, size);
					OutputStream out = new FileOutputStream(file)) {
				in.transferTo(out);
				// Read after the copy: false means the transfer was stopped while it ran.
				complete = form.transferActive;
			}
			// The file is deleted only after the try has closed the output stream, so it is no
			// longer open.
			if (!complete)
				file.delete();
			else if (open)
				Desktop.getDesktop().open(file);
		} catch (AssertionError | Exception e) {
			// AssertionError is caught alongside exceptions and handed to finishTransfer.
			t = e;
		} finally {
			form.finishTransfer(t);
		}
	}
}
