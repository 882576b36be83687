package app.accounting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class KeyedLocksTest {

    /**
     * The key carries only LOGIN over the primary key columns of sysUsers.
     */
    private static Key login(String name) {
        HashMap values = new HashMap();
        values.put("LOGIN", name);
        return new Key(SysTableDef.sysUsers.getPrimaryKey().getColumns(), values);
    }

    /** A row held for writing blocks another writer of the same key until released; other keys are free. */
    @Test
    void sameKeyWaitsOtherKeyDoesNot() throws Exception {
        KeyedLocks locks = new KeyedLocks(new LockManager());
        // A write grant is held on ANA for the whole test until the release below.
        Grant held = locks.acquireKey(true, login("ANA"), null);
        assertTrue(held.isHeld());

        CountDownLatch other = new CountDownLatch(1);
        CountDownLatch same = new CountDownLatch(1);
        Thread t = new Thread(() -> {
            try {
                // A different key, LUIS, must get through while ANA is held. It is released at
                // once.
                locks.acquireKey(true, login("LUIS"), null).release();
                other.countDown();
                locks.acquireKey(true, login("ANA"), null).release();
                same.countDown();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        t.start();
        assertTrue(other.await(2, TimeUnit.SECONDS));
        // A 300 ms wait that times out only shows the same key did not get through in that time.
        assertFalse(same.await(300, TimeUnit.MILLISECONDS));
        held.release();
        assertFalse(held.isHeld());
        // Once ANA is released, the waiting writer has to get through within 2 s.
        assertTrue(same.await(2, TimeUnit.SECONDS));
        t.join();
    }
}
