package app.accounting;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Cache of fixed capacity kept in order of use: get and put make an entry the newest. It never
 * evicts by itself; the owner asks isFull() and removes the oldest entry, so it can dispose of it.
 */
public final class LruCache {
    private final int capacity;
    private final LinkedHashMap map;

    public LruCache(int capacity) {
        this.capacity = capacity;
        // Access order makes get and put move an entry to the newest end. Twice the capacity at
        // 0.75 load avoids rehashing before the cache fills.
        this.map = new LinkedHashMap(capacity * 2, 0.75f, true);
    }

    public boolean isFull() {
        // put never checks this, so the map grows past capacity unless the owner removes entries.
        return map.size() >= capacity;
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public void put(Object key, Object value) {
        map.put(key, value);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    /** Removes and returns the entry used least recently, or null when empty. */
    public Object removeOldest() {
        // In access order the first value is the least recently used.
        Iterator i = map.values().iterator();
        if (!i.hasNext()) {
            return null;
        }
        Object value = i.next();
        i.remove();
        return value;
    }

    public void clear() {
        map.clear();
    }
}
