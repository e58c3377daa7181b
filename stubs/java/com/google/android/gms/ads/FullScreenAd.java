// Part of the stand-in for the Google Mobile Ads SDK (not in the real SDK): what InterstitialAd and
// AppOpenAd share. A load delivers an ad for a unit id of AdMob's form (ca-app-pub-<digits>/<digits>)
// and fails for any other; show() covers the activity's content with a plain view naming the unit
// and a "Close" button (id android.R.id.closeButton).
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class FullScreenAd {
    private final String unitId;
    private FullScreenContentCallback callback = new FullScreenContentCallback();

    protected FullScreenAd(String unitId) {
        this.unitId = unitId;
    }

    static boolean isAdMobUnit(String unitId) {
        return unitId != null && unitId.matches("ca-app-pub-\\d+/\\d+");
    }

    /** Reports the ad or a load error on the main looper, as the real loads do. */
    protected static <T> void deliver(String unitId, T ad, AdLoadCallback<T> callback) {
        boolean served = isAdMobUnit(unitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (served) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit ID: " + unitId));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo(getClass().getName());
    }

    public void show(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || activity.isFinishing()) {
            callback.onAdFailedToShowFullScreenContent(new AdError(0, "The activity cannot show an ad"));
            return;
        }
        LinearLayout adView = new LinearLayout(activity);
        adView.setOrientation(LinearLayout.VERTICAL);
        adView.setGravity(Gravity.CENTER);
        adView.setBackgroundColor(Color.WHITE);
        // Clickable so that taps do not reach the screen underneath.
        adView.setClickable(true);
        TextView label = new TextView(activity);
        label.setText("Ad: " + unitId);
        label.setTextColor(Color.BLACK);
        adView.addView(label);
        Button close = new Button(activity);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(v -> {
            content.removeView(adView);
            callback.onAdDismissedFullScreenContent();
        });
        adView.addView(close);
        content.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
    }
}
