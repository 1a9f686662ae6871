package com.vellano.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The promoted packages seen installed: AdManager offers no own ad for them.
 */
public abstract class ClickRecorder {
    private static SharedPreferences prefs() {
        return ImageLoader.instance.context.getSharedPreferences("ad_installed", Context.MODE_PRIVATE);
    }

    public static void record(String pkg) {
        prefs().edit().putBoolean(pkg, true).apply();
    }

    public static boolean isRecorded(String pkg) {
        return prefs().contains(pkg);
    }
}
