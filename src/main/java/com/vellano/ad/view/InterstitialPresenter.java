/*
 * Builds the own interstitial's view in code. A RelativeLayout with a dark translucent background
 * holds a full-size image of the creative for the current orientation and a close button in the
 * top right corner. The caller adds getView to its window and attaches the click listener to the
 * image, so a tap on the close button is never counted as an ad click.
 */
package com.vellano.ad.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellano.ad.R;
import com.vellano.ad.json.op.Interstitial;
import com.vellano.ad.util.ImageLoader;

/**
 * The own interstitial's view: the creative for the current orientation and a close button.
 */
public class InterstitialPresenter {
    /** Something shown over the ad that onResume closes; none is shown yet. */
    public DialogInterface dismisser;
    private final RelativeLayout root;
    private final ImageView image;

    public InterstitialPresenter(final PluginActivity activity, Interstitial.Content content, int style) {
        root = new RelativeLayout(activity);
        // An alpha of 0xE0 over black leaves what lies behind faintly visible.
        root.setBackgroundColor(0xE0000000);
        image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The creative is fixed by the orientation at construction time, and setImage can replace
        // it later.
        setImage(ImageLoader.load(ClickListener.creativeFor(activity, content)));
        root.addView(image, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setText(R.string.ad_close);
        // Closing only finishes the activity and records no click.
        close.setOnClickListener(v -> activity.finish());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both rules pin the button to the top right corner. It is added after the image, so it
        // draws above it.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(close, params);
    }

    public View getView() {
        return root;
    }

    public void setClickListener(ClickListener listener) {
        image.setOnClickListener(listener);
    }

    public void setImage(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }
}
