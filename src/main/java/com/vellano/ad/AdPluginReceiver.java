/*
 * Routes incoming broadcasts by action: the push action to push scheduling, package installs to
 * click-to-install attribution, and every other action to a connectivity check. Attribution reads
 * click times stored under the package name in the interstitial_clik preferences, with optional
 * _adtype and _adpic keys beside them. Push handling compares the days since latest.open in the
 * default preferences with push.interval to either reschedule or start pushes.
 */
package com.vellano.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.vellano.ad.c.OpPushHandler;
import com.vellano.ad.c.PushScheduler;
import com.vellano.ad.tracking.DefaultTracker;
import com.vellano.ad.util.AdConfig;
import com.vellano.ad.util.ClickRecorder;
import com.vellano.ad.util.ImageLoader;
import com.vellano.ad.util.Logger;
import com.umeng.analytics.MobclickAgent;

import stats.ad.AdClickStats;

import java.util.Map;

public class AdPluginReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("AdPluginReceiver", "received action:" + intent.getAction());
        try {
            // Creates ImageLoader on first use so it exists before any handler runs.
            if (ImageLoader.instance == null) {
                ImageLoader.init(context);
            }

            if ("com.cosplay.PUSH_ACTION".equals(intent.getAction())) {
                handlePushAction(context, intent);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                handleInstallEvent(context, intent);
            } else {
                handleConnectivityChange(context, intent);
            }
        } catch (Exception e) {
            // Catches everything, so no exception escapes onReceive; each is reported to analytics
            // instead.
            MobclickAgent.reportError(context, e);
        }
    }

    private void handleConnectivityChange(Context context, Intent intent) {
        // Defaults to false, so a broadcast without this extra takes the path that checks the
        // active network.
        boolean noConnectivity = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConnectivity) {
            Logger.info("AdPluginReceiver", "netWork has lost");
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager
                    .getActiveNetworkInfo();
            // Only a connected active network notifies AdConfig; a null result, as with no
            // network, does nothing.
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                AdConfig.onNetworkConnected();
            }
        }
    }

    private void handleInstallEvent(Context ctx, Intent intent) {
        SharedPreferences prefs = ctx.getSharedPreferences("interstitial_clik", Context.MODE_PRIVATE);

        Map<String, ?> lastClickInfo = prefs.getAll();
        // The data string has the form "package:com.example.game", so cols[1] is the package name.
        String[] cols = intent.getDataString().split(":");
        String pkgName = cols[1];
        // Every install is recorded, before checking whether a click was stored for it.
        ClickRecorder.record(pkgName);
        if (lastClickInfo.containsKey(pkgName)) {
            // Stored click time in milliseconds; the interval is milliseconds from click to
            // install.
            long lastClickTimestamp = (long) lastClickInfo.get(pkgName);
            long interval = System.currentTimeMillis() - lastClickTimestamp;
            String adTypeKey = pkgName + "_adtype";
            int adType = 1;
            if (lastClickInfo.containsKey(adTypeKey)) {
                adType = (int) lastClickInfo.get(adTypeKey);
            }

            String adPicKey = pkgName + "_adpic";
            String adpic = "unknown";
            if (lastClickInfo.containsKey(adPicKey)) {
                adpic = (String) lastClickInfo.get(adPicKey);
            }

            // Sent before the cutoff below, so every install with a stored click reaches
            // AdClickStats whatever the delay; the cutoff, 30 × 60 × 1000 = 1,800,000 ms, only
            // limits the tracker call.
            AdClickStats.reportInstall(adType, adpic, interval, 0);

            // only installs within 30 minutes of the click are tracked
            if (interval > 30 * 60 * 1000) {
                return;
            }
            AdConfig.refresh(ctx);
            new DefaultTracker().track(AdConfig.getChannel(),
                    "install", pkgName, ctx.getPackageName());
            Logger.info("AdPluginReceiver", "onInstall event is triggered, after click:" + interval);
        }
    }

    private void handlePushAction(Context context, Intent intent) {
        if ("com.cosplay.PUSH_ACTION".equals(intent.getAction())) {
            // normal push
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing value gives 0, which makes daysAgo very large, so pushes start at once.
            long latestOpen = settings.getLong(
                    "latest.open", 0);
            int pushInterval = settings.getInt("push.interval",
                    1);
            // Integer division drops partial days: 2.5 days since the last open gives 2, so with
            // push.interval 3 the push is rescheduled in 1 day.
            int daysAgo = (int) ((System.currentTimeMillis() - latestOpen) / (24 * 3600 * 1000));
            if (daysAgo < pushInterval) {
                PushScheduler.schedule(context, pushInterval - daysAgo);

                Logger.info("AdPluginReceiver",
                        "schedule again, daysFromLastOpen:" + daysAgo);
            } else {
                PushScheduler.start(context);
                Logger.info("AdPluginReceiver",
                        "start push, daysFromLastOpen:" + daysAgo);
            }
        } else if ("com.cosplay.OP_PUSH_ACTION".equals(intent.getAction())) {
            // op push
            OpPushHandler.handle(context);
        }
    }
}
