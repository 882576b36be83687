package app.accounting;

/** Check run when an option of a report window changes; it fails by throwing. */
public interface ListerTask {
	/**
	 * Declares Throwable so checks may throw checked exceptions without wrapping them.
	 */
	void run() throws Throwable;
}
