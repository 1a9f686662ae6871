/*
 * Wraps the private SharedPreferences file "eas_counter_store" with typed getters and setters, and
 * instances come only from create. Every write commits synchronously, so the value is stored when
 * the put returns. Instances made from the same context share one preferences file.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's persistent key-value store, kept in the app's SharedPreferences.
 */
public class CounterStore {
    private final SharedPreferences prefs;

    private CounterStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static CounterStore create(Context context) {
        // The tests seed state by writing this same file name directly before the SDK starts.
        return new CounterStore(context.getSharedPreferences("eas_counter_store", Context.MODE_PRIVATE));
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public int getInt(String key) {
        // An absent key reads as 0, the same as a stored 0, so use contains to tell the two apart.
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putString(String key, String value) {
        // commit blocks the calling thread until the write is done, so calls from the main thread
        // pay that cost.
        prefs.edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
