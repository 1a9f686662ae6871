/*
 * Runs without an activity, so it restores the saved config and campaign first, then peeks at the
 * next own ad without advancing the rotation and posts notification 2, whose tap opens the ad's
 * intent URI.
 */
package com.vellano.ad.c;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vellano.ad.AdManager;
import com.vellano.ad.R;
import com.vellano.ad.json.op.Interstitial;
import com.vellano.ad.util.AdConfig;

/**
 * A notification promoting the next own ad, opening its store page.
 */
public abstract class OpPushHandler {
    public static void handle(Context context) {
        AdConfig.refresh(context);
        Interstitial.Content ad = AdManager.instance.nextAd(false);
        if (ad != null) {
            Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getIntent().uri));
            PushScheduler.notify(context, 2, context.getString(R.string.op_push_title), ad.id, store);
        }
    }
}
