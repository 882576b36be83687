package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DelegatingPrintStreamTest {

	@Test
	void redirectsOnlyTheCurrentThreadAndSeesCancel() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		ByteArrayOutputStream window = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		// System.out is shared by the whole JVM, so the previous stream is put back in the finally
		// block.
		System.setOut(new DelegatingPrintStream(new PrintStream(console, true)));
		try {
			GuardedPrintStream guarded = new GuardedPrintStream(window);
			guarded.runGuarded(() -> {
				System.out.println("tarea");
				// A thread started by the action is not redirected: "otro" goes to the console.
				Thread other = new Thread(() -> System.out.println("otro"));
				other.start();
				try {
					other.join();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				assertFalse(Diagnostics.isSafeStdout());
				// Diagnostics.isSafeStdout reports true inside the action only after cancel.
				guarded.cancel();
				assertTrue(Diagnostics.isSafeStdout());
			});
			System.out.println("fuera");
			// Outside the guarded run it reports false again.
			assertFalse(Diagnostics.isSafeStdout());
		} finally {
			System.setOut(saved);
		}
		assertEquals("tarea", window.toString().trim());
		// The carriage returns are stripped because println writes the platform line separator.
		assertEquals("otro\nfuera", console.toString().trim().replace("\r", ""));
	}

	/**
	 * From the event thread the action runs in another thread: what it leaves for later with
	 * invokeLater runs once it has ended (as if it had run on the event thread, so the two never
	 * use a connection at once), while an invokeAndWait it waits for still runs at once; and it
	 * runs before what was queued after the action's end (the end of an upload it started).
	 */
	@Test
	void invokeLaterOfTheActionRunsAfterIt() throws Exception {
		List<String> order = new ArrayList<>();
		GuardedPrintStream guarded = new GuardedPrintStream(new ByteArrayOutputStream());
		// Running on the event thread makes runGuarded move the action to another thread.
		EventQueue.invokeAndWait(() -> {
			guarded.runGuarded(() -> {
				EventQueue.invokeLater(() -> order.add("más tarde"));
				try {
					EventQueue.invokeAndWait(() -> order.add("esperado"));
					// If the earlier invokeLater were not held, this pause would let it run before
					// the action's end.
					Thread.sleep(300);
					Thread action = Thread.currentThread();
					// Not held (not the program's): once the action has ended, it queues "después"
					// behind the action's end.
					EventQueue.invokeLater(new java.util.concurrent.FutureTask<>(() -> {
						action.join();
						EventQueue.invokeLater(() -> order.add("después"));
						return null;
					}));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				order.add("fin de la acción");
			});
			order.add("vuelta");
		});
		// Lets the events queued before it run before the order is checked.
		EventQueue.invokeAndWait(() -> { });
		assertEquals("[esperado, fin de la acción, vuelta, más tarde, después]", order.toString());
	}
}
