/*
 * Wraps one AdMob rewarded ad unit: it loads the ad, shows it and reports every load and show
 * outcome to the game as JSON through GameJavaHelper.callGame. The status field drives a cycle of
 * init, loading, loaded, playing and back to init, and load only starts from init once the
 * cooldown has passed. Each load failure, show failure or dismissal resets to init and schedules a
 * reload ten seconds later through delayLoad. The show callback gets 0 when nothing can be shown
 * or the show fails, 1 when the reward was earned before closing, and 2 when the ad was closed
 * without a reward.
 */
package garrofen.lib.ad.admob;

import androidx.annotation.NonNull;

import com.GameJavaHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Timer;
import java.util.TimerTask;

import garrofen.lib.ad.AdBase;
import garrofen.lib.xxInst;
import garrofen.xxHelper;

public class AdmobVedioAd implements AdBase {
    private AdStatus status;
    private String id;
    private RewardedAd rewardedAd = null;
    /**
     * Minimum gap between load starts, in milliseconds; with 5000, a load at t=0 makes a second
     * call at t=3000 return false.
     */
    private int _loadCoolingTime = 1000 * 5;
    /**
     * Starts at 0, so the first load always passes the cooldown check.
     */
    private long _loadTimestamp = 0;
    /**
     * Set by the reward listener during a show and read when the ad is dismissed.
     */
    private boolean isClaimReward = false;
    /**
     * Cleared after its first event so each show reports to its caller only once.
     */
    private xxHelper.xxEventListener mAdShowListener;

    public AdmobVedioAd (String id) {
        this.id = id;
        status = AdStatus.init;
    }

    /**
     * Besides answering, it posts a first load to the UI thread while still in init; it does not
     * wait, so the first call returns false.
     */
    @Override
    public boolean isReady() {
        if (status == AdStatus.init) {
            // 准备初始化预加载
            xxHelper.inst.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    load();

                }
            });
        }

        return status == AdStatus.loaded && rewardedAd != null;
    }

    /**
     * The Timer task runs off the UI thread, so load is posted back to the activity's UI thread.
     */
    private void delayLoad(long time) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                xxHelper.inst.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                });
            }
        }, time);

    }

    @Override
    public boolean load() {
        xxInst.inst.log("请求加载admob vedio ad load");
        // Rejects calls while loading, loaded or playing, so repeated isReady calls cannot start
        // duplicate requests.
        if (status != AdStatus.init) return false;
        long now = System.currentTimeMillis();
        if (now - _loadTimestamp < _loadCoolingTime) {
            xxHelper.inst.log("admob inter ad load 冷却时间不到不加载");
            return false;
        }

        _loadTimestamp = now;
        // Set before the asynchronous request so calls made while it is in flight are rejected.
        status = AdStatus.loading;
        xxInst.inst.log("开始加载 admob vedio ad load");
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(xxInst.inst.mActivity,id, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                xxInst.inst.log("加载失败 admob vedio ad " + loadAdError.getMessage());
                // Returning to init lets the delayed reload pass the status check, and its 10 s
                // delay exceeds the 5 s cooldown.
                status = AdStatus.init;
                rewardedAd = null;
                GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_load_fail\",\"ad_type\":\"video\",\"msg\":\"" + loadAdError.getMessage() + "\"}");
                // 加载失败 延时10s 重新请求加载
                delayLoad(1000 * 10);
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                status = AdStatus.loaded;
                rewardedAd = ad;
                xxInst.inst.log("加载成功 admob vedio ad");
                GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_load_success\",\"ad_type\":\"video\"}");
            }
        });

        // True only means a request was issued; the outcome arrives through the callbacks.
        return true;
    }

    @Override
    public boolean show(xxHelper.xxEventListener callback) {
        if (!isReady()) {
            // 没有准备好
            if (callback != null) {
                // Reported right away, before any ad callback could fire.
                callback.onEvent(0, null);
            }

            xxHelper.inst.log("展示失败，没有广告 admob vedio ad");
            return false;
        }

        // Playing keeps isReady false and blocks loads while the ad is on screen.
        status = AdStatus.playing;
        isClaimReward = false;
        mAdShowListener = callback;
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                xxInst.inst.log("展示开始 admob vedio ad");
                GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_show_start\",\"ad_type\":\"video\"}");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                xxInst.inst.log("展示失败 admob vedio ad " + adError.getMessage());
                // Dropping the ad and resetting to init lets the delayed reload run.
                rewardedAd = null;
                status = AdStatus.init;
                if (mAdShowListener != null) {
                    mAdShowListener.onEvent(0, null);
                    mAdShowListener = null;
                }
                GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_show_fail\",\"ad_type\":\"video\",\"msg\":\"" + adError.getMessage() + "\"}");
                // 展示失败 延时10s 重新请求加载
                delayLoad(1000 * 10);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                xxInst.inst.log("正常关闭，再次预加载 admob vedio ad ");
                rewardedAd = null;
                status = AdStatus.init;
                if (mAdShowListener != null) {
                    // A show where onUserEarnedReward fired reports 1; closing early reports 2.
                    mAdShowListener.onEvent(isClaimReward ? 1 : 2, null);
                    mAdShowListener = null;
                }
                if (isClaimReward) {
                    GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_show_success\",\"ad_type\":\"video\"}");
                } else {
                    // 中途关闭被取消
                    GameJavaHelper.callGame("OnAdEvent", "{\"event\":\"ad_show_fail\",\"ad_type\":\"video\",\"msg\":\"not finish\"}");
                }
                isClaimReward = false;

                // 关闭后 延时10s 重新请求加载
                delayLoad(1000 * 10);

            }
        });
        // The reward listener only sets the flag; the result is delivered at dismissal.
        rewardedAd.show(xxInst.inst.mActivity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                xxInst.inst.log("展示成功，onUserEarnedReward 再次预加载广告 admob vedio ad ");
                isClaimReward = true;
            }
        });
        return true;
    }
}
