/*
 * Keeps parameters in a LinkedHashMap, so toStringArray flattens them in insertion order and
 * fromArray can rebuild them. A repeated key keeps its first position but takes the last value.
 */
package util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String parameters of a request, kept in insertion order, with typed getters.
 */
public class Params {

    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    /**
     * Rebuilds the parameters from a flattened key, value, key, value... array.
     */
    public static Params fromArray(String[] keyValuePairs) {
        Params params = new Params();
        // Pairs are read two at a time, and a trailing key with no value is dropped; e.g. an array
        // of 5 gives 2 entries.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            params.putValue(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return params;
    }

    public String[] toStringArray() {
        // Two slots per entry, key then value.
        String[] flat = new String[values.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            flat[i++] = entry.getKey();
            flat[i++] = entry.getValue();
        }
        return flat;
    }

    public int size() {
        return values.size();
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key reaches parseInt as null and throws NumberFormatException, so it too
            // gives the default.
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }
}
