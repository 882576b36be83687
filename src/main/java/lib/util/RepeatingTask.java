package lib.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Tarea que se repite cada periodo (ms) en un hilo de temporizadores. Un fallo de una ejecución
 * se informa y no detiene las siguientes.
 */
public final class RepeatingTask {

	/**
	 * Shared by every task and created on first use; its daemon threads do not keep the JVM alive.
	 */
	private static ScheduledThreadPoolExecutor executor;

	private final Runnable task;
	private final long period;
	private ScheduledFuture<?> future;

	private RepeatingTask(Runnable task, long period) {
		this.task = task;
		this.period = period;
	}

	/** La primera ejecución llega tras delay ms y después una cada period ms. */
	public static RepeatingTask schedule(long delay, long period, Runnable task) {
		RepeatingTask t = new RepeatingTask(task, period);
		t.start(delay);
		return t;
	}

	/** Vuelve a contar el periodo desde el instante time (ms): la siguiente ejecución es time + periodo. */
	public synchronized void restart(long time) {
		if (future != null) {
			// false lets a run already in progress finish instead of interrupting it.
			future.cancel(false);
			// Only a task still scheduled restarts; after cancel() this does nothing. Example:
			// period 1000 and time 300 ms ago give a delay of 700; a past deadline gives 0, so it
			// runs at once.
			start(Math.max(0, time + period - System.currentTimeMillis()));
		}
	}

	public synchronized void cancel() {
		if (future != null) {
			future.cancel(false);
			future = null;
		}
	}

	private synchronized void start(long delay) {
		// At a fixed rate a run that throws would stop all later ones, so each run goes through
		// runReporting. Runs of one task never overlap; a slow run only delays the next.
		future = executor().scheduleAtFixedRate(() -> runReporting(task), delay, period, TimeUnit.MILLISECONDS);
	}

	static void runReporting(Runnable task) {
		try {
			task.run();
		} catch (Throwable e) {
			Diagnostics.printError(e);
		}
	}

	private static synchronized ScheduledThreadPoolExecutor executor() {
		if (executor == null) {
			// Two threads for all tasks, so at most two runs happen at the same time.
			executor = new ScheduledThreadPoolExecutor(2, daemonThreads("RepeatingTask"));
			// Cancelled runs leave the queue at once instead of waiting until their due time.
			executor.setRemoveOnCancelPolicy(true);
		}
		return executor;
	}

	static ThreadFactory daemonThreads(String name) {
		return r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		};
	}
}
