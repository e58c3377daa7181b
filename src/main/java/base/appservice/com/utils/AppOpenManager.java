/*
 * The activity callbacks keep track of the activity the user last saw. onStart shows an ad that is
 * already loaded over that activity, or starts loading one when it can't show. Dismissing an ad
 * drops it and loads the next, so the next foreground start has an ad ready. Subscribers get
 * nothing: onStart never shows and fetchAd returns at once.
 */
package base.appservice.com.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an app-open ad each time the app comes to the foreground. The process lifecycle reaches
 * onStart and onAppBackgrounded through AppOpenManager_LifecycleAdapter.
 */
public class AppOpenManager implements LifecycleObserver {
    private static final String TAG = "AppOpenManager";
    public static String AD_UNIT_ID;

    private final Application application;
    /**
     * Set on each start and resume, and cleared only when that same activity is destroyed, so a
     * later activity's destruction doesn't clear it.
     */
    private Activity currentActivity;
    private AppOpenAd appOpenAd;
    /**
     * True from when the ad appears until it is dismissed, so onStart can't show the same ad a
     * second time while it is on screen.
     */
    private boolean isShowingAd = false;
    private boolean isInBackground = false;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void onStart() {
        isInBackground = false;
        // All four conditions must hold to show. Otherwise the else branch tries to load, for
        // example when an ad was not loaded yet or no activity is known.
        if (!Constant.USER_IS_SUBSCRIBE && appOpenAd != null && currentActivity != null && !isShowingAd) {
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    isShowingAd = true;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // A shown ad is not kept; clearing it is needed because fetchAd returns while
                    // an ad is held.
                    appOpenAd = null;
                    isShowingAd = false;
                    fetchAd();
                }
            });
            appOpenAd.show(currentActivity);
        } else {
            fetchAd();
        }
    }

    public void onAppBackgrounded() {
        isInBackground = true;
        Log.d(TAG, "App went to the background");
    }

    private void fetchAd() {
        // Nothing loads until the static AD_UNIT_ID is set, and nothing loads while an ad is
        // already held.
        if (AD_UNIT_ID == null || Constant.USER_IS_SUBSCRIBE || appOpenAd != null) {
            return;
        }
        AppOpenAd.load(application, AD_UNIT_ID, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                // The loaded ad is only stored; it is shown at the next onStart.
                appOpenAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // appOpenAd stays null, so the next onStart tries to load again.
                Log.w(TAG, "App open ad failed to load: " + loadAdError.getMessage());
            }
        });
    }
}
