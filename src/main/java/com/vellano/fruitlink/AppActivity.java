/*
 * Launcher activity that starts DataAgent with a logging callback and reads the ad config from a
 * raw resource. It then initialises, configures and starts AdPlugin.inst, in that order. Every
 * later lifecycle call and each back press is forwarded to the plug-in, after super on the way up
 * and before super on the way down.
 */
package com.vellano.fruitlink;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.vellano.ad.AdPlugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import analytics.DataAgent;
import app.callback.LogCallback;
import app.core.DeviceInfo;

/**
 * The launcher: starts the analytics SDK and the ad plug-in with the shipped ad config, and hands
 * the ad plug-in its lifecycle and back presses.
 */
public class AppActivity extends Activity {
    private static final String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics messages are logged at warning level and the start at info level, and InitTest
        // looks for these texts in the log.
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
        String adConfig;
        // The whole resource is decoded as UTF-8, and try-with-resources closes the stream even
        // when reading fails.
        try (InputStream in = getResources().openRawResource(R.raw.ad_config)) {
            adConfig = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing or unreadable config stops onCreate with an exception rather than starting
            // the plug-in without one.
            throw new IllegalStateException("the shipped ad config can't be read", e);
        }
        AdPlugin.inst.initApplication(this);
        // The store channel comes from the manifest meta-data "APP_STORE", and the orientation is
        // fixed to "portrait".
        AdPlugin.inst.setDefaultConfig(this, DeviceInfo.getMetaString(this, "APP_STORE"), adConfig, null, "portrait");
        AdPlugin.inst.start(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdPlugin.inst.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdPlugin.inst.onResume();
    }

    @Override
    protected void onPause() {
        AdPlugin.inst.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        AdPlugin.inst.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AdPlugin.inst.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only when the plug-in returns false does the default back handling run.
        if (!AdPlugin.inst.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
