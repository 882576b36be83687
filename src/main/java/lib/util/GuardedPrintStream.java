package lib.util;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Salida de una ventana bajo la que se ejecutan acciones que el usuario puede cancelar.
 * <p>
 * runGuarded ejecuta la acción con System.out dirigido a este flujo. Llamada desde el hilo de
 * eventos, la acción corre en otro hilo mientras el de eventos sigue atendiendo la ventana (y su
 * botón de cancelar) hasta que termina; lo que la acción deja para después con invokeLater corre al
 * terminar ella (o mientras espera a un diálogo modal que ha abierto), como si hubiera corrido en
 * el hilo de eventos. cancel() marca la acción en curso como cancelada: isGuarded() da true desde
 * entonces, y Diagnostics.isSafeStdout() lo ve en el hilo de la acción, que entonces se detiene
 * con "Se ha cancelado el proceso.".
 */
public class GuardedPrintStream extends PrintStream {

	/**
	 * Volatile because cancel() runs on the event thread while the action's thread reads the flag.
	 */
	private volatile boolean guarded;
	/**
	 * This is the thread running the current action. Finding it again signals a nested call.
	 */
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
		// Reset only for a new top-level action, so that a cancel of an earlier action does not
		// stop this one.
		guarded = false;
		// Away from the event thread, the action simply runs in the calling thread.
		if (!EventQueue.isDispatchThread()) {
			run(action);
			return;
		}
		// This is an array so that the lambda can record the failure for the rethrow after the
		// loop.
		Throwable[] failure = { null };
		HeldEvents held = HeldEvents.hold();
		SecondaryLoop loop = held.createSecondaryLoop();
		Thread thread = new Thread(() -> {
			try {
				run(action);
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				// Se encola: el bucle sólo atiende eventos después de enter(), así que no se sale
				// antes de haber entrado.
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new LoopExit(loop::exit));
			}
		}, "GuardedPrintStream");
		thread.start();
		try {
			// Blocks here, dispatching events, until the LoopExit posted by the action's thread
			// runs exit.
			loop.enter();
		} finally {
			// Released even if enter throws, so this loop's level never stays on the stack.
			held.release();
		}
		// Errors are rethrown as they are. Any other failure goes through
		// Diagnostics.toRuntimeException.
		if (failure[0] instanceof Error) {
			throw (Error)failure[0];
		}
		if (failure[0] != null) {
			throw Diagnostics.toRuntimeException(failure[0]);
		}
	}

	/** Fin de la acción: sale del bucle secundario (no se retiene). */
	private static final class LoopExit extends InvocationEvent {
		LoopExit(Runnable exit) {
			super(Toolkit.getDefaultToolkit(), exit);
		}
	}

	/**
	 * Cola que, mientras una acción corre en su hilo, retiene los invokeLater del programa (de la
	 * acción o de antes; no los de Swing, que pintan y llenan sus diálogos): esperan a que termine,
	 * como si hubiera corrido en el hilo de eventos, y así no usan la conexión a la vez que ella;
	 * también los de javax.swing.text (SafeDamager), que leerían el documento que la acción está
	 * escribiendo y la bloquearían; invokeAndWait (con notifier) no espera, porque la acción lo está
	 * esperando. Sólo se retienen en el bucle de la acción, no en uno más hondo (el de un diálogo
	 * modal que la acción ha abierto y la tiene esperando), así que una ventana hecha y mostrada en
	 * la acción tiene sus textos y marcas. Los retenidos corren, en orden, antes de la primera
	 * invocación que se atiende donde nada retiene, y así antes que las encoladas después de ellos
	 * (el fin de una transferencia que arrancó la acción). Se pone una vez y no se quita: pop()
	 * perdería lo que otro hilo publicara a la vez (un invokeAndWait que no volvería nunca).
	 */
	private static final class HeldEvents extends EventQueue {
		private final java.util.ArrayList<AWTEvent> held = new java.util.ArrayList<>();
		/** Nivel de anidamiento de dispatchEvent en el bucle de cada acción en curso (se anidan). */
		private final java.util.ArrayDeque<Integer> loops = new java.util.ArrayDeque<>();
		private int level;

		static HeldEvents hold() {
			EventQueue top = Toolkit.getDefaultToolkit().getSystemEventQueue();
			// Nested actions reuse the queue already installed and push their own loop level onto
			// it.
			HeldEvents events = top instanceof HeldEvents ? (HeldEvents)top : new HeldEvents();
			if (events != top) {
				top.push(events);
			}
			// Records the dispatch depth of this action's loop. Only invocations at exactly that
			// depth are held.
			events.loops.push(events.level);
			return events;
		}

		@Override
		protected void dispatchEvent(AWTEvent event) {
			if (event instanceof InvocationEvent) {
				// If no action is waiting, or a deeper loop (a modal dialog) is running, the held
				// events go first.
				if (loops.isEmpty() || loops.peek() != level) {
					// Antes de una invocación y no de otro evento: uno de foco, ya sacado de la
					// cola, haría esperar a los que lo siguen en un bucle que abrieran los retenidos.
					while (!held.isEmpty()) {
						dispatch(held.remove(0));
					}
				} else if (!(event instanceof LoopExit)
						&& event.paramString().contains(",notifier=null,")
						&& event.paramString().matches(".*runnable=(app|lib|client|javax\\.swing\\.text)\\..*")) {
					held.add(event);
					return;
				}
			}
			dispatch(event);
		}

		private void dispatch(AWTEvent event) {
			// level counts nested dispatchEvent calls. A modal dialog opened from an event raises
			// it, so that dialog's invocations are not held.
			level++;
			try {
				super.dispatchEvent(event);
			} finally {
				level--;
			}
		}

		void release() {
			// Popped before the wake event is posted, so that event is dispatched where nothing
			// holds and flushes the held ones.
			loops.pop();
			// Despierta la cola para que los retenidos corran aunque no llegue otro evento.
			postEvent(new InvocationEvent(this, () -> { }));
		}
	}

	private void run(Runnable action) {
		// The previous runner is restored afterwards, so an outer action's thread is still
		// recognised when this one ends.
		Thread previous = runner;
		runner = Thread.currentThread();
		try {
			DelegatingPrintStream.redirect(this, null, action);
		} finally {
			runner = previous;
		}
	}
}
