package app.accounting;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Proceso que escribe un fichero de salida de un informe (XML, fichero de la AEAT...). Se cierra
 * al terminar, y puede informar del progreso a un oyente.
 */
public abstract class Job implements AutoCloseable {
	private Consumer<String> listener;

	public void setListener(Consumer<String> listener) {
		this.listener = listener;
	}

	/** Informa del progreso al oyente, si lo hay. */
	protected void progress(String message) {
		// With no listener set, progress messages are dropped.
		if(listener != null) {
			listener.accept(message);
		}
	}

	public abstract void run() throws Exception;

	@Override
	public void close() throws IOException {
	}
}
