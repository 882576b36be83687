package lib.util;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Ejecuta una tarea cada día a una hora, en un hilo propio. Cada ejecución se programa al acabar
 * la anterior, a la siguiente vez que el reloj marque esa hora.
 */
public final class DailyTimer {

	private final ScheduledThreadPoolExecutor executor =
		new ScheduledThreadPoolExecutor(1, RepeatingTask.daemonThreads("DailyTimer"));

	public DailyTimer() {
		// After cancel(), a run that is still waiting is dropped instead of executed.
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
	}

	public void schedule(XTime time, Runnable task) {
		scheduleNext(time.toLocalTime(), task);
	}

	private void scheduleNext(LocalTime at, Runnable task) {
		ZonedDateTime now = ZonedDateTime.now();
		// now.with(at) keeps today's date, so a time already passed, or exactly now, moves to
		// tomorrow.
		ZonedDateTime next = now.with(at);
		if (!next.isAfter(now)) {
			next = next.plusDays(1);
		}
		// The delay is measured between instants, so it is the real time to wait even across a
		// change of offset.
		long delay = next.toInstant().toEpochMilli() - now.toInstant().toEpochMilli();
		try {
			executor.schedule(() -> {
				try {
					RepeatingTask.runReporting(task);
				} finally {
					scheduleNext(at, task);
				}
			}, delay, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException cancelled) {
			// cancel() ya se ha llamado.
		}
	}

	/** No habrá más ejecuciones; la que esté en marcha termina. */
	public void cancel() {
		executor.shutdown();
	}
}
