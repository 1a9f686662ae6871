package com.vellano.ad.util;

import android.util.Log;

/**
 * The ad plug-in's log: android.util.Log with the caller's tag, at or above the level that
 * AdManager.setLogLevel sets (android.util.Log's levels; debug by default).
 */
public abstract class Logger {
    private static volatile int level = Log.DEBUG;

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    public static void debug(String tag, String msg) {
        if (level <= Log.DEBUG) Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        if (level <= Log.INFO) Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        if (level <= Log.ERROR) Log.e(tag, String.valueOf(msg));
    }
}
