package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DelegatingPrintStreamTest {

	@Test
	void redirectsOnlyTheCurrentThreadAndSeesCancel() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		ByteArrayOutputStream window = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		System.setOut(new DelegatingPrintStream(new PrintStream(console, true)));
		try {
			GuardedPrintStream guarded = new GuardedPrintStream(window);
			guarded.runGuarded(() -> {
				System.out.println("tarea");
				Thread other = new Thread(() -> System.out.println("otro"));
				other.start();
				try {
					other.join();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				assertFalse(Diagnostics.isSafeStdout());
				guarded.cancel();
				assertTrue(Diagnostics.isSafeStdout());
			});
			System.out.println("fuera");
			assertFalse(Diagnostics.isSafeStdout());
		} finally {
			System.setOut(saved);
		}
		assertEquals("tarea", window.toString().trim());
		assertEquals("otro\nfuera", console.toString().trim().replace("\r", ""));
	}
}
