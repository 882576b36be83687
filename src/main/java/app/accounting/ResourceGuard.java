package app.accounting;

/**
 * Objeto que permite bloquear un nombre mientras lo usa. Al hacer close() se
 * libera el cerrojo, por lo que (combinado con un try-with-resources) está
 * garantizado que el cerrojo se liberará al entrar en un bloque catch o finally.
 */
class ResourceGuard implements AutoCloseable {
    final MonitorServer owner;
    /**
     * At most one name is held at a time.
     */
    private String lockedName;

    ResourceGuard(MonitorServer owner) {
        this.owner = owner;
    }

    final void acquire(String name) {
        assert lockedName == null;
        owner.nameLocks.lock(name);
        lockedName = name;
    }

    final void release(String name) {
        // Must be the name passed to acquire.
        assert name.equals(lockedName);
        owner.nameLocks.unlock(name);
        lockedName = null;
    }

    @Override
    public void close() {
        // Releases only if still held, so close() after release() does nothing.
        if (lockedName != null) {
            owner.nameLocks.unlock(lockedName);
            lockedName = null;
        }
    }
}
