/*
 * Checks when AdPlugin starts the PluginActivity interstitial screen: a placement mapped to 0 in
 * the controls shows nothing, one mapped to 1 shows, a further request right after is held back by
 * interstitial_span, and the own and splash interstitials still open. nextScreen takes the next
 * started intent and asserts that it targets PluginActivity.
 */
package com.vellano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.TestSupport;
import com.vellano.ad.view.PluginActivity;

/** B2: interstitials, with the span and the placement controls; own and splash interstitials. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * Returns null when no activity was started, which is how the test sees a suppressed
     * interstitial.
     */
    static Intent nextScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent != null) {
            assertEquals(PluginActivity.class.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    @Test
    public void interstitialsFollowControlsAndSpan() {
        TestSupport.startWithAds();
        Hashtable<String, Integer> controls = new Hashtable<>();
        controls.put("menu", 0);
        controls.put("level_end", 1);
        AdPlugin.inst.setControls(controls);

        AdPlugin.inst.showInterstitial("menu");
        assertNull(nextScreen());
        AdPlugin.inst.showInterstitial("level_end");
        Intent first = nextScreen();
        // -1 is the default for an absent extra, so it can be told apart from a real 0.
        assertEquals(1, first.getIntExtra("view.back.key", -1));
        assertEquals(0, first.getIntExtra("view.duration", -1));
        AdPlugin.inst.showInterstitial();
        assertNull(nextScreen());   // within interstitial_span

        AdPlugin.inst.showOwnInterstitial();
        Intent own = nextScreen();
        assertNotNull(own);
        // The own interstitial shows a different app from the first one.
        assertEquals(false, own.getStringExtra("content.id").equals(first.getStringExtra("content.id")));
        AdPlugin.inst.showSplashInterstitial();
        // The splash interstitial carries a 5 s duration where the placement one had 0.
        assertEquals(5, nextScreen().getIntExtra("view.duration", -1));
    }
}
