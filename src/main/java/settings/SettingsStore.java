/*
 * Loads the settings into a fresh store and swaps it in only after parsing ends, so getInstance
 * never hands out a store that is still being filled. A parse error logs the message and still
 * installs whatever keys were read before it. Values are kept as strings and converted by the
 * typed getters.
 */
package settings;

import android.content.Context;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Read-only app settings from an XML property list in the assets: a top-level dict of keys with
 * true/false, integer or string values.
 */
public class SettingsStore {

    /**
     * Starts empty, so the getters return their defaults until load runs.
     */
    private static SettingsStore instance = new SettingsStore();

    private final HashMap<String, String> values = new HashMap<>();

    public static void load(Context context, String assetName) {
        SettingsStore store = new SettingsStore();
        try (InputStream input = context.getAssets().open(assetName)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(input, "UTF-8");
            String key = null;
            // Only start tags matter. A key element sets the pending key, and the next value tag
            // consumes it. A value with no key before it is skipped, and other tags such as dict
            // leave the pending key as it is.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("key".equals(tag)) {
                    key = parser.nextText().trim();
                } else if (key != null && ("true".equals(tag) || "false".equals(tag))) {
                    store.values.put(key, tag);
                    key = null;
                } else if (key != null && ("integer".equals(tag) || "string".equals(tag))) {
                    store.values.put(key, parser.nextText().trim());
                    key = null;
                }
            }
        } catch (Exception e) {
            Log.e("SettingsStore", "Can't read " + assetName + ": " + e.getMessage());
        }
        instance = store;
    }

    public static SettingsStore getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = values.get(key);
        // Any stored value other than true, including an integer or a string, reads as false.
        return value != null ? "true".equals(value) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key passes null to parseInt, which throws NumberFormatException, so a
            // missing key also yields the default.
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
