package app.accounting;

import java.util.HashMap;

/**
 * Locks of one table: a global lock on the table's manager and one lock per key, each on a
 * manager built from it, so deadlock checks span both. A key's manager is dropped when free.
 */
public final class KeyedLocks {

    private final LockManager global;
    /**
     * Maps each key to its LockManager. It is read and changed only while the global lock is held.
     */
    private final HashMap keys = new HashMap();

    public KeyedLocks(LockManager global) {
        this.global = global;
    }

    public Grant acquireGlobal(boolean write, BooleanTask hook) throws InterruptedException {
        return global.acquire(write, hook);
    }

    public Grant acquireKey(boolean write, Key key, BooleanTask hook) throws InterruptedException {
        global.lock();
        try {
            LockManager m = (LockManager) keys.get(key);
            if (m == null) {
                keys.put(key, m = new LockManager(global));
            }
            Grant g;
            try {
                g = m.acquire(write, hook);
            } finally {
                // Runs even when acquire throws, so a manager no longer in use is not left in the
                // map.
                if (!m.isInUse()) {
                    keys.remove(key);
                }
            }
            // A grant that is not held is returned bare; only held grants need the map cleanup on
            // release.
            if (!g.isHeld()) {
                return g;
            }
            LockManager owner = m;
            return new Grant() {
                public boolean isHeld() { return g.isHeld(); }

                public boolean isShared() { return g.isShared(); }

                public void release() {
                    global.lock();
                    try {
                        g.release();
                        // A newer manager may have replaced this one for the same key, and only
                        // this one is removed.
                        if (!owner.isInUse() && keys.get(key) == owner) {
                            keys.remove(key);
                        }
                    } finally {
                        global.unlock();
                    }
                }
            };
        } finally {
            global.unlock();
        }
    }
}
