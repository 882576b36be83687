package lib.util;

/** Otro nombre de {@link LockGuard}, la toma de un {@link Mutex}. */
public interface Guard extends LockGuard {
}
