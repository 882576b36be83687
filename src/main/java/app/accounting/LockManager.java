/*
 * Grants per-thread holds on one resource, counting holders, queueing threads that must wait, and
 * throwing DbException when a wait would close a cycle of waiting threads. Managers built with a
 * master share its mutex and thread-to-managers map, so a whole group is checked for deadlock
 * under one lock. acquire hands out Grants and releaseAll releases a collected list.
 */
package app.accounting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class LockManager {
    final ReentrantLock mutex;
    final Condition condition;
    int readCount = 0;
    int writeCount = 0;
    LinkedList queue;
    final Map nodes;
    /**
     * Thread to the set of managers where it holds a grant; shared across a master group and
     * walked by hasCycle.
     */
    private final Map threadLocks;

    public LockManager() {
        this(null);
    }

    public LockManager(LockManager master) {
        nodes = new HashMap();
        if (master==null) {
            mutex = new ReentrantLock();
            threadLocks = new HashMap();
        } else {
            mutex = master.mutex;
            threadLocks = master.threadLocks;
        }
        condition = mutex.newCondition();
    }

    public void lock() {
        mutex.lock();
    }

    public void unlock() {
        mutex.unlock();
    }

    public boolean isInUse() {
        mutex.lock();
        try {
            return !nodes.isEmpty();
        } finally {
            mutex.unlock();
        }
    }

    public Grant acquire(boolean write, BooleanTask mode) throws InterruptedException {
        mutex.lock();
        try {
            return acquireInternal(write, mode);
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Expects mutex held, as acquire ensures; a node left at state 0 is checked for deadlock and
     * calls await before the thread is recorded as a holder.
     */
    protected Grant acquireInternal(boolean write, BooleanTask mode) throws InterruptedException {
        Grant l = attemptAcquire(write);
        if (l.isHeld()) {
            WaitNode w = (WaitNode)l;
            if (w.state==0) {
                resolveDeadlock(w);
                w.await(mode);
            }
            addThreadLock(w.thread);
        }
        return l;
    }

    private Grant attemptAcquire(boolean sh) {
        Thread me = Thread.currentThread();
        WaitNode w = (WaitNode)nodes.get(me);
        if (w==null) {
            w = new WaitNode(this, sh, me);
            nodes.put(me, w);
        } else {
            // A repeat request by the same thread returns NOOP unless it has sh true and timed is
            // not yet set; then it gives up its current hold and competes again, marked by timed
            // and skipRelease.
            if (w.timed==true || sh==false) return Grant.NOOP;
            w.timed = w.skipRelease = true;
            w.state = 0;
            --readCount;
        }
        // Example: with both counts 0, a request with sh true gets state 1 and both counts become
        // 1; a later request with sh false sees writeCount 1 and is queued.
        if (sh) {
            if (writeCount==0 && readCount==0)
                w.state = 1;
            ++writeCount;
        } else if (writeCount==0) {
            w.state = 1;
        }
        switch (w.state) {
            case 0: {
                addToQueue(w);
                break;
            }
            case 1: {
                ++readCount;
                break;
            }
            default: throw new AssertionError();
        }
        return w;
    }

    private void addToQueue(WaitNode w) {
        if (queue==null) queue = new LinkedList();
        queue.add(w);
    }

    private void addThreadLock(Thread t) {
        HashSet u = (HashSet)threadLocks.get(t);
        if (u==null) {
            u = new HashSet();
            threadLocks.put(t, u);
        }
        u.add(this);
    }

    void removeThreadLock(Thread t) {
        HashSet u = (HashSet)threadLocks.get(t);
        if (u!=null) {
            u.remove(this);
            if (u.isEmpty()) threadLocks.remove(t);
        }
    }

    private void resolveDeadlock(WaitNode w) {
        // A re-competing thread counts as deadlocked when another sh request is also counted;
        // otherwise the cycle search decides.
        boolean mark = (w.skipRelease && writeCount>1);
        WaitNode who = (w.skipRelease? w : null);
        HashSet stack = new HashSet();
        if (mark==false && hasCycle(stack, this, who)==false) return;
        // A re-competing node is rolled back to its earlier granted state, while a fresh one is
        // marked state 2 and unlinked, before the exception is thrown.
        if (w.skipRelease) {
            w.timed = w.skipRelease = false;
            w.state = 1;
            ++readCount;
            --writeCount;
            queue.remove(w);
        } else {
            w.state = 2;
            w.unlink();
        }
        throw new DbException("Se ha producido un interbloqueo.");
    }

    private boolean hasCycle(HashSet seen, LockManager l, WaitNode who) {
        // seen holds the current search path: meeting a manager already on it is a cycle, and
        // backtracking removes it so other paths may pass through.
        if (seen.add(l)==false) return true;
        if (l.queue!=null) {
            LinkedList q = l.queue;
            Iterator i = q.iterator();
            while (i.hasNext()) {
                WaitNode w = (WaitNode)i.next();
                HashSet v = (HashSet)threadLocks.get(w.thread);
                if (v==null) continue;
                Iterator j = v.iterator();
                while (j.hasNext()) {
                    LockManager k = (LockManager)j.next();
                    // Follows each queued thread to every manager it holds, skipping the edge from
                    // this manager for the requesting node itself.
                    if (!(k==this && w==who) && hasCycle(seen, k, who)) {
                        return true;
                    }
                }
            }
        }
        seen.remove(l);
        return false;
    }

    /**
     * Releases every grant in list order and then empties the list; a null list is ignored.
     */
    public static void releaseAll(List lockList) {
        if (lockList!=null) {
            Iterator i = lockList.iterator();
            while (i.hasNext()) {
                Grant k = (Grant)i.next();
                k.release();
            }
            lockList.clear();
        }
    }
}
