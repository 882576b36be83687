/*
 * Cache list node that keeps its value either directly or through a SoftReference, chosen once at
 * construction. Removal goes through the owning view's index and lists, and hand-off goes to that
 * view's writer.
 */
package app.accounting;

import java.io.IOException;
import java.lang.ref.SoftReference;

public final class CacheEntry {

  final int key;

  Object value;

  CacheEntry next, prev;
  final CacheView owner;

  CacheEntry(
    CacheView view, int key, Object value, boolean strong
  ){
    this.owner = view;
    this.key = key;

    assert value !=
      null && ! (value instanceof SoftReference);

    this.value = strong ? value :
      new SoftReference(value);
  }
  public int key(){
    return key;
  }
  public Object getValue(){
    return isSoft() ? ((SoftReference)value).get() : value;
  }
  final boolean isSoft(){
    return value instanceof SoftReference;
  }
  final boolean isStrong(){
    return ! isSoft();
  }
  /**
   * Throws AssertionError if the owner's index held a different entry for this key, after that
   * entry has already been removed from the index.
   */
  final void evict(){

    if (owner.index.remove(key) !=
      this
    ){
      throw new AssertionError();
    }
    CacheView.unlinkEntry(owner, this);
  }
  /**
   * Does nothing when the view has no writer; an IOException from the writer is logged and ends
   * the JVM with status 0.
   */
  final void notifyEvicted(){

    if (owner.writer != null){
      try {
        owner.writer.run(this);
      } catch (IOException ex){
        LocalErrorLog.reportError(ex);
        System.exit(0);
      }
    }
  }
}
