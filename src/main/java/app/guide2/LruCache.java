package app.guide2;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Open trails by id, keeping the most recently used ones up to a maximum. A disabled cache keeps
 * nothing.
 */
class LruCache {

    private final LinkedHashMap<Object, Object> entries;
    private boolean enabled = true;

    LruCache(final int maxSize) {
        // Access order is on, so get() moves an entry to the newest end and eviction drops the
        // least recently used one.
        entries = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                // Checked after each put; with maxSize 3 the fourth key evicts the eldest.
                return size() > maxSize;
            }
        };
    }

    Object get(Object key) {
        return entries.get(key);
    }

    Object put(Object key, Object value) {
        // Disabled, nothing is stored and null is returned as for a new key.
        return enabled ? entries.put(key, value) : null;
    }

    Collection values() {
        return entries.values();
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            entries.clear();
        }
    }
}
