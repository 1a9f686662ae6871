package com.vellano.ad.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message 0 counts the activity's duration down once a second and finishes the activity at 0.
 */
public class CloseHandler extends Handler {
    private final PluginActivity activity;

    public CloseHandler(PluginActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 0 || activity.isFinishing()) {
            return;
        }
        if (activity.duration <= 0) {
            activity.finish();
        } else {
            activity.duration--;
            sendEmptyMessageDelayed(0, 1000);
        }
    }
}
