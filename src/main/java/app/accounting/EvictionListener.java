/*
 * Callback that CacheEntry.notifyEvicted passes an entry to; an IOException from it ends the
 * process.
 */
package app.accounting;

import java.io.IOException;

public interface EvictionListener {
  void run(CacheEntry entry) throws IOException;
}
