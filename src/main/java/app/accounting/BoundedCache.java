package app.accounting;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Caché acotada cuyas vistas comparten dos listas LRU y un mismo lock.
public final class BoundedCache {

  final int maxSize;
  final int evictTarget;
  int strongCount;
  int softCount;

  CacheEntry strongHead, strongTail;
  CacheEntry softHead, softTail;

  final Lock lock = new ReentrantLock();

  public BoundedCache(int size){
    this.maxSize = size;
    // Sizes under 32 keep the full size as the target; larger ones halve it, so 100 gives 50.
    this.evictTarget = size < 32 ? size : (size / 2);
  }

  public CacheView createView(){
    return new CacheView(this);
  }
  public boolean hasSoftEntries(){
    lock.lock();
    try {
      return softTail != null;
    } finally {
      lock.unlock();
    }
  }
  // Notifica las entradas del final de la lista, hasta evictTarget / 4
  // de ellas o hasta que pasen 50 ms.
  public void trimSoft(){

    long t0 = System.currentTimeMillis();
    // With an evictTarget of 50, at most 12 entries are notified.
    int oldCount = evictTarget / 4;

    // The lock is held only while reading the tail, never during the notification, so the listener
    // may take the lock itself.
    for (int i=0; i<oldCount; i++){
      CacheEntry entry;
      lock.lock();
      try {
        entry = softTail;
      } finally {
        lock.unlock();
      }
      if (entry == null || System.currentTimeMillis() - t0 > 50){
        break;
      }
      entry.notifyEvicted();
    }
  }

  public boolean isEnabled(){
    return maxSize > 0;
  }
  // Pasa a disco todas las entradas modificadas, empezando por el final de la lista.
  public void flush(){
    for (;;){
      CacheEntry entry;
      lock.lock();
      try {
        entry = softTail;
      } finally {
        lock.unlock();
      }
      if (entry == null){
        return;
      }
      entry.notifyEvicted();
    }
  }
}
