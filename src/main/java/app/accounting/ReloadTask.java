package app.accounting;

import java.io.InputStream;
import java.sql.Connection;

class ReloadTask implements Runnable {

	final DocumentForm form;

	ReloadTask(DocumentForm form) {
		this.form = form;
	}

	@Override
	public void run() {
		Throwable t = null;
		try {
			form.setEnabledLater(false);
			// Not enforced without -ea; the connection field is expected to be null between
			// transfers.
			assert form.transactionConnection == null;
			try ( Connection con = form.openConnection();
					InputStream in = (InputStream) form.getExtra("FILEBLOB")) {
				// Set inside the try so the update uses this connection; finishTransfer clears
				// the field after it closes.
				form.transactionConnection = con;
				form.fillDescriptionFromFileName();
				form.update();
			}
		} catch (AssertionError | Exception e) {
			t = e;
		} finally {
			form.finishTransfer(t);
		}
	}

}
