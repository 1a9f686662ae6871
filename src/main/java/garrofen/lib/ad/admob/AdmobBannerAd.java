/*
 * Wraps one reusable AdMob AdView. showBanner or show moves it into a given layout and starts a
 * load sized to the screen's width in dp. The listener only logs, status is set to init and the
 * AdBase methods return false, so callers drive this banner through its own show methods.
 */
package garrofen.lib.ad.admob;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import garrofen.lib.ad.AdBase;
import garrofen.lib.xxInst;
import garrofen.xxHelper;

public class AdmobBannerAd implements AdBase {
    public String id;
    public AdStatus status;
    private AdView adView;

    public AdmobBannerAd(String id) {
        this.id = id;
        status = AdStatus.init;
        xxInst.inst.log("广告admob banner 开始");
        // Built in the constructor from xxInst.inst.mActivity, so that activity must be set before
        // an AdmobBannerAd is created.
        adView = new AdView(xxInst.inst.mActivity);
        adView.setAdUnitId(id);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                xxInst.inst.log("广告admob banner onAdClicked");
            }

            @Override
            public void onAdClosed() {
                xxInst.inst.log("广告admob banner onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                xxInst.inst.log("广告admob banner onAdFailedToLoad " + adError.getMessage());
            }

            @Override
            public void onAdImpression() {
                xxInst.inst.log("广告admob banner onAdImpression");
            }

            @Override
            public void onAdLoaded() {
                xxInst.inst.log("广告admob banner onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                xxInst.inst.log("广告admob banner onAdOpened");
            }
        });
    }

    /**
     * The size is recomputed on each load, so a show after a rotation or resize asks for a banner
     * at the current width.
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // 动态获取banner大小
        AdSize adSize = getAdSize();
        xxInst.inst.log("广告admob banner loadBanner adSize:" + adSize.toString());
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = xxInst.inst.mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp and truncates: a 1080 px wide screen at density 2.75 gives 392.7,
        // so adWidth is 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive banner for the current orientation
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(xxInst.inst.mActivity, adWidth);
    }

    /**
     * Both keys are RelativeLayout rule verbs added to new WRAP_CONTENT params; if either key is
     * -1, nothing changes and the adView keeps its current layout params.
     */
    public void setBannerPos(int key1, int key2) {
        if (key1 != -1 && key2 != -1) {
            RelativeLayout.LayoutParams adBannerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adBannerParam.addRule(key1);
            adBannerParam.addRule(key2);
            adView.setLayoutParams(adBannerParam);
        }
    }

    public void showBanner(RelativeLayout adLayout, int key1, int key2) {
        // Clears everything else from the target layout, so the banner ends up as its only child.
        adLayout.removeAllViews();
        setBannerPos(key1, key2);
        // Takes the reused adView out of a layout that show(FrameLayout) put it in.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        adLayout.addView(adView);
        loadBanner();
    }

    /**
     * Unlike showBanner, this leaves the layout's other children and the adView's layout params as
     * they are.
     */
    public void show(FrameLayout adLayout) {
        xxInst.inst.log("广告admob banner show");
        // The reused adView leaves the layout an earlier show put it in.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adLayout.addView(adView);
        loadBanner();
    }

    /**
     * Always false: the banner never reports ready and is loaded only through showBanner or
     * show(FrameLayout).
     */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean load() {
        return false;
    }

    @Override
    public boolean show(xxHelper.xxEventListener listener) {
        return false;
    }
}
