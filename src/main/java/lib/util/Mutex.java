package lib.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cerrojo reentrante con una condición de espera.
 * <p>
 * Es su propio guarda: acquire(), lock() y enter() lo toman y devuelven el mismo objeto, y close()
 * lo suelta una vez. Así se usa en un try-with-resources con cualquiera de los nombres de guarda
 * que emplean los llamadores (MutexGuard, LockHandle, LockGuard, MonitorLock...). Como es
 * reentrante, un hilo que ya lo tiene puede tomarlo de nuevo; lo suelta al cerrar cada toma.
 * await/signal sólo se llaman con el cerrojo tomado.
 */
public class Mutex implements MutexGuard, Guard, LockScope, LockHandle, MonitorLock, MonitorGuard {

	/**
	 * One condition is shared by all waiters, so signal() wakes any one of them whatever it waits
	 * for.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition changed = lock.newCondition();

	/**
	 * Returns this so a take can open a try-with-resources whose close() releases exactly this
	 * take.
	 */
	public Mutex acquire() {
		lock.lock();
		return this;
	}

	public Mutex lock() {
		return acquire();
	}

	public Mutex enter() {
		return acquire();
	}

	@Override
	public void close() {
		// Each take needs its own close; closing from a thread that does not hold the lock throws
		// IllegalMonitorStateException.
		lock.unlock();
	}

	@Override
	public void await() throws InterruptedException {
		// Releases the lock while waiting and takes it again before returning, so the waited-for
		// state must be checked again in a loop.
		changed.await();
	}

	@Override
	public boolean await(long millis) throws InterruptedException {
		// Returns false when the time ran out without a signal.
		return changed.await(millis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void signal() {
		changed.signal();
	}

	@Override
	public void signalAll() {
		changed.signalAll();
	}
}
