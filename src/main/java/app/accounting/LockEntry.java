/*
 * Pairs a reentrant lock with the holder count that NamedLocks keeps.
 */
package app.accounting;

import java.util.concurrent.locks.ReentrantLock;

class LockEntry {
  final ReentrantLock lock;
  int refCount;

  LockEntry(){
    lock = new ReentrantLock();
  }
}
