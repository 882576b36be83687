package lib.util;

import java.io.IOException;

/** Acción sin argumentos que puede fallar con IOException. */
@FunctionalInterface
public interface CheckedRunnable {

	/**
	 * IOException is the only checked exception that may escape.
	 */
	void run() throws IOException;
}
