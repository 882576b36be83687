package lib.util;

import java.util.ArrayList;

/**
 * Cierra, en orden inverso, los recursos que se le han dado, salvo que antes se llame a release().
 * En un try-with-resources deshace lo abierto cuando algo falla antes de dar la operación por
 * buena. Los recursos nulos se ignoran. El primer fallo al cerrar se relanza con los demás como
 * suprimidos.
 */
public class AutoCloser implements AutoCloseable {

	private final ArrayList<AutoCloseable> resources = new ArrayList<>();

	public AutoCloser() {
	}

	public AutoCloser(AutoCloseable resource) {
		add(resource);
	}

	public void add(AutoCloseable resource) {
		if (resource != null) {
			resources.add(resource);
		}
	}

	/** Sustituye lo guardado por un recurso nuevo, por ejemplo una conexión reabierta. */
	public void reset(AutoCloseable resource) {
		// Resources dropped here are not closed.
		resources.clear();
		add(resource);
	}

	/** Da la operación por buena: close() ya no cierra nada. */
	public void release() {
		resources.clear();
	}

	@Override
	public void close() throws Exception {
		Throwable failure = null;
		// Each resource is removed before it is closed, so one failure does not stop the rest, and
		// a second close() does nothing.
		for (int i = resources.size(); --i >= 0;) {
			try {
				resources.remove(i).close();
			} catch (Throwable e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		// An Error is rethrown unchanged. Anything else is cast to Exception.
		if (failure instanceof Error) {
			throw (Error)failure;
		}
		if (failure != null) {
			throw (Exception)failure;
		}
	}
}
