package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AutoCloserTest {

	@Test
	void closesInReverseOrderUnlessReleased() throws Exception {
		List<String> closed = new ArrayList<>();
		try (AutoCloser c = new AutoCloser(() -> closed.add("a"))) {
			// A null entry is accepted on add and skipped on close.
			c.add(null);
			c.add(() -> closed.add("b"));
		}
		// Closing runs newest first, so the closeable given to the constructor is closed last.
		assertEquals(List.of("b", "a"), closed);

		closed.clear();
		try (AutoCloser c = new AutoCloser(() -> closed.add("a"))) {
			// After release, close closes nothing.
			c.release();
		}
		assertTrue(closed.isEmpty());
	}

	@Test
	void firstFailureIsThrownWithTheOthersSuppressed() {
		AutoCloser c = new AutoCloser(() -> { throw new IOException("first added"); });
		c.add(() -> { throw new IOException("last added"); });
		// The last added closes first, so its failure is thrown and the earlier one is attached as
		// suppressed.
		Exception e = assertThrows(IOException.class, c::close);
		assertEquals("last added", e.getMessage());
		assertEquals("first added", e.getSuppressed()[0].getMessage());
		// Closer da el mismo fallo sin excepción comprobada.
		Closer closer = new Closer(() -> { throw new IOException("uno"); });
		assertEquals("uno", assertThrows(RuntimeException.class, closer::close).getMessage());
	}
}
