/*
 * Inserts a new document record on a background thread, streaming the chosen file over its own
 * autocommit connection, then passes any error to finishTransfer.
 */
package app.accounting;

import java.io.InputStream;
import java.sql.Connection;

class UploadTask implements Runnable {

	final DocumentForm form;

	UploadTask(DocumentForm form) {
		this.form = form;
	}

	@Override
	public void run() {
		Throwable t = null;
		try {
			form.setEnabledLater(false);
			assert form.transactionConnection == null;
			try ( Connection con = form.openConnection();
					InputStream in = (InputStream) form.getExtra("FILEBLOB")) {
				// While this field is set, the form's getConnection returns it, so insert uses the
				// transfer connection. The stream and connection close before finishTransfer
				// clears the field.
				form.transactionConnection = con;
				form.fillDescriptionFromFileName();
				form.insert();
			}
		} catch (AssertionError | Exception e) {
			t = e;
		} finally {
			form.finishTransfer(t);
		}
	}

}
