/*
 * Holds three ad unit ids; init stores the activity, sets AppLovin user consent to true, then
 * builds one banner, one interstitial and one video ad from those ids.
 */
package garrofen.lib.ad.admob;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;

public class Admob {
    public String interId = "ca-app-pub-0000000000000000/0000000000";
    public String vedioId = "ca-app-pub-0000000000000000/0000000001";
    public String bannerId = "ca-app-pub-0000000000000000/0000000002";


    public Activity activity;
    public AdmobBannerAd bannerAd;
    public AdmobInterAd interAd;
    public AdmobVedioAd vedioAd;

    public boolean init(Activity at) {
        activity = at;
        AppLovinPrivacySettings.setHasUserConsent(true, at.getApplicationContext());

        // Change the ids before init, because each ad receives the field's current value here.
        bannerAd = new AdmobBannerAd(bannerId);
        interAd = new AdmobInterAd(interId);
        vedioAd = new AdmobVedioAd(vedioId);



        return true;

    }
}
