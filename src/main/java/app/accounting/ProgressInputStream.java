package app.accounting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Proporciona datos de un {@code InputStream} externo y actualiza la barra de progreso del
 * formulario.
 * <p>
 * Si {@code transferActive} deja de ser {@code true}, devuelve {@code -1} para dar por
 * finalizados los datos.
 * <p>
 * Al cerrarse, cierra también el flujo subyacente.
 */
class ProgressInputStream extends InputStream {

	final DocumentForm form;
	private InputStream source;
	private int bytesTransferred;
	private long lastUpdate;

	ProgressInputStream(DocumentForm form, InputStream source,
			int totalSize) {
		this.form = form;
		// Each new stream starts a transfer, re-enabling reads that a previous cancel had stopped.
		form.transferActive = true;
		this.source = source;
		form.startProgress("Recibiendo documento", totalSize);
	}

	ProgressInputStream(DocumentForm form, File file)
			throws FileNotFoundException {
		this.form = form;
		form.transferActive = true;
		source = new FileInputStream(file);
		// The cast is safe only because storeFile rejects files over Integer.MAX_VALUE.
		form.startProgress("Enviando documento", (int) file.length());
	}

	@Override
	public int read() throws IOException {
		int b = source.read();
		reportProgress(b == -1 ? -1 : 1);
		// After a cancel the byte already read is dropped and end of data is reported.
		if (form.transferActive)
			return b;
		else
			return -1;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		len = source.read(b, off, len);
		reportProgress(len);

		if (form.transferActive)
			return len;
		else
			return -1;
	}

	private void reportProgress(int len) {
		// At end of data len is -1, leaving the count one short, but then only 0 is reported.
		bytesTransferred += len;
		long now = System.currentTimeMillis();
		// The bar updates at most every 250 ms to avoid flooding the event queue.
		if (now - lastUpdate > 250L) {
			lastUpdate = now;
			form.updateProgress(len == -1 ? 0 : bytesTransferred); // fin de la
																	// secuencia
		}
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
