package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class MutexTest {

	@Test
	void excludesOtherThreadsAndIsReentrant() throws Exception {
		Mutex mutex = new Mutex();
		AtomicBoolean entered = new AtomicBoolean();
		CountDownLatch started = new CountDownLatch(1);
		Thread other = new Thread(() -> {
			started.countDown();
			try (LockHandle h = mutex.acquire()) {
				entered.set(true);
			}
		});
		// The same thread takes the mutex twice. Both handles must be closed before the other
		// thread gets in.
		try (MutexGuard g = mutex.lock(); LockScope again = mutex.acquire()) {
			other.start();
			started.await();
			// Bounded wait: the other thread should still be blocked after 200 ms.
			other.join(200);
			assertFalse(entered.get(), "a second thread entered while the lock was held");
		}
		other.join(5000);
		assertTrue(entered.get());
	}

	@Test
	void awaitReleasesTheLockUntilSignalled() throws Exception {
		Mutex monitor = new Mutex();
		boolean[] ready = { false };
		CountDownLatch woke = new CountDownLatch(1);
		Thread waiter = new Thread(() -> {
			try (MonitorLock l = monitor.lock()) {
				// The loop covers spurious wakeups and timeouts.
				while (!ready[0]) {
					l.await(5000);
				}
				woke.countDown();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		waiter.start();
		// Gives the waiter time to start waiting. The loop over ready stays correct either way.
		Thread.sleep(100);
		try (LockGuard g = monitor.lock()) {
			// ready is changed only under the lock, so the waiter sees it.
			ready[0] = true;
			g.signalAll();
		}
		assertTrue(woke.await(5, TimeUnit.SECONDS));
	}
}
