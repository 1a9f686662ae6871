package com.vellano.fruitlink;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import analytics.DataAgent;
import app.callback.LogCallback;

/**
 * The launcher: starts the analytics SDK.
 */
public class AppActivity extends Activity {
    private static final String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataAgent.init(this, new LogCallback() {
            @Override
            public void onMessage(String message) {
                Log.w(TAG, "analytics: " + message);
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "analytics started");
            }
        });
    }
}
