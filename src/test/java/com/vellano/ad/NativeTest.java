/*
 * Places a native ad by size and offset, then by corner coordinates, checking the layout params
 * each time and finding the image again through BannerTest.adImage.
 */
package com.vellano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.TestSupport;

/** B5: a native ad in a given rectangle. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    @Test
    public void nativeAdIsPlacedInTheRectangleAndHidden() {
        Activity activity = TestSupport.startWithAds().get();
        // Arguments are width 300, height 200, left 10 and top 20.
        AdPlugin.inst.showNative(activity, 300, 200, 10, 20);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) BannerTest.adImage(activity).getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);

        // Corners (5, 6) and (105, 56) give width 105 - 5 = 100, height 56 - 6 = 50, and margins 5
        // and 6.
        AdPlugin.inst.showNativeRect(5, 6, 105, 56);
        params = (RelativeLayout.LayoutParams) BannerTest.adImage(activity).getLayoutParams();
        assertEquals(100, params.width);
        assertEquals(50, params.height);
        assertEquals(5, params.leftMargin);
        assertEquals(6, params.topMargin);
        AdPlugin.inst.hideNative();
        assertNull(BannerTest.adImage(activity));
    }
}
