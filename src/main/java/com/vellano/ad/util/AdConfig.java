/*
 * Holds the plug-in's state in static fields backed by the "ad_config" preferences. init saves and
 * parses the channel and config text handed in by the game, refresh restores them in a later
 * process, and onNetworkConnected replaces the campaign from the network. read parses whatever was
 * saved, so after a restart the last fetched campaign is available before any download finishes.
 * The getters return what read or the download thread last set, and null until then.
 */
package com.vellano.ad.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.vellano.ad.json.AppInfo;
import com.vellano.ad.json.op.Interstitial;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The plug-in's settings: the store channel, the ad config (the JSON of json.AppInfo) and the own-ad
 * campaign loaded from the config's fipUrl, each saved for the next process.
 */
public abstract class AdConfig {
    private static final String TAG = "AdConfig";
    private static final Gson gson = new Gson();
    /**
     * Application context set by init or refresh; prefs() needs it, so one of them must run before
     * any read or save.
     */
    private static Context context;
    private static String channel;
    private static AppInfo appInfo;
    private static Interstitial campaign;

    public static void init(Activity act, String channel, String adConfig, String gcm, String defaultOrientation) {
        context = act.getApplicationContext();
        // The config is saved as raw text and parsed by read, so the same parse runs here and
        // after a restart.
        prefs().edit().putString("channel", channel).putString("config", adConfig).commit();
        read();
        Logger.info(TAG, "ad config set, channel " + channel);
    }

    /**
     * Reads the saved channel, config and campaign back where init has not run in this process.
     */
    public static void refresh(Context ctx) {
        // appInfo serves as the loaded flag: once it is set, later calls keep the in-memory state,
        // including a campaign set by the download thread.
        if (appInfo == null) {
            context = ctx.getApplicationContext();
            read();
        }
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("ad_config", Context.MODE_PRIVATE);
    }

    private static void read() {
        SharedPreferences p = prefs();
        channel = p.getString("channel", null);
        // Gson returns null for a null text, so a missing key leaves appInfo or campaign null.
        appInfo = gson.fromJson(p.getString("config", null), AppInfo.class);
        campaign = gson.fromJson(p.getString("campaign", null), Interstitial.class);
    }

    public static String getChannel() {
        return channel;
    }

    public static AppInfo getAppInfo() {
        return appInfo;
    }

    public static Interstitial getCampaign() {
        return campaign;
    }

    /**
     * Loads the own-ad campaign from the config's fipUrl on a background thread, saves it, and has
     * ImageLoader fetch its creatives.
     */
    public static void onNetworkConnected() {
        // Taken once, so the thread uses the URL as it was at call time.
        final AppInfo config = appInfo;
        if (config == null || config.fipUrl == null) {
            return;
        }
        // Network I/O runs off the calling thread; each call starts a new thread.
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(config.fipUrl).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != 200) {
                    Logger.error(TAG, "campaign " + config.fipUrl + ": HTTP " + conn.getResponseCode());
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    in.transferTo(bytes);
                }
                String json = bytes.toString(StandardCharsets.UTF_8.name());
                Interstitial loaded = gson.fromJson(json, Interstitial.class);
                // The raw text is saved before campaign is swapped, so a restart sees the campaign
                // this process now uses.
                prefs().edit().putString("campaign", json).commit();
                // Plain static write from the worker thread; the UI thread sees it on a later
                // nextAd.
                campaign = loaded;
                Logger.info(TAG, "campaign loaded from " + config.fipUrl + ": " + loaded.apps.length + " apps");
                // Both orientations are fetched one after another on this thread, so creatives
                // become cached, and usable by nextAd, one by one; a failed fetch simply stays
                // uncached.
                for (Interstitial.Content app : loaded.apps) {
                    ImageLoader.load(app.getCreative().portrait);
                    ImageLoader.load(app.getCreative().landscape);
                }
            } catch (Exception e) {
                // Any failure, including a parse error, keeps the previous campaign.
                Logger.error(TAG, "campaign " + config.fipUrl + ": " + e);
            }
        }).start();
    }
}
