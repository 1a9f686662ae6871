/*
 * Loads and shows one AdMob interstitial at a time and tracks it with AdStatus. In init a load may
 * start, loading and loaded block new loads, and playing lasts from show until the ad is dismissed
 * or fails. Loads are throttled by a cooldown and retried ten seconds after a load failure, a
 * dismissal or a show failure. Results go to the game as OnAdEvent JSON and to the show listener
 * as codes 0, 1 or 2.
 */
package garrofen.lib.ad.admob;

import androidx.annotation.NonNull;

import com.GameJavaHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Timer;
import java.util.TimerTask;

import garrofen.lib.ad.AdBase;
import garrofen.lib.xxInst;
import garrofen.xxHelper;

public class AdmobInterAd implements AdBase {
  public String id;
  private InterstitialAd interstitialAd = null;
  private AdStatus status = AdStatus.init;
  private xxHelper.xxEventListener mAdShowListener;

  /**
   * Minimum gap in ms between load starts; _loadTimestamp starts at 0, so the first load is never
   * throttled.
   */
  private int _loadCoolingTime = 5000;
  private long _loadTimestamp = 0;

  public AdmobInterAd(String theId) {
    this.id = theId;
    status = AdStatus.init;
  }

  @Override
  public boolean isReady() {
    // Only an idle ad triggers a load, posted to the UI thread, so this call still returns false
    // and a later call sees the result.
    if (status == AdStatus.init) {
      // load ad
      xxHelper.inst.mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          load();
        }
      });
    }
    return status == AdStatus.loaded && interstitialAd != null;
  }

  @Override
  public boolean load() {
    // 已经准备好的广告不需要load
    if (status != AdStatus.init) {
      xxHelper.inst.log("admob inter ad load " + "已经有广告不加载");
      return false;
    }
    long nowtime = System.currentTimeMillis();
    // 距离上次加载的时间，未超过冷却时间不加载
    if (nowtime - _loadTimestamp < _loadCoolingTime) {
      xxHelper.inst.log("admob inter ad load " + "冷却时间不到不加载");
      return false;
    }
    _loadTimestamp = nowtime;

    xxHelper.inst.log("admob inter ad load " + "开始加载广告");
    // Set before the async request, so repeat calls stop at the status check until a callback
    // resets it.
    status = AdStatus.loading;
    AdRequest adRequest = new AdRequest.Builder().build();
    InterstitialAd.load(xxInst.inst.mActivity, id, adRequest, new InterstitialAdLoadCallback() {
      @Override
      public void onAdLoaded(@NonNull InterstitialAd theInterstitialAd) {
        interstitialAd = theInterstitialAd;
        status = AdStatus.loaded;
        xxInst.inst.log("admob inter ad 加载成功 onAdLoaded");
        GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_load_success\",\"ad_type\":\"inter\"}");
      }

      @Override
      public void onAdFailedToLoad(@NonNull LoadAdError adError) {
        status = AdStatus.init;
        interstitialAd = null;
        xxHelper.inst.log("admob inter ad 加载失败 " + adError.getMessage());
        GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_load_fail\",\"ad_type\":\"inter\",\"msg\":\"" + adError.getMessage() + "\"}");
        // The 10000 ms retry is later than the 5000 ms cooldown counted from this load's start, so
        // the cooldown does not refuse the retry.
        delayLoad(10000);
      }
    });
    return true;
  }

  private void delayLoad(long delay) {
    // Each call makes its own Timer; the task runs on the timer's thread and hands load() back to
    // the UI thread.
    Timer timer = new Timer();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        // One run each: cancelling ends this timer's thread.
        timer.cancel();
        xxHelper.inst.mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            load();
          }
        });
      }
    };
    timer.schedule(timerTask, delay);
  }

  @Override
  public boolean show(xxHelper.xxEventListener listener) {
    xxInst.inst.log("请求展示广告 AdmobInterAd show");
    // isReady may start a load as a side effect; an ad that is not ready reports code 0 at once.
    if (!isReady()) {
      if (listener != null) listener.onEvent(0, null);
      xxHelper.inst.log("请求展示广告失败 没有广告 AdmobInterAd show");
      return false;
    }
    mAdShowListener = listener;
    // Playing blocks load() until the dismissal or show-failure callback sets init again.
    status = AdStatus.playing;
    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        xxInst.inst.log("展示广告成功正常关闭 AdmobInterAd show");
        interstitialAd = null;
        status = AdStatus.init;
        // Each listener gets at most one code: the first callback to fire passes it and clears the
        // field, so after start code 1 a later dismissal sends no 2.
        if (mAdShowListener != null) {
          mAdShowListener.onEvent(2, null);
          mAdShowListener = null;
        }
        GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_show_success\",\"ad_type\":\"inter\"}");
        delayLoad(10000);
      }

      @Override
      public void onAdFailedToShowFullScreenContent(AdError adError) {
        xxInst.inst.log("展示广告失败 AdmobInterAd show");
        interstitialAd = null;
        status = AdStatus.init;
        if (mAdShowListener != null) {
          mAdShowListener.onEvent(0, null);
          mAdShowListener = null;
        }
        GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_show_fail\",\"ad_type\":\"inter\",\"msg\":\"" + adError.getMessage() + "\"}");
        delayLoad(10000);
      }

      @Override
      public void onAdShowedFullScreenContent() {
        xxInst.inst.log("开始展示广告 AdmobInterAd show");
        // Status stays playing here; only dismissal or show failure returns it to init.
        interstitialAd = null;
        if (mAdShowListener != null) {
          mAdShowListener.onEvent(1, null);
          mAdShowListener = null;
        }
        GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_show_start\",\"ad_type\":\"inter\"}");
      }
    });
    interstitialAd.show(xxInst.inst.mActivity);
    return true;
  }
}
