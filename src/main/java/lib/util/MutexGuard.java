package lib.util;

/** Otro nombre de {@link LockGuard}, la toma de un {@link Mutex}. */
public interface MutexGuard extends LockGuard {
}
