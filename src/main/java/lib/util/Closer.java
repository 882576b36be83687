package lib.util;

/**
 * {@link AutoCloser} cuyo close() no lanza excepciones comprobadas: un fallo al cerrar se
 * relanza como RuntimeException.
 */
public class Closer extends AutoCloser {

	public Closer() {
	}

	public Closer(AutoCloseable resource) {
		super(resource);
	}

	@Override
	public void close() {
		try {
			super.close();
		} catch (Exception e) {
			// Errors thrown by AutoCloser.close pass through unwrapped, because only Exception is
			// caught here.
			throw Diagnostics.toRuntimeException(e);
		}
	}
}
