/*
 * Drives PluginActivity directly through intents built by show, which sets content.id,
 * view.duration, view.back.key and adtype 2, after TestSupport.startWithAds. The test checks the
 * timed close and a consumed back key; that a click stores its data in interstitial_clik, opens
 * the store and tracks a click event; and the codes passed to OpAdapterHolder.showListener: 1
 * after pausing a shown screen and 2 for a screen that can't be set up.
 */
package com.vellano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import analytics.TestSupport;
import com.vellano.ad.adapter.op.OpAdapterHolder;
import com.vellano.ad.view.PluginActivity;

/** B9: the own interstitial screen. */
@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {

    /**
     * setup runs the activity through create, start and resume, so the screen is laid out and
     * visible when this returns.
     */
    static ActivityController<PluginActivity> show(String id, int duration, int backKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PluginActivity.class)
                .putExtra("content.id", id).putExtra("view.duration", duration)
                .putExtra("view.back.key", backKey).putExtra("adtype", 2);
        return Robolectric.buildActivity(PluginActivity.class, intent).setup();
    }

    @Test
    public void screenShowsClosesAndRecordsClicks() throws Exception {
        TestSupport.startWithAds();
        List<Integer> heard = new ArrayList<>();
        // Collects every code the screen reports, in order.
        OpAdapterHolder.showListener = heard::add;

        // closes by itself after its duration; back is consumed with view.back.key 0
        PluginActivity timed = show("com.vellano.puzzle", 2, 0).get();
        // The screen's root layout holds the creative image first and the Close button second.
        RelativeLayout view = (RelativeLayout) ((android.view.ViewGroup) timed.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((ImageView) view.getChildAt(0)).getDrawable());
        assertEquals("Close", ((Button) view.getChildAt(1)).getText().toString());
        // onKeyDown returns true, so back is consumed and the screen stays open.
        assertTrue(timed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Main-looper time is advanced by hand: after 1 s of a 2 s duration the screen is still
        // open, and after 3 s in total it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(timed.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(timed.isFinishing());

        // a click stores what the receiver reads, tracks it and opens the store
        ActivityController<PluginActivity> clicked = show("com.vellano.garden", 0, 1);
        RelativeLayout root = (RelativeLayout) ((android.view.ViewGroup) clicked.get().findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        SharedPreferences clicks = clicked.get().getSharedPreferences("interstitial_clik", 0);
        // The click time is stored under the package name, and the ad type and picture URL under
        // the name with _adtype and _adpic appended.
        assertTrue(Math.abs(System.currentTimeMillis() - clicks.getLong("com.vellano.garden", 0)) < 5000);
        assertEquals(2, clicks.getInt("com.vellano.garden_adtype", 0));
        assertEquals("http://cdn.example/d2/img_garden.png", clicks.getString("com.vellano.garden_adpic", null));
        assertEquals("market://details?id=com.vellano.garden",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals("com.vellano.garden", TestSupport.record("__event_name", "click").getJSONObject("props").getString("pkg"));
        // Pausing the clicked screen makes 1 the latest reported code.
        clicked.pause();
        assertEquals(1, (int) heard.get(heard.size() - 1));

        // a screen that can't be set up ends at once with 2
        heard.clear();
        // Only view.back.key is set, with no content.id, so the screen has nothing to show.
        Intent broken = new Intent(RuntimeEnvironment.getApplication(), PluginActivity.class).putExtra("view.back.key", 1);
        assertTrue(Robolectric.buildActivity(PluginActivity.class, broken).create().get().isFinishing());
        // The first code heard after clearing the list is 2.
        assertEquals(List.of(2), heard.subList(0, 1));
    }
}
