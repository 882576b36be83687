package lib.util;

/** Toma de un {@link Mutex} en la que la espera se llama pause. */
public interface MonitorGuard extends LockGuard {

	/**
	 * The same wait as await: the lock is released until a signal arrives.
	 */
	default void pause() throws InterruptedException {
		await();
	}

	default boolean pause(long millis) throws InterruptedException {
		return await(millis);
	}
}
