/*
 * Checks what TestSupport.startWithAds leaves behind: the channel and campaign from the shipped
 * config, a cached creative, the latest.open time in the default preferences, and an alarm set
 * about 24 hours after start.
 */
package com.vellano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.TestSupport;
import com.vellano.ad.util.AdConfig;
import com.vellano.ad.util.ImageLoader;

/** B1: the launcher configures and starts the plug-in with the shipped config. */
@RunWith(RobolectricTestRunner.class)
public class AdStartTest {

    @Test
    public void startLoadsTheCampaignSavesTheOpenAndSchedulesThePush() {
        long before = System.currentTimeMillis();
        TestSupport.startWithAds();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("googleplay", AdConfig.getChannel());
        assertEquals("http://cdn.example/d2/campaign.json", AdConfig.getAppInfo().fipUrl);
        assertEquals(3, AdConfig.getCampaign().apps.length);
        // Creatives are downloaded in the background, so the test polls the image cache.
        TestSupport.waitFor("creatives", () -> ImageLoader.isCached("http://cdn.example/d2/img_racer_l.png"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("latest.open", 0) >= before);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        long at = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        // The alarm must fall within a minute of start plus 24 h, that is before + 86,400,000 ms.
        assertTrue(Math.abs(at - (before + 24L * 3600 * 1000)) < 60000);
    }
}
