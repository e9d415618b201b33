package com.meldetec.library.extensions;

import java.util.HashMap;

/**
 * Id/value pairs of a metadata table; ids are compared lowercased, so putEntry stores them that way.
 */
public class MetadataMap extends HashMap<String, String> {

    public MetadataMap(int capacity) {
        super(capacity);
    }

    public MetadataMap(int capacity, float loadFactor) {
        // Negative capacities are raised to 1 instead of making HashMap throw.
        super(Math.max(capacity, 1), loadFactor);
    }

    public String putEntry(String id, String value) {
        // Only putEntry lowercases; a plain put keeps the id's case, and a null id becomes the
        // null key.
        return put(id != null ? id.toLowerCase() : null, value);
    }
}
