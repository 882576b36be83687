package lib.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Salida estándar que escribe, en cada hilo, en el flujo que se le haya dado con
 * {@link #redirect}, o en el flujo original cuando el hilo no tiene ninguno. Así la salida de una
 * tarea va a su ventana (una etiqueta de progreso, una consola) mientras el resto del programa
 * sigue escribiendo en la consola.
 */
public class DelegatingPrintStream extends PrintStream {

	private final PrintStream original;
	/**
	 * This is the stream set for each thread. Null means the thread writes to original.
	 */
	private final ThreadLocal<PrintStream> target = new ThreadLocal<>();

	public DelegatingPrintStream(PrintStream original) {
		this(original, new Forward());
	}

	private DelegatingPrintStream(PrintStream original, Forward forward) {
		// Autoflush makes each println reach the thread's stream at once.
		super(forward, true);
		// owner can only be set after super(). The Forward exists before this object does, and it
		// must have an owner before the first write.
		forward.owner = this;
		this.original = original;
	}

	/** El flujo en el que escribe ahora el hilo actual. */
	public PrintStream getDelegate() {
		PrintStream p = target.get();
		return p != null ? p : original;
	}

	/**
	 * Ejecuta action con la salida estándar y la de errores del hilo actual en out y err; un
	 * flujo nulo deja la que había. Pone System.out y System.err como DelegatingPrintStream si aún
	 * no lo son.
	 */
	public static void redirect(PrintStream out, PrintStream err, Runnable action) {
		DelegatingPrintStream o = installed(false);
		DelegatingPrintStream e = installed(true);
		// The raw previous targets are saved so that a nested redirect restores the enclosing one
		// when it ends.
		PrintStream oldOut = o.target.get();
		PrintStream oldErr = e.target.get();
		// Without resolve, passing System.out itself would make getDelegate return this same
		// stream, and Forward.write would recurse without end.
		out = resolve(out);
		err = resolve(err);
		o.target.set(out != null ? out : oldOut);
		e.target.set(err != null ? err : oldErr);
		try {
			action.run();
		} finally {
			o.target.set(oldOut);
			e.target.set(oldErr);
		}
	}

	/**
	 * El flujo real tras p en el hilo actual: redirigir a la propia salida estándar (un
	 * DelegatingPrintStream) es redirigir a donde escribe ahora, nunca a sí misma.
	 */
	public static PrintStream resolve(PrintStream p) {
		while (p instanceof DelegatingPrintStream) {
			p = ((DelegatingPrintStream)p).getDelegate();
		}
		return p;
	}

	/**
	 * Synchronized so that two first calls at the same time install only one wrapper.
	 */
	private static synchronized DelegatingPrintStream installed(boolean err) {
		PrintStream p = err ? System.err : System.out;
		if (p instanceof DelegatingPrintStream) {
			return (DelegatingPrintStream)p;
		}
		DelegatingPrintStream d = new DelegatingPrintStream(p);
		if (err) {
			System.setErr(d);
		} else {
			System.setOut(d);
		}
		return d;
	}

	/** Pasa los bytes al flujo del hilo; cerrar la salida estándar no cierra ese flujo. */
	private static final class Forward extends OutputStream {
		DelegatingPrintStream owner;

		@Override
		public void write(int b) {
			owner.getDelegate().write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			owner.getDelegate().write(b, off, len);
		}

		@Override
		public void flush() {
			owner.getDelegate().flush();
		}

		@Override
		public void close() throws IOException {
			// Closing only flushes. The thread's stream and the original stay open.
			flush();
		}
	}
}
