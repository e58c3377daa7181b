// Stand-in for the Google Mobile Ads SDK's banner AdView: shows a plain "Ad: <unit>" text for a
// unit id of AdMob's form and stays empty for any other.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        removeAllViews();
        if (!FullScreenAd.isAdMobUnit(adUnitId)) {
            return;
        }
        TextView banner = new TextView(getContext());
        banner.setText("Ad: " + adUnitId);
        banner.setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        addView(banner, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density), Gravity.CENTER));
    }
}
