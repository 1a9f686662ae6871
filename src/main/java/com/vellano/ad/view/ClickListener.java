/*
 * Handles a tap on an own interstitial by writing three entries to the click preferences, all
 * keyed by the content id: the click time, the ad type and the creative shown. It then tracks a
 * "click" event on the configured channel, opens the store page and finishes the activity. The
 * static click and creativeFor let other code run the same steps without a listener.
 */
package com.vellano.ad.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;

import com.vellano.ad.json.op.Interstitial;
import com.vellano.ad.tracking.Tracker;
import com.vellano.ad.util.AdConfig;
import com.vellano.ad.util.ShareHelper;

/**
 * A click on an own ad: stores in "interstitial_clik" what AdPluginReceiver reads (pkg -> click
 * time, pkg_adtype, pkg_adpic), tracks "click" and opens the store page.
 */
public class ClickListener implements View.OnClickListener {
    private final PluginActivity activity;
    private final String sub;
    private final SharedPreferences clickPrefs;

    public ClickListener(PluginActivity activity, String contentId, SharedPreferences defaultPrefs, String sub,
                         SharedPreferences clickPrefs) {
        this.activity = activity;
        this.sub = sub;
        this.clickPrefs = clickPrefs;
    }

    @Override
    public void onClick(View v) {
        // Apart from the prefs and sub, every input is read from the activity's fields at tap
        // time, so the content it holds then is the one recorded.
        click(activity, activity.content, activity.adType, clickPrefs, sub, activity.tracker);
        // The store page is started inside click before the ad activity finishes.
        activity.finish();
    }

    public static String creativeFor(Activity activity, Interstitial.Content content) {
        // Any orientation other than landscape, including an undefined one, picks the portrait
        // creative.
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return landscape ? content.getCreative().landscape : content.getCreative().portrait;
    }

    public static void click(Activity activity, Interstitial.Content content, int adType, SharedPreferences clickPrefs,
                             String sub, Tracker tracker) {
        // commit writes synchronously, so all three entries are stored before the store page
        // opens. The keys share the content id as prefix, for example "pkg", "pkg_adtype" and
        // "pkg_adpic".
        clickPrefs.edit()
                .putLong(content.id, System.currentTimeMillis())
                .putInt(content.id + "_adtype", adType)
                .putString(content.id + "_adpic", creativeFor(activity, content))
                .commit();
        tracker.track(AdConfig.getChannel(), "click", content.id, sub);
        ShareHelper.viewInMarket(activity, content.id, AdConfig.getChannel());
    }
}
