/*
 * Exposes one shared instance, inst, through which host code drives ads, market pages, sharing and
 * analytics error reports. Most calls hand off to AdManager.instance, and those that touch views
 * are posted to the activity's UI thread in a Runnable that sends any exception to MobclickAgent
 * instead of throwing it. mActivity is assigned only by start, so start must run before any method
 * that posts work or reads the activity. Lifecycle calls such as onPause, onResume and
 * onBackPressed go straight to AdManager on the caller's thread. setDefaultConfig passes
 * configuration to AdConfig, which viewAppInMarket and rate later read for the channel.
 */
package com.vellano.ad;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.vellano.ad.util.AdConfig;
import com.vellano.ad.util.Logger;
import com.vellano.ad.util.ShareHelper;
import com.umeng.analytics.MobclickAgent;

import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Locale;

public class AdPlugin {
    private static final String TAG = "AdPlugin";
    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    public static AdPlugin inst = new AdPlugin();
    /**
     * Assigned only in start; every posted call, error report and activity lookup below uses it.
     */
    public Activity mActivity;
    public AdEventListener mAdEventListener;

    public interface AdEventListener {
        public void onEvent(String event);
    }

    /**
     * Passed through to AdManager's video and reward calls, which report completion through
     * onShowFinish; showRewardInterstitial also calls it itself with type 2 when the show call
     * throws.
     */
    public interface adShowListener {
        public void onShowFinish(int type);
    }

    public interface InterstitialShowLogic {
        public boolean isShowTime(String name);
    }

    private AdPlugin() {
    }

    public void setAdEventListener(AdEventListener adEventListener){
        this.mAdEventListener = adEventListener;
    }

    public void setConfigOrder(int order) {
    }

    public void setDefaultConfig(Activity act, String channel, String adConfig, String gcm,
                                 String defaultOrientation) {
        AdConfig.init(act, channel, adConfig, gcm, defaultOrientation);
    }

    /**
     * Stores the activity before posting, so the Runnable and every later call see it.
     * Activity.runOnUiThread runs the Runnable at once when already on the UI thread, otherwise it
     * queues it. A failure to start is reported and logged but not rethrown.
     */
    public void start(final Activity act) {
        mActivity = act;
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.start(mActivity);
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                    Logger.debug(TAG, " start exception:" + e.getMessage());
                }
            }
        });
    }

    public void setLogLevel(int level) {
        AdManager.instance.setLogLevel(level);
    }

    /**
     * The same Hashtable object is handed to AdManager when the Runnable runs, so changes the
     * caller makes to it before then are seen there.
     */
    public void setControls(final Hashtable<String, Integer> controls) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.setControls(controls);
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    public void initApplication(Context ctx) {
        AdManager.instance.initApplication(ctx);
    }

    public void setTj(String key, String value, boolean first) {
    }

    public void setTjEnable(boolean enable) {
    }

    public int showInterstitial() {
        return showInterstitial(null);
    }

    /**
     * Returns 0 at once, before the posted show has run, so the value says nothing about whether
     * an ad appeared. name may be null, which is what the no-argument overload passes.
     */
    public int showInterstitial(final String name) {

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {

                    AdManager.instance.showInterstitial(name);
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });

        return 0;
    }

    public void showBanner() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.showBanner();
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    public void hideBanner() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.hideBanner();
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    public void setBannerPos(final int bannerGravityInParent, final int bannerAlign) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.setBannerPos(bannerGravityInParent, bannerAlign);
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not posted. It returns false when start has not set an activity
     * or when startActivity throws, for example ActivityNotFoundException when no app handles the
     * URL.
     */
    public boolean toWeb(final String url) {
        if (mActivity == null) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            mActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, " toWeb  exception:" + e.getMessage());
            return false;
        }
    }

    /**
     * Same market call as rate, but for any package instead of this app's own; the channel comes
     * from AdConfig at the time the Runnable runs.
     */
    public void viewAppInMarket(final String pkg) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ShareHelper.viewInMarket(mActivity, pkg, AdConfig.getChannel());
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    public void rate() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ShareHelper.viewInMarket(mActivity, mActivity.getPackageName(), AdConfig.getChannel());
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    public void share(final String msg) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ShareHelper.share(mActivity, msg);
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    public void onPause() {
        AdManager.instance.onPause();
    }

    public void onResume() {
        AdManager.instance.onResume();
    }

    public void reportError(final String msg) {
        MobclickAgent.reportError(mActivity, msg);
    }

    public void reportError(final Throwable thr) {
        MobclickAgent.reportError(mActivity, thr);
    }

    public void showOwnInterstitial() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.showOwnInterstitial();
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    public void showSplashInterstitial() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.showSplashInterstitial();
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    /**
     * Unlike the posting methods, this calls AdManager directly on the current thread, so the
     * caller must already be on the UI thread.
     */
    public void switchQuitViewInUIThread() {
        try {
            AdManager.instance.switchQuitView();
        } catch (Exception e) {
            MobclickAgent.reportError(mActivity, e);
        }
    }

    /**
     * AdManager's answer is returned unchanged, and exceptions are not caught here, unlike the
     * posted calls.
     */
    public boolean onBackPressed() {
        return AdManager.instance.onBackPressed();
    }

    public void onDestroy() {
        AdManager.instance.onDestroy();
    }

    public void onStart() {
        AdManager.instance.onStart();
    }

    public void onStop() {
        AdManager.instance.onStop();
    }

    public void showMoreApps() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.showMoreApps();
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    public String getLanguage() {
        // Locale.getDisplayLanguage returns a readable name in the default locale, such as
        // "English", not a code such as "en".
        Locale l = mActivity.getResources().getConfiguration().locale;
        return l.getDisplayLanguage();
    }

    /**
     * The native ad is shown in act, while errors are still reported against mActivity.
     */
    public void showNative(final Activity act, final int width, final int height, final int x, final int y) {
        // Arguments go to AdManager as width, height, x, y, the order showNativeRect also uses
        // when it converts edges.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.showNative(act, width, height, x, y);
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    public void hideNative() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.hideNative();
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }

    /**
     * Uses the same AdManager.showNative call as showNative, in mActivity, with the size and
     * position that the four edges give.
     */
    public void showNativeRect(final int left, final int top, final int right, final int bottom) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Edges are turned into size and origin: left 10, top 20, right 110, bottom 70
                    // give width 100, height 50 at x 10, y 20.
                    AdManager.instance.showNative(mActivity, right - left, bottom - top, left, top);
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
    }


    /**
     * Always returns true straight away; the real outcome reaches the caller only through
     * listener.
     */
    public boolean showVideoAd(final adShowListener listener, final boolean isReward) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.showVideoAd(listener, isReward);
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
        return true;
    }

    /**
     * Same pattern as showVideoAd: true is returned before the posted short-video call has run.
     */
    public boolean showShortVedioAd(final adShowListener listener) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.showShortVideoAd(listener);
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                }
            }
        });
        return true;
    }

    /**
     * Runs on the caller's thread; an exception is reported and answered as false.
     */
    public boolean canShowShortVedio() {
        try {
            return AdManager.instance.canShowShortVideo();
        } catch (Exception e) {
            MobclickAgent.reportError(mActivity, e);
        }

        return false;
    }

    /**
     * No try block here, so an exception from AdManager reaches the caller.
     */
    public boolean canShowVideo(boolean fromUser) {
        return AdManager.instance.canShowVideo(fromUser);
    }

    /**
     * Returns true before the posted call runs; the listener is the only report of how it ended.
     */
    public boolean showRewardInterstitial(final adShowListener listener) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdManager.instance.showRewardInterstitial(listener);
                } catch (Exception e) {
                    MobclickAgent.reportError(mActivity, e);
                    // Gives the caller a finish callback even when the show call throws, so a
                    // waiting caller is not left without one.
                    if (listener != null)
                        listener.onShowFinish(2);
                }
            }
        });
        return true;
    }

    public boolean canShowRewardInterstitial() {
        return AdManager.instance.canShowRewardInterstitial();
    }

    public void setDataEye(String channelId, String appId) {
    }

    /**
     * Returns null if no package info can be read or any step throws; the exception goes to
     * analytics.
     */
    public String getHashKey() {
        String hashKey = null;
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(
                    mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            // hashKey is overwritten on each pass, so with several signatures the result is the
            // hash of the last one, while every hash is logged.
            for (Signature signature : info.signatures) {
                // "SHA" selects SHA-1 in the standard Java providers; the 20-byte digest is
                // Base64-encoded below.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d(TAG, "keyHash:" + hashKey);
            }
        } catch (Exception e) {
            MobclickAgent.reportError(mActivity, e);
        }
        return hashKey;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void hideSystemUI() {
        // The immersive flags exist only from API 19, so older devices are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Window window = mActivity.getWindow();
            // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again without
            // clearing these flags.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                            // nav
                            // bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
