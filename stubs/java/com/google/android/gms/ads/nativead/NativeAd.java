// Stand-in for the Google Mobile Ads SDK's NativeAd: its headline names the ad unit.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    private final String unitId;

    public NativeAd(String unitId) {
        this.unitId = unitId;
    }

    public String getHeadline() {
        return "Ad: " + unitId;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
