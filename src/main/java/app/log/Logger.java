/*
 * Every SDK log call checks one volatile flag, so a setEnabled call on any thread applies to all
 * later calls; log is debug under another name.
 */
package app.log;

import android.util.Log;

/**
 * The SDK's log: android.util.Log under one tag, switched on and off by setEnabled
 * (DataAgent.setLogEnabled).
 */
public abstract class Logger {
    private static final String TAG = "DataAgent";
    /**
     * Starts true, so messages are logged until the app switches logging off.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isDebugEnabled() {
        return enabled;
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void debug(String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        if (enabled) Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        if (enabled) Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        if (enabled) Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        if (enabled) Log.e(TAG, String.valueOf(msg));
    }
}
