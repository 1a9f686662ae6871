/*
 * Keeps one shared instance that the game drives from its activity: start records the activity,
 * starts the campaign download, schedules the come-back push and may show the splash. Every ad
 * entry point goes through nextAd. nextAd walks the campaign's apps round-robin from the saved
 * position next, skipping apps recorded as installed and apps whose creative is not yet in
 * ImageLoader's cache. Full-screen formats launch PluginActivity with the ad id and leave the
 * caller's listener in OpAdapterHolder. Banner and native formats add an image layer over the
 * activity's content and keep it so the hide methods can remove it.
 */
package com.vellano.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellano.ad.adapter.op.OpAdapterHolder;
import com.vellano.ad.c.PushScheduler;
import com.vellano.ad.json.AppInfo;
import com.vellano.ad.json.op.Interstitial;
import com.vellano.ad.tracking.DefaultTracker;
import com.vellano.ad.util.AdConfig;
import com.vellano.ad.util.ClickRecorder;
import com.vellano.ad.util.ImageLoader;
import com.vellano.ad.util.Logger;
import com.vellano.ad.util.ShareHelper;
import com.vellano.ad.view.ClickListener;
import com.vellano.ad.view.PluginActivity;

import java.util.Hashtable;

/**
 * Serves the plug-in's own ads (promotions of other apps from the campaign that AdConfig loads):
 * interstitials, splash, rewarded and video screens through PluginActivity, banners and native
 * views over the game's activity, the quit dialog and the come-back push. Runs on the UI thread.
 */
public class AdManager {
    private static final String TAG = "AdManager";
    static final int AD_INTERSTITIAL = 1;
    static final int AD_VIDEO = 2;
    /**
     * Created when the class loads, so OpPushHandler can reach the rotation even when start has
     * not set an activity.
     */
    public static AdManager instance = new AdManager();

    private Activity activity;
    /**
     * Per-placement switches keyed by the name passed to showInterstitial; a null name or a
     * missing key leaves the placement on, and only a stored 0 turns it off.
     */
    private Hashtable<String, Integer> controls = new Hashtable<>();
    /**
     * Time in milliseconds of the last interstitial that showInterstitial actually launched; it
     * starts at 0, so the first call passes the span check.
     */
    private long lastInterstitial;
    /**
     * Index into campaign.apps where the next nextAd search starts, kept across calls so the ads
     * rotate.
     */
    private int next;
    private RelativeLayout banner;
    /**
     * Rule verbs for bannerParams; by default the banner sits at the bottom, centred horizontally.
     */
    private int bannerVerb1 = RelativeLayout.ALIGN_PARENT_BOTTOM;
    private int bannerVerb2 = RelativeLayout.CENTER_HORIZONTAL;
    private RelativeLayout nativeView;
    private AlertDialog quitDialog;

    /**
     * ImageLoader.init creates the instance that isCached, load and ClickRecorder rely on, and
     * refresh restores the saved config and campaign.
     */
    public void initApplication(Context ctx) {
        ImageLoader.init(ctx);
        AdConfig.refresh(ctx);
    }

    public void start(Activity act) {
        activity = act;
        // Starts the background campaign download; until it finishes, nextAd works from the
        // campaign saved last time.
        AdConfig.onNetworkConnected();
        saveLatestOpen();
        AppInfo config = AdConfig.getAppInfo();
        // push.interval comes from the activity's default preferences, with 1 day when unset.
        if (config.push_on != 0) {
            PushScheduler.schedule(act, prefs().getInt("push.interval", 1));
        }
        if (config.splash_on != 0) {
            showSplashInterstitial();
        }
        Logger.info(TAG, "started");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void saveLatestOpen() {
        prefs().edit().putLong("latest.open", System.currentTimeMillis()).commit();
    }

    public void setLogLevel(int level) {
        Logger.setLevel(level);
    }

    public void setControls(Hashtable<String, Integer> controls) {
        this.controls = controls;
    }

    /**
     * The next own ad not yet installed whose creative is cached, or null; advance moves the
     * rotation past it.
     */
    public Interstitial.Content nextAd(boolean advance) {
        Interstitial campaign = AdConfig.getCampaign();
        if (campaign == null || campaign.apps == null) {
            return null;
        }
        int n = campaign.apps.length;
        for (int i = 0; i < n; i++) {
            // Example: with 3 apps and next = 2, the search visits indices 2, 0, 1; if index 0 is
            // the first usable one (i = 1), advance sets next to (2 + 1 + 1) % 3 = 1.
            Interstitial.Content ad = campaign.apps[(next + i) % n];
            // With no activity set, the portrait creative is checked; otherwise ClickListener
            // chooses the creative for the activity.
            String creative = activity != null ? ClickListener.creativeFor(activity, ad) : ad.getCreative().portrait;
            // ad.id is the promoted package; an app recorded as installed, or one whose image is
            // not cached yet, is skipped, so a screen is only opened for a creative already on
            // disk.
            if (!ClickRecorder.isRecorded(ad.id) && ImageLoader.isCached(creative)) {
                if (advance) {
                    next = (next + i + 1) % n;
                }
                return ad;
            }
        }
        return null;
    }

    /**
     * When nothing is ready, the listener gets onShowFinish(2) at once, and the false result tells
     * showInterstitial not to restart its span.
     */
    private boolean showOwn(int adType, int duration, AdPlugin.adShowListener listener) {
        Interstitial.Content ad = nextAd(true);
        if (ad == null) {
            Logger.info(TAG, "no own ad ready");
            if (listener != null) {
                listener.onShowFinish(2);
            }
            return false;
        }
        // Kept in a static field so PluginActivity, a separate activity, can reach the caller's
        // listener; each later showOwn replaces it.
        OpAdapterHolder.showListener = listener;
        // Started from the saved game activity, so start must have run first; duration carries the
        // splash length in the splash case and 0 otherwise.
        Intent intent = new Intent(activity, PluginActivity.class)
                .putExtra("content.id", ad.id)
                .putExtra("view.style", 2)
                .putExtra("view.duration", duration)
                .putExtra("view.back.key", AdConfig.getAppInfo().back_key)
                .putExtra("adtype", adType);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Shows an own interstitial when interstitials are on, the placement's control is not 0 and
     * none was shown in the last interstitial_span seconds.
     */
    public void showInterstitial(String name) {
        AppInfo config = AdConfig.getAppInfo();
        Integer control = name == null ? null : controls.get(name);
        long now = System.currentTimeMillis();
        // interstitial_span is in seconds; e.g. with a span of 30 and the last show 20000 ms ago,
        // the call returns because 20000 < 30000.
        if (config.interstitial_on == 0 || (control != null && control == 0)
                || now - lastInterstitial < config.interstitial_span * 1000L) {
            return;
        }
        // The span timer restarts only when an ad actually opened.
        if (showOwn(AD_INTERSTITIAL, 0, null)) {
            lastInterstitial = now;
        }
    }

    public void showOwnInterstitial() {
        showOwn(AD_INTERSTITIAL, 0, null);
    }

    public void showSplashInterstitial() {
        showOwn(AD_INTERSTITIAL, AdConfig.getAppInfo().splash, null);
    }

    public void showVideoAd(AdPlugin.adShowListener listener, boolean isReward) {
        showOwn(AD_VIDEO, 0, listener);
    }

    public void showShortVideoAd(AdPlugin.adShowListener listener) {
        showOwn(AD_VIDEO, 0, listener);
    }

    public void showRewardInterstitial(AdPlugin.adShowListener listener) {
        showOwn(AD_INTERSTITIAL, 0, listener);
    }

    /**
     * Asks nextAd without advancing, so checking does not move the rotation; the next show takes
     * the same ad unless the cache or install records change in between.
     */
    public boolean canShowVideo(boolean fromUser) {
        return nextAd(false) != null;
    }

    public boolean canShowShortVideo() {
        return nextAd(false) != null;
    }

    public boolean canShowRewardInterstitial() {
        return nextAd(false) != null;
    }

    /** An own ad's creative over act, inside a full-screen RelativeLayout, placed by params. */
    private RelativeLayout showOver(Activity act, RelativeLayout.LayoutParams params) {
        // Advances the rotation like a full-screen show; null when no ad is ready, which leaves
        // banner or nativeView null.
        final Interstitial.Content ad = nextAd(true);
        if (ad == null) {
            return null;
        }
        RelativeLayout layer = new RelativeLayout(act);
        ImageView image = new ImageView(act);
        // nextAd only picks ads whose creative is cached, so load normally decodes from the cache
        // rather than fetching.
        image.setImageBitmap(ImageLoader.load(ClickListener.creativeFor(act, ad)));
        // A tap hands the click to ClickListener together with the "interstitial_clik"
        // preferences, the app's package name and a DefaultTracker for analytics.
        image.setOnClickListener(v -> ClickListener.click(act, ad, AD_INTERSTITIAL,
                act.getSharedPreferences("interstitial_clik", Context.MODE_PRIVATE), act.getPackageName(),
                new DefaultTracker()));
        layer.addView(image, params);
        // addContentView stacks the full-window layer over the existing content; params place the
        // image inside it.
        act.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layer;
    }

    /**
     * Does nothing for a null layer or one with no parent, so the hide methods can be called
     * repeatedly.
     */
    private static void remove(RelativeLayout layer) {
        if (layer != null && layer.getParent() != null) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
    }

    private RelativeLayout.LayoutParams bannerParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(bannerVerb1);
        params.addRule(bannerVerb2);
        return params;
    }

    public void showBanner() {
        // Only one banner at a time: a second call while one is up does nothing.
        if (banner == null) {
            banner = showOver(activity, bannerParams());
        }
    }

    public void hideBanner() {
        remove(banner);
        banner = null;
    }

    public void setBannerPos(int verb1, int verb2) {
        bannerVerb1 = verb1;
        bannerVerb2 = verb2;
        if (banner != null) {
            // Child 0 is the ImageView that showOver added; the new params are applied in place
            // without rebuilding the banner.
            banner.getChildAt(0).setLayoutParams(bannerParams());
        }
    }

    public void showNative(Activity act, int width, int height, int x, int y) {
        // Removes any earlier native view first, so repeated calls replace it rather than stack.
        hideNative();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // x and y are pixel offsets from the top-left of the full-window layer.
        params.leftMargin = x;
        params.topMargin = y;
        nativeView = showOver(act, params);
    }

    public void hideNative() {
        remove(nativeView);
        nativeView = null;
    }

    public void showMoreApps() {
        Interstitial.Content ad = nextAd(true);
        if (ad != null) {
            // Opens the store page for the ad's package with the saved channel and advances the
            // rotation.
            ShareHelper.viewInMarket(activity, ad.id, AdConfig.getChannel());
        }
    }

    public void switchQuitView() {
        // Acts as a toggle: a dialog already showing is dismissed instead of a second one being
        // opened.
        if (quitDialog != null && quitDialog.isShowing()) {
            quitDialog.dismiss();
            return;
        }
        final Activity act = activity;
        // The Yes button finishes the activity captured when the dialog was built.
        quitDialog = new AlertDialog.Builder(act)
                .setTitle(R.string.quit_title)
                .setPositiveButton(R.string.quit_yes, (d, w) -> act.finish())
                .setNegativeButton(R.string.quit_no, null)
                .show();
    }

    /**
     * With back_key set, a back press opens the quit dialog, or closes it when open.
     */
    public boolean onBackPressed() {
        if (AdConfig.getAppInfo().back_key == 0) {
            // false lets the activity handle the back press itself.
            return false;
        }
        switchQuitView();
        return true;
    }

    public void onResume() {
        // latest.open is refreshed on each resume as well as at start.
        saveLatestOpen();
    }

    /**
     * Removes both overlays and dismisses the quit dialog; later show calls build new ones.
     */
    public void onDestroy() {
        hideBanner();
        hideNative();
        if (quitDialog != null) {
            quitDialog.dismiss();
            quitDialog = null;
        }
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
