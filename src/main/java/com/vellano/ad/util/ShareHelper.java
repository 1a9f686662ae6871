/*
 * Builds and starts ACTION_VIEW and ACTION_SEND intents from an activity. viewInMarket fills a
 * BaseAds with the package and a market flag and lets it produce the store URI. share offers plain
 * text through the system chooser.
 */
package com.vellano.ad.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.vellano.ad.json.BaseAds;

public abstract class ShareHelper {
    /**
     * Opens the store page of pkg: Amazon's for an Amazon channel, else the market's.
     */
    public static void viewInMarket(Activity activity, String pkg, String channel) {
        BaseAds ad = new BaseAds();
        ad.id = pkg;
        // The match ignores case and works by substring, so a channel such as "AmazonStore" gives
        // 1, and a null channel gives 0.
        ad.market = channel != null && channel.toLowerCase().contains("amazon") ? 1 : 0;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getIntent().uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void share(Activity activity, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
