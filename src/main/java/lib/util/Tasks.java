package lib.util;

import java.io.PrintStream;

/** Tareas en un hilo aparte, con o sin su propia salida estándar. */
public final class Tasks {

	private Tasks() {
	}

	public static void execute(Runnable task) {
		new Thread(task, "Tasks").start();
	}

	/**
	 * Ejecuta task en un hilo nuevo cuya salida estándar va a out y la de errores a err (nulo o la
	 * propia salida estándar: la que tiene ahora el hilo que llama).
	 */
	public static void runInBackground(PrintStream out, PrintStream err, Runnable task) {
		// Resolved here, in the calling thread, so null or the standard output mean that thread's
		// current output, not the new thread's.
		PrintStream o = DelegatingPrintStream.resolve(out);
		PrintStream e = DelegatingPrintStream.resolve(err);
		execute(() -> DelegatingPrintStream.redirect(o, e, task));
	}
}
