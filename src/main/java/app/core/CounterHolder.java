/*
 * Keeps one CounterStore, created by init from a Context, and offers synchronized read-add-write
 * increments on its int values.
 */
package app.core;

import android.content.Context;

import common.CounterStore;

public abstract class CounterHolder {

    private static CounterStore counterStore;

    public static CounterStore getCounterStore() {
        return counterStore;
    }

    /**
     * Returns the new total: a stored 3 plus 2 gives 5, which is saved. Before init it returns 0
     * and saves nothing.
     */
    public static synchronized int increment(String key, int value) {
        int result = 0;
        if (counterStore != null) {
            int oldValue = counterStore.getInt(key, 0);
            result = oldValue + value;
            counterStore.putInt(key, result);
        }
        return result;
    }

    public static void init(Context context) {
        if (counterStore == null) {
            counterStore = CounterStore.create(context);
        }
    }
}
