/*
 * Callbacks reporting whether an after-connect or after-disconnect interstitial loaded.
 */
package base.appservice.com.utils;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public interface AdsInterface {
    void onAdLoaded(InterstitialAd interstitialAd);
    void onAdFailed();
    void swipeAds();
}
