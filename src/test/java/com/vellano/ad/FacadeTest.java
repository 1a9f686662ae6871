/*
 * Walks AdPlugin's facade methods on the game activity: pause and resume rewrite latest.open, the
 * log level silences lower-priority logs tagged Ad, getLanguage and hideSystemUI act on the
 * device, and stopping and destroying the activity removes a shown banner.
 */
package com.vellano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import analytics.TestSupport;
import com.vellano.fruitlink.AppActivity;

/** B8: lifecycle forwards, log level, error reports and the device helpers. */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {

    @Test
    public void lifecycleLogLevelAndHelpersWork() {
        ActivityController<AppActivity> game = TestSupport.startWithAds();
        Activity activity = game.get();
        // Set to 1 so a larger value after resume shows the open time was written again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("latest.open", 1).commit();
        game.pause().resume();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("latest.open", 0) > 1);

        AdPlugin.inst.setLogLevel(Log.ERROR);
        ShadowLog.clear();
        AdPlugin.inst.showMoreApps();
        AdPlugin.inst.setLogLevel(Log.DEBUG);
        AdPlugin.inst.reportError("bad level data");
        // The check also covers reportError, which runs after the level goes back to DEBUG, so it
        // must not log below ERROR under a tag starting with Ad.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.type < Log.ERROR && l.tag.startsWith("Ad")));

        assertEquals("English", AdPlugin.inst.getLanguage());
        AdPlugin.inst.hideSystemUI();
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // Only required to return without throwing.
        AdPlugin.inst.getHashKey();

        AdPlugin.inst.showBanner();
        // Stop and destroy take the banner layer off the activity.
        game.stop().destroy();
        assertNull(BannerTest.adImage(activity));
    }
}
