/*
 * Gives each view its own SparseArray from key to CacheEntry over two doubly linked lists that
 * live in the shared BoundedCache, and changes all of them only under cache.lock. In this code,
 * entries holding a SoftReference sit in the strongHead list, counted by strongCount, and entries
 * holding the value directly sit in the softHead list, counted by softCount. put adds
 * soft-reference entries, and set adds or updates direct ones. get, nextEntry and touchIfLast move
 * entries between the lists, and trim bounds both lists. Every view of one BoundedCache shares the
 * lists, so one view's trim can evict another view's entries.
 */
package app.accounting;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import lib.util.SparseArray;

public final class CacheView {

  final BoundedCache cache;
  /**
   * Maps each key of this view to its current entry; evict and reinsert throw AssertionError if it
   * holds a different entry from the one being removed or replaced.
   */
  final SparseArray index;
  /**
   * Position of nextEntry's walk over the index, kept between calls and set to null when the walk
   * ends.
   */
  private Iterator iterator;
  /**
   * Set once through setWriter; notifyEvicted calls it for this view's entries.
   */
  EvictionListener writer;

  public CacheView(BoundedCache cache){
    this.cache = cache;
    this.index = new SparseArray();
  }

  /**
   * Accepts only a non-null writer and only once; a second call throws IllegalStateException even
   * when it passes the same writer.
   */
  public void setWriter(EvictionListener writer){
    cache.lock.lock();
    try {
      if (writer == null)
        throw new IllegalArgumentException();
      if (this.writer != null)
        throw new IllegalStateException("Escritura ya definida.");
      this.writer = writer;
    } finally {
      cache.lock.unlock();
    }
  }

  // Crea una entrada con referencia blanda; la clave no debe existir.
  private void insertSoft(int key, Object value){

    CacheEntry entry = new CacheEntry(this, key,
      value, false
    );
    attach(entry);

    if (index.put(key, entry) != null)
      throw new AssertionError("La clave no debía existir.");
  }
  /**
   * Pushes the entry onto the front of the strongHead list: on an empty list it becomes both head
   * and tail, otherwise the old head's prev points to it.
   */
  private void attach(CacheEntry entry){

    entry.next = cache.strongHead;
    cache.strongHead = cache.strongHead == null ?
      (cache.strongTail = entry) : (cache.strongHead.prev = entry);

    ++cache.strongCount;
  }

  // Crea una entrada con referencia fuerte; la clave no debe existir.
  private void insertStrong(int key, Object value){

    CacheEntry entry = new CacheEntry(this, key,
      value, true
    );
    detach(entry);

    if (index.put(key, entry) != null)
      throw new AssertionError("La clave no debía existir.");
  }
  /**
   * Same push as attach, but onto the softHead list and softCount; used for entries that hold
   * their value directly.
   */
  private void detach(CacheEntry entry){

    entry.next = cache.softHead;
    cache.softHead = cache.softHead == null ?
      (cache.softTail = entry) : (cache.softHead.prev = entry);

    ++cache.softCount;
  }
  /**
   * Serves get: direct entries come back without moving, while soft entries whose value is still
   * reachable move to the front of the strongHead list, so that list's tail is the least recently
   * read.
   */
  private Object lookupStrong(int key){

    CacheEntry entry = (CacheEntry)index.get(key);
    if (entry == null)
      return null;

    Object value = entry.value;
    if (entry.isStrong())
      return value;

    // El recolector ya liberó el valor: se descarta la entrada.
    if ((value = ((SoftReference)
      value).get()) == null
    ){
      entry.evict();
      return null;
    }

    // Se mueve la entrada a la cabeza de su lista.
    if (entry != cache.strongHead){
      // The entry is not the head here, so prev is non-null; for the tail, strongTail moves back
      // instead of a next node being updated.
      entry.prev.next = entry.next;
      if (entry == cache.strongTail)
        cache.strongTail = entry.prev;
      else
        entry.next.prev = entry.prev;

      entry.prev = null;
      entry.next = cache.strongHead;
      // Sets the old head's prev to entry, then makes entry the head.
      cache.strongHead = (cache.strongHead = cache.strongHead).prev = entry;
    }
    return value;
  }
  /**
   * Leaves the entry holding the new value directly in the softHead list. A soft entry is unlinked
   * from the strongHead list and pushed onto the softHead list; a direct one moves to the softHead
   * front.
   */
  private void replaceValue(CacheEntry entry, Object value){

    // Una entrada blanda pasa a la otra lista; una fuerte sube a la cabeza.
    if (entry.isSoft()){
      unlink(entry);
      detach(entry);
    } else {
      if (entry != cache.softHead){

        entry.prev.next = entry.next;
        if (entry == cache.softTail)
          cache.softTail = entry.prev;
        else
          entry.next.prev = entry.prev;

        entry.prev = null;
        entry.next = cache.softHead;
        cache.softHead = (cache.softHead = cache.softHead).prev = entry;
      }
    }
    // Assigned only after the list moves, because unlink picks its list by isSoft, which still has
    // to see the old value.
    entry.value = value;

    assert entry.isStrong();
  }

  /**
   * The key must not already be in this view: insertSoft throws AssertionError rather than
   * replacing.
   */
  public void put(int key, Object value){
    if (value == null)
      throw new IllegalArgumentException();
    cache.lock.lock();
    try {
      insertSoft(key, value);
    } finally {
      cache.lock.unlock();
    }
  }
  /**
   * Requires a writer, because trim passes the softHead list's tail to notifyEvicted, which calls
   * it.
   */
  public void set(int key, Object value){
    if (value == null)
      throw new IllegalArgumentException();
    cache.lock.lock();
    try {
      if (writer == null)
        throw new IllegalStateException("Escritura no definida.");
      CacheEntry entry = (CacheEntry)index.get(key);
      if (entry == null){
        insertStrong(key, value);
      } else {
        replaceValue(entry, value);
      }
    } finally {
      cache.lock.unlock();
    }
  }
  public Object get(int key){
    cache.lock.lock();
    try {
      return lookupStrong(key);
    } finally {
      cache.lock.unlock();
    }
  }
  /**
   * Reads without moving the entry and without dropping one whose soft reference was cleared, so
   * null means either no entry or a collected value.
   */
  public Object peek(int key){
    cache.lock.lock();
    try {
      CacheEntry entry = (CacheEntry)index.get(key);

      return entry == null ? null : entry.getValue();
    } finally {
      cache.lock.unlock();
    }
  }
  /**
   * Absent keys are ignored.
   */
  public void remove(int key){
    cache.lock.lock();
    try {

      CacheEntry entry = (CacheEntry)index.remove(key);
      if (entry != null)
        unlink(entry);
    } finally {
      cache.lock.unlock();
    }
  }
  /**
   * Removes the entry from the list that matches isSoft and decrements that list's count. Head and
   * tail are fixed independently, so a list with one entry ends empty, and the entry's own links
   * are cleared afterwards.
   */
  private void unlink(CacheEntry entry){

    if (entry.isSoft()){
      --cache.strongCount;

      if (cache.strongHead == entry)
        cache.strongHead = entry.next;
      else
        entry.prev.next = entry.next;
  
      if (cache.strongTail == entry)
        cache.strongTail = entry.prev;
      else
        entry.next.prev = entry.prev;
    } else {
      --cache.softCount;

      if (cache.softHead == entry)
        cache.softHead = entry.next;
      else
        entry.prev.next = entry.next;
  
      if (cache.softTail == entry)
        cache.softTail = entry.prev;
      else
        entry.next.prev = entry.prev;
    }
    entry.next = entry.prev = null;
  }
  /**
   * Returns false unless the entry is still the softHead list's tail; if it is, a soft entry for
   * the same key and value replaces it at the front of the strongHead list.
   */
  public boolean touchIfLast(CacheEntry entry){
    cache.lock.lock();
    try {
      if (entry != cache.softTail)
        return false;

      reinsert(entry);
      return true;
    } finally {
      cache.lock.unlock();
    }
  }
  // Devuelve la próxima entrada fuerte del índice, ya pasada a blanda.
  public CacheEntry nextEntry(){
    cache.lock.lock();
    try {
      // When the current walk finds nothing more, a fresh iterator starts again from the beginning
      // of the index, so repeated calls cycle through it.
      if (iterator != null){
        CacheEntry entry = advanceIterator();
        if (entry != null){
          return entry;
        }
      }
      iterator = index.iterator();
      return advanceIterator();
    } finally {
      cache.lock.unlock();
    }
  }
  /**
   * Skips soft entries. The first direct entry is reinserted as a soft one, and what comes back is
   * the replaced entry, which is no longer in the index or any list. At the end of the index it
   * clears iterator and returns null.
   */
  private CacheEntry advanceIterator(){
    while (iterator.hasNext()){
      CacheEntry entry = (CacheEntry)iterator.next();

      if (entry.isStrong()){
        reinsert(entry);
        return entry;
      }
    }
    iterator = null;
    return null;
  }
  // Reemplaza la entrada por una nueva con referencia blanda al mismo valor.
  private void reinsert(CacheEntry entry){

    unlink(entry);

    int key = entry.key;
    CacheEntry newEntry = new CacheEntry(
      this, key, entry.value, false
    );
    // The index must have held exactly this entry for the key; any other result of put throws.
    if (index.put(key, newEntry) != entry)
      throw new AssertionError();

    attach(newEntry);
  }
  /**
   * Evicts from the strongHead tail until strongCount is at most maxSize; for example, with
   * maxSize 100 and strongCount 103 it runs three evictions, each through the entry's own view.
   */
  public void trimStrong(){
    cache.lock.lock();
    try {
      while (cache.strongCount > cache.maxSize){
        cache.strongTail.evict();
      }
    } finally {
      cache.lock.unlock();
    }
  }
  /**
   * Applies the same cap as trimStrong, then hands at most one softHead tail entry per call to
   * notifyEvicted, and only when softCount exceeds evictTarget.
   */
  public void trim(){
    CacheEntry entry;
    cache.lock.lock();
    try {
      while (cache.strongCount > cache.maxSize){
        cache.strongTail.evict();
      }
      if (cache.softCount <= cache.evictTarget){
        return;
      }
      entry = cache.softTail;
    } finally {
      cache.lock.unlock();
    }
    // Se notifica fuera del lock.
    entry.notifyEvicted();
  }
  /**
   * Drops only this view's entries, removing each through the index iterator and unlinking it from
   * whichever shared list holds it.
   */
  public void clear(){
    cache.lock.lock();
    try {
      for (Iterator i = index.iterator(); i.hasNext();){
        CacheEntry entry = (CacheEntry) i.next();
        i.remove();
        unlink(entry);
      }
    } finally {
      cache.lock.unlock();
    }
  }

  /**
   * Lets CacheEntry.evict reach the private unlink.
   */
  static void unlinkEntry(CacheView view, CacheEntry entry){
    view.unlink(entry);
  }
}
