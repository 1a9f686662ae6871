/*
 * Full-screen activity that shows one interstitial, identified by a content id passed in the
 * launch Intent. onCreate reads the extras and builds a Content that holds only that id, so image
 * URLs come from getCreative. An InterstitialPresenter supplies the view and receives a click
 * listener. Orientation changes swap between the portrait and landscape images. When the activity
 * pauses it finishes and reports code 1 to OpAdapterHolder.showListener, and a failed setup
 * reports code 2.
 */
package com.vellano.ad.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.vellano.ad.adapter.op.OpAdapterHolder;
import com.vellano.ad.tracking.DefaultTracker;
import com.vellano.ad.tracking.Tracker;
import com.vellano.ad.util.ImageLoader;
import com.vellano.ad.util.Logger;
import com.vellano.ad.json.op.Interstitial;

public class PluginActivity extends Activity {

    Interstitial.Content content;
    int style;
    Tracker tracker;
    String contentId;
    int duration;
    int flags;
    /**
     * The Handler is bound to this activity; setupInterstitial sends it message 0 only when a
     * positive duration was passed.
     */
    private Handler closeHandler = new CloseHandler(this);
    InterstitialPresenter presenter;
    int backKeyMode;
    int adType;

    /**
     * Missing extras fall back to style 2, duration 0, back-key mode 0 and adtype 0.
     */
    private void setupInterstitial() {
        tracker = new DefaultTracker();
        style = getIntent().getIntExtra("view.style", 2);
        final String contentId = getIntent().getStringExtra("content.id");
        duration = getIntent().getIntExtra("view.duration", 0);
        backKeyMode = getIntent().getIntExtra("view.back.key", 0);
        adType = getIntent().getIntExtra("adtype", 0);
        Logger.info("PluginActivity", "insterstial[" + contentId + "] will show " + ((duration == 0) ? " only closed by user" : (duration + " seconds")));
        // A duration of 0 leaves closing to the user, and any positive value starts the close
        // handler.
        if (duration > 0) {
            closeHandler.sendEmptyMessage(0);
        }
        // Only the id is set on this Content, so getCreative later derives both image URLs from
        // the id and the default prefix.
        content = new Interstitial.Content();
        content.id = contentId;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PluginActivity.this);
        final SharedPreferences clickPrefs = getSharedPreferences("interstitial_clik", MODE_PRIVATE);

        presenter = new InterstitialPresenter(this, content, style);
        presenter.setClickListener(new ClickListener(this, contentId, pref, getPackageName(), clickPrefs));
        // The presenter view fills the whole window and is added after super.onCreate has run.
        addContentView(presenter.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    @Override
    public void finish() {
        super.finish();
        // Only style 1 replaces the exit animation with a fade; the call comes after
        // super.finish() so that it applies to this exit.
        if (style == 1) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // getCreative returns the cached URL pair, so only the image is reloaded here;
        // orientations other than portrait or landscape leave the current image as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            presenter.setImage(ImageLoader.load(content.getCreative().portrait));
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            presenter.setImage(ImageLoader.load(content.getCreative().landscape));
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An exception from super.onCreate or from setup closes the activity and reports code 2,
        // but only if a show listener is registered.
        try {
            super.onCreate(savedInstanceState);
            setupInterstitial();
        } catch (Exception e) {
            finish();
            if (OpAdapterHolder.showListener != null) {
                Logger.error("PluginActivity", "plugin activity exception finish");
                OpAdapterHolder.showListener.onShowFinish(2);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mode 0, the default, consumes every key press and not just Back, so no key can leave the
        // ad; any other mode passes keys to the default handling.
        if (backKeyMode == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Leaving the foreground ends the ad: the activity finishes first, then code 1 goes to the
        // show listener when one is set.
        finish();
        super.onPause();
        if (OpAdapterHolder.showListener != null) {
            Logger.error("PluginActivity", "OpAdapter showListener call success");
            OpAdapterHolder.showListener.onShowFinish(1);
        } else {
            Logger.error("PluginActivity", "OpAdapter showListener is null");
        }
    }

    @Override
    protected void onResume() {
        // Relies on setupInterstitial having assigned presenter; any dismisser the presenter holds
        // is closed before the activity resumes.
        if (presenter.dismisser != null) {
            presenter.dismisser.dismiss();
        }
        super.onResume();
    }

}
