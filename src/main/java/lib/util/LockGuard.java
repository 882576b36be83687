package lib.util;

/**
 * Toma de un {@link Mutex}: close() la suelta sin excepciones comprobadas; await espera (soltando
 * el cerrojo) hasta un signal o el plazo, y signal/signalAll despiertan a quien espera.
 */
public interface LockGuard extends AutoCloseable {

	/**
	 * Redeclared without checked exceptions, so try-with-resources needs no catch.
	 */
	@Override
	void close();

	void await() throws InterruptedException;

	/** @return false si venció el plazo sin aviso */
	boolean await(long millis) throws InterruptedException;

	void signal();

	void signalAll();
}
