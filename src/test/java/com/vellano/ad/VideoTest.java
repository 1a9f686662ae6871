/*
 * Checks AdPlugin's video and rewarded screens and the codes their listener receives. With ads
 * loaded, showVideoAd starts PluginActivity, and the listener hears 1 only after that screen is
 * set up and paused. Once every campaign app id is recorded through ClickRecorder, the
 * availability checks return false. The short-video and rewarded-interstitial calls then start no
 * screen and report 2 each.
 */
package com.vellano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.TestSupport;
import com.vellano.ad.util.AdConfig;
import com.vellano.ad.util.ClickRecorder;
import com.vellano.ad.json.op.Interstitial;
import com.vellano.ad.view.PluginActivity;

/** B3: rewarded and video ads; the listener hears how the screen ended. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Test
    public void listenerHearsTheEndOfTheScreenOrTwoWhenNoAdIsReady() {
        TestSupport.startWithAds();
        List<Integer> heard = new ArrayList<>();
        assertTrue(AdPlugin.inst.canShowVideo(true));
        assertTrue(AdPlugin.inst.canShowShortVedio());
        assertTrue(AdPlugin.inst.canShowRewardInterstitial());

        // showVideoAd returns true, but the listener stays silent until the started screen ends.
        assertTrue(AdPlugin.inst.showVideoAd(heard::add, true));
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(heard.isEmpty());
        // Running the captured intent through setup and pause ends the ad screen; only then does
        // the listener get 1.
        Robolectric.buildActivity(PluginActivity.class, screen).setup().pause();
        assertEquals(List.of(1), heard);

        // a promoted package already installed is not offered
        for (Interstitial.Content app : AdConfig.getCampaign().apps) {
            // Recording every campaign app id leaves no app eligible for a video or rewarded
            // screen.
            ClickRecorder.record(app.id);
        }
        assertFalse(AdPlugin.inst.canShowVideo(false));
        assertFalse(AdPlugin.inst.canShowRewardInterstitial());
        AdPlugin.inst.showShortVedioAd(heard::add);
        AdPlugin.inst.showRewardInterstitial(heard::add);
        // The earlier 1 stays first, followed by one 2 from each call made without an eligible ad.
        assertEquals(List.of(1, 2, 2), heard);
        // Neither call queued an activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
