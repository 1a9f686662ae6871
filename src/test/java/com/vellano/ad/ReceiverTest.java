/*
 * Drives AdPluginReceiver with broadcasts under Robolectric after TestSupport.startWithAds. Two
 * clicks are stored in interstitial_clik: one made a minute ago with an ad type and picture, and
 * one made 31 minutes ago with neither. Only the first yields an install event, and the campaign
 * then moves on to another package. The push action reschedules the alarm or posts a notification,
 * depending on latest.open. A connectivity broadcast refills the emptied image cache.
 */
package com.vellano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.TestSupport;
import com.vellano.ad.util.ImageLoader;

/** B10: installs of clicked packages, the push alarm, and a connectivity change. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    /**
     * Sends the intent through the application and then idles the main looper, so every registered
     * receiver has run before the caller asserts.
     */
    static void deliver(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric keeps no data scheme of a manifest filter, so this delivery is made as Android makes it. */
    static void installed(String pkg) {
        // The package: URI carries the installed package name as its scheme-specific part, which
        // is how ACTION_PACKAGE_ADDED names the package.
        new AdPluginReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    @Test
    public void installsPushAndConnectivityAreHandled() throws Exception {
        TestSupport.startWithAds();
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Keys are package names and the values are click times in milliseconds. The _adtype and
        // _adpic suffixed keys hold details of that click. Puzzle's click was 60000 ms before now;
        // racer's was 31 * 60000 = 1860000 ms before.
        app.getSharedPreferences("interstitial_clik", 0).edit()
                .putLong("com.vellano.puzzle", now - 60000).putInt("com.vellano.puzzle_adtype", 2)
                .putString("com.vellano.puzzle_adpic", "http://cdn.example/d2/img_puzzle.png")
                .putLong("com.vellano.racer", now - 31 * 60000).commit();
        installed("com.vellano.puzzle");
        installed("com.vellano.racer");
        assertEquals("com.vellano.puzzle", TestSupport.record("__event_name", "install").getJSONObject("props").getString("pkg"));
        assertEquals(2, TestSupport.record("props.adtype", "2").getJSONObject("props").getInt("adtype"));
        assertNotNull(TestSupport.record("props.adpic", "unknown"));
        // No event names racer, whose stored click is 31 minutes old and has no ad type.
        assertNull(TestSupport.find("props.pkg", "com.vellano.racer"));
        // installed packages are no longer promoted
        assertEquals("com.vellano.garden", AdManager.instance.nextAd(false).id);

        // the push alarm: rescheduled while the app was opened lately, posted after a day away
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // With push.interval 3 and latest.open set to now, the alarm is expected at now + 3 * 24 *
        // 3600 * 1000 = now + 259200000 ms, within one minute.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("latest.open", now).putInt("push.interval", 3).commit();
        deliver(new Intent("com.cosplay.PUSH_ACTION"));
        // No notification is posted while the app was opened this recently.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(Math.abs(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - (now + 3 * 24 * 3600 * 1000L)) < 60000);
        // Moving latest.open four days back makes the next push action post exactly one
        // notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("latest.open", now - 4 * 24 * 3600 * 1000L).commit();
        deliver(new Intent("com.cosplay.PUSH_ACTION"));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Fruit Link misses you", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

        // a connectivity change loads the campaign again
        for (File f : new File(app.getCacheDir(), "ad_images").listFiles()) {
            f.delete();
        }
        assertFalse(ImageLoader.isCached("http://cdn.example/d2/img_garden.png"));
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // waitFor polls until the image is cached, so the check still passes if the load ends
        // after deliver returns.
        TestSupport.waitFor("campaign", () -> ImageLoader.isCached("http://cdn.example/d2/img_garden.png"));
    }
}
