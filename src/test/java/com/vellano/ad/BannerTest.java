/*
 * Shows, moves, clicks and hides the banner on the game activity. adImage finds an ad by walking
 * the children of the content view for a RelativeLayout whose first child is an ImageView;
 * NativeTest and FacadeTest reuse it to find an ad or show that none is on screen.
 */
package com.vellano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.TestSupport;

/** B4: a banner over the game, placed by two RelativeLayout rules; a click goes to the store. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /**
     * Returns the first matching layer's image or null, so null means no ad layer is attached.
     */
    static ImageView adImage(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View layer = content.getChildAt(i);
            if (layer instanceof RelativeLayout && ((RelativeLayout) layer).getChildAt(0) instanceof ImageView) {
                return (ImageView) ((RelativeLayout) layer).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void bannerShowsMovesClicksAndHides() {
        Activity activity = TestSupport.startWithAds().get();
        AdPlugin.inst.showBanner();
        ImageView banner = adImage(activity);
        assertNotNull(banner.getDrawable());
        // getRules holds RelativeLayout.TRUE for each rule that is set and 0 otherwise; the
        // default placement is bottom and horizontally centred.
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);

        // Moving to top-left must clear the old bottom rule as well as set the new one.
        AdPlugin.inst.setBannerPos(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT);
        rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        banner.performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(store.getDataString().startsWith("market://details?id=com.vellano."));
        String pkg = store.getData().getQueryParameter("id");
        assertTrue(activity.getSharedPreferences("interstitial_clik", 0).contains(pkg));

        // Hiding removes the whole layer, so adImage finds nothing.
        AdPlugin.inst.hideBanner();
        assertNull(adImage(activity));
    }
}
