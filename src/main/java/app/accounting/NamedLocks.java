/*
 * Hands out one reentrant lock per string id. The lock is created on the first lock call and
 * dropped from the map when the last caller that counted itself unlocks, and mapLock guards only
 * the map and the counts.
 */
package app.accounting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Un lock por clave; la entrada se descarta cuando nadie la retiene.
public final class NamedLocks {

  private final Map locks;
  private final Lock mapLock;

  public NamedLocks(){
    this.locks = new HashMap();
    this.mapLock = new ReentrantLock();
  }
  public void lock(String id){

    LockEntry entry;
    mapLock.lock();
    try {

      entry = (LockEntry) locks.get(id);

      if (entry == null)
        locks.put(id, entry = new LockEntry());

      // Counted before blocking, so a concurrent unlock cannot remove an entry that a thread is
      // still waiting on.
      ++entry.refCount;

    } finally {
      mapLock.unlock();
    }
    // Taken after mapLock is released, so waiting on one id never blocks the other ids.
    entry.lock.lock();
  }
  public void unlock(String id){
    mapLock.lock();
    try {
      LockEntry entry = (LockEntry) locks.get(id);
      entry.lock.unlock();
      --entry.refCount;
      if (entry.refCount == 0)
        locks.remove(id);
      else if (entry.refCount < 0)
        throw new AssertionError();
    } finally {
      mapLock.unlock();
    }
  }
}
