/*
 * Stand-in for the Umeng analytics SDK (not served here): only the calls the ad plug-in makes,
 * each logging the reported error.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void reportError(Context context, Throwable error) {
        Log.e(TAG, "reportError", error);
    }

    public static void reportError(Context context, String error) {
        Log.e(TAG, "reportError: " + error);
    }
}
