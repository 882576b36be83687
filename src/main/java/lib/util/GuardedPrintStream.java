package lib.util;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Salida de una ventana bajo la que se ejecutan acciones que el usuario puede cancelar.
 * <p>
 * runGuarded ejecuta la acción con System.out dirigido a este flujo. Llamada desde el hilo de
 * eventos, la acción corre en otro hilo mientras el de eventos sigue atendiendo la ventana (y su
 * botón de cancelar) hasta que termina. cancel() marca la acción en curso como cancelada:
 * isGuarded() da true desde entonces, y Diagnostics.isSafeStdout() lo ve en el hilo de la acción,
 * que entonces se detiene con "Se ha cancelado el proceso.".
 */
public class GuardedPrintStream extends PrintStream {

	private volatile boolean guarded;
	private volatile Thread runner;

	public GuardedPrintStream(OutputStream out) {
		super(out, true);
	}

	/** true si se ha pedido cancelar la acción en curso. */
	public boolean isGuarded() {
		return guarded;
	}

	public void cancel() {
		guarded = true;
	}

	public void runGuarded(Runnable action) {
		if (runner == Thread.currentThread()) {
			// Una acción anidada en la que ya corre comparte su estado de cancelación.
			action.run();
			return;
		}
		guarded = false;
		if (!EventQueue.isDispatchThread()) {
			run(action);
			return;
		}
		Throwable[] failure = { null };
		SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		Thread thread = new Thread(() -> {
			try {
				run(action);
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				// Se encola: el bucle sólo atiende eventos después de enter(), así que no se sale
				// antes de haber entrado.
				EventQueue.invokeLater(loop::exit);
			}
		}, "GuardedPrintStream");
		thread.start();
		loop.enter();
		if (failure[0] instanceof Error) {
			throw (Error)failure[0];
		}
		if (failure[0] != null) {
			throw Diagnostics.toRuntimeException(failure[0]);
		}
	}

	private void run(Runnable action) {
		Thread previous = runner;
		runner = Thread.currentThread();
		try {
			DelegatingPrintStream.redirect(this, null, action);
		} finally {
			runner = previous;
		}
	}
}
