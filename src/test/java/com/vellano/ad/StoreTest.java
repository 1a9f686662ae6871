package com.vellano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import analytics.TestSupport;

/** B6: store pages, share, rate, web and more apps. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void storeShareAndWebOpenTheirPages() {
        TestSupport.startWithAds();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // Each getNextStartedActivity call takes the next intent from the queue, so every
        // assertion must follow its own call.
        AdPlugin.inst.viewAppInMarket("com.example.chess");
        assertEquals("market://details?id=com.example.chess", app.getNextStartedActivity().getDataString());
        AdPlugin.inst.share("beat my score");
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // share starts a chooser, so the text is read from the intent nested in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("beat my score", send.getStringExtra(Intent.EXTRA_TEXT));
        AdPlugin.inst.rate();
        // rate opens the store page of com.vellano.fruitlink, the package of AppActivity.
        assertEquals("market://details?id=com.vellano.fruitlink", app.getNextStartedActivity().getDataString());
        // toWeb returns true and starts an intent whose data is the given URL unchanged.
        assertTrue(AdPlugin.inst.toWeb("https://www.example.com/help"));
        assertEquals("https://www.example.com/help", app.getNextStartedActivity().getDataString());
        AdPlugin.inst.showMoreApps();
        // Only the com.vellano. prefix is asserted, not which package is chosen.
        assertTrue(app.getNextStartedActivity().getDataString().startsWith("market://details?id=com.vellano."));

        // The activity already held in mActivity is passed back, so only the market and back_key
        // settings change.
        AdPlugin.inst.setDefaultConfig(AdPlugin.inst.mActivity, "amazon", "{\"back_key\":1}", null, "portrait");
        AdPlugin.inst.viewAppInMarket("com.example.chess");
        assertEquals("amzn://apps/android?p=com.example.chess", app.getNextStartedActivity().getDataString());
    }
}
