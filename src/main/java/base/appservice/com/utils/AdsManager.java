/*
 * Loads and shows Google Mobile Ads banners, native ads and interstitials for set moments in the
 * app, and keeps loaded ads in static fields that the later show calls read. Each load method
 * first checks that its unit id from Constant.options is non-null, non-empty and not the text
 * "Null" in any case, then returns early for subscribed users; several also require APP_AD_TYPE to
 * be Admob or AADS_IS_ENABLED to be true. Constant.options must be set before any method runs,
 * since each one reads it. The after-connect and after-disconnect loaders run a consent update,
 * MobileAds initialization and an interstitial load in order, and report the result through an
 * AdsInterface callback instead of a field.
 */
package base.appservice.com.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import base.appservice.com.MainActivity;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * All members are static, so ad state is shared process-wide and no instance is needed.
 */
public class AdsManager {
    /**
     * Replaced by a new AdView on each loadHomeBanner call; nothing in this class adds it to a
     * layout.
     */
    public static AdView homeAdBanner;
    public static NativeAd disconnectNativeAd;
    /**
     * Set only when the connected fragment's template was not ready at load time, so the loaded ad
     * is kept rather than dropped.
     */
    public static NativeAd connectedNativeAd;
    /**
     * Filled asynchronously by loadStartupAdFromSplash and null until a load succeeds; both
     * startup show methods call show on it directly.
     */
    public static InterstitialAd startupAppInterstitialAd;
    public static boolean startupAdsShowedInSplash = false;
    /**
     * Holds the last successful before-connect load and is reset to null when a load fails.
     */
    public static InterstitialAd beforeConnectInterstitialAd;
    /**
     * showAfterConnectAds reads this field, while loadAfterConnectAds hands its ad to an
     * AdsInterface and does not store it, so the field holds only what a caller assigns.
     */
    public static InterstitialAd afterConnectInterstitialAd;
    public static InterstitialAd afterDisconnectInterstitialAd;

    /**
     * Copies the AdMob app id from the options into the app's meta-data bundle and the app-open
     * unit id into AppOpenManager.AD_UNIT_ID. Unlike the load methods it rejects only null or
     * empty ids, not the text "Null".
     */
    public static void changeAdmobAppIdDynamically(Activity activity) {
        if (Constant.options.getAd_mob_id() != null && !Constant.options.getAd_mob_id().equals("")) {
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }
            if (Constant.APP_AD_TYPE != Constant.AdEnum.Admob) {
                return;
            }
            // Any exception, such as an unknown package name or a null meta-data bundle, is
            // caught; because AD_UNIT_ID is assigned after putString, a failure there leaves
            // AD_UNIT_ID unchanged.
            try {
                // GET_META_DATA is needed so the returned ApplicationInfo has its metaData bundle
                // filled in instead of null.
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                ai.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", Constant.options.getAd_mob_id());
                AppOpenManager.AD_UNIT_ID = Constant.options.getApp_open();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a standard-size banner AdView and starts its load at once; the result is only kept in
     * homeAdBanner.
     */
    public static void loadHomeBanner(Activity activity) {

        // The case-insensitive "Null" test treats a server value such as "null" or "NULL" as no
        // unit configured, so no AdView is created.
        if (Constant.options.getBanner() != null && !Constant.options.getBanner().equals("") && !Constant.options.getBanner().equalsIgnoreCase("Null")) {
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }
            if (Constant.APP_AD_TYPE == Constant.AdEnum.Admob) {

                homeAdBanner = new AdView(activity);
                homeAdBanner.setAdSize(AdSize.BANNER);
                homeAdBanner.setAdUnitId(Constant.options.getBanner());
                // View.generateViewId returns an id that does not clash with ids from resources,
                // so the banner can be placed and found in a layout.
                homeAdBanner.setId(View.generateViewId());


                AdRequest adRequest = new AdRequest.Builder().build();
                homeAdBanner.loadAd(adRequest);

            }
        }
    }

    /**
     * Takes MainActivity instead of any Activity because the load callback reaches into its
     * connectedFragment, which must exist by the time the ad arrives. Gated by AADS_IS_ENABLED
     * rather than APP_AD_TYPE.
     */
    public static void loadConnectedNativeBanner(MainActivity activity) {
        if (Constant.options.getNative_id() != null && !Constant.options.getNative_id().equals("") && !Constant.options.getNative_id().equalsIgnoreCase("Null")) {
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }


            if (Constant.AADS_IS_ENABLED) {

                AdLoader.Builder builder = new AdLoader.Builder(activity, Constant.options.getNative_id())
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd nativeAd) {


                                // If the fragment's template view exists the ad goes straight into
                                // it; otherwise it is kept in connectedNativeAd, and this class
                                // never moves it into the template later.
                                if (activity.connectedFragment.template != null) {
                                    activity.connectedFragment.template.setNativeAd(nativeAd);
                                } else {
                                    connectedNativeAd = nativeAd;
                                }


                            }
                        });

                // A new AdLoader asks for one ad per call; with no failure listener registered, a
                // failed load leaves connectedNativeAd and the template as they were.
                AdLoader adLoader = builder.build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Like the connected variant but accepts any Activity and always writes the ad to
     * disconnectNativeAd, replacing any earlier one.
     */
    public static void loadDisconnectNativeBanner(Activity activity) {
        if (Constant.options.getNative_id() != null && !Constant.options.getNative_id().equals("") && !Constant.options.getNative_id().equalsIgnoreCase("Null")) {
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }
            if (Constant.AADS_IS_ENABLED) {
                AdLoader.Builder builder = new AdLoader.Builder(activity, Constant.options.getNative_id())
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd nativeAd) {

                                disconnectNativeAd = nativeAd;


                            }
                        });

                AdLoader adLoader = builder.build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Starts an async interstitial load for the splash unit and returns before the ad arrives, so
     * startupAppInterstitialAd is still unset right after the call.
     */
    public static void loadStartupAdFromSplash(Activity activity) {
        if (Constant.options.getFull_splash() != null && !Constant.options.getFull_splash().equals("") && !Constant.options.getFull_splash().equalsIgnoreCase("Null")) {
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }
            if (Constant.APP_AD_TYPE != Constant.AdEnum.Admob) {
                return;
            }
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(activity, Constant.options.getFull_splash(), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The interstitialAd reference will be null until
                        // an ad is loaded.
                        startupAppInterstitialAd = interstitialAd;


                    }

                    // A failed load leaves startupAppInterstitialAd unchanged, which is null if no
                    // earlier load succeeded.
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                    }
                });


            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the preloaded startup interstitial, with more checks than the splash variant: an
     * ads_status of "0" turns ads off, and VpnManager.magicVpnStarted must be true.
     * loadStartupAdFromSplash must have finished successfully first.
     */
    public static void showStartupAd(Activity activity) {
        if (Constant.options.getFull_splash() != null && !Constant.options.getFull_splash().equals("") && !Constant.options.getFull_splash().equalsIgnoreCase("Null")) {
            // The ads_status test runs before the subscription test, and getAds_status() must be
            // non-null because equals is called on it.
            if (Constant.options.getAds_status().equals("0")) {
                return;
            }
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }
            if (Constant.APP_AD_TYPE != Constant.AdEnum.Admob) {
                return;
            }
            if (!VpnManager.magicVpnStarted) {
                return;
            }
            // Shows the same InterstitialAd instance each time; nothing in this method loads a new
            // one afterwards.
            startupAppInterstitialAd.show(activity);


        }
    }

    /**
     * Same as showStartupAd without the ads_status and VPN checks, so it can run on the splash
     * screen before any VPN is started.
     */
    public static void showStartupAdFromSplash(Activity activity) {
        if (Constant.options.getFull_splash() != null && !Constant.options.getFull_splash().equals("") && !Constant.options.getFull_splash().equalsIgnoreCase("Null")) {
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }
            if (Constant.APP_AD_TYPE != Constant.AdEnum.Admob) {
                return;
            }

            startupAppInterstitialAd.show(activity);

        }
    }

    /**
     * Loads the before-connect interstitial into beforeConnectInterstitialAd. No APP_AD_TYPE check
     * is made, so the load runs whichever ad type is configured.
     */
    public static void loadBeforeConnectAd(Activity activity) {
        if (Constant.options.getFull_before_connect() != null && !Constant.options.getFull_before_connect().equals("")) {
            // The "Null" test is its own early return here but rejects the same values as the
            // combined condition in the other loaders.
            if (Constant.options.getFull_before_connect().equalsIgnoreCase("Null")) {
                return;
            }
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(activity, Constant.options.getFull_before_connect(), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The interstitialAd reference will be null until
                    // an ad is loaded.
                    beforeConnectInterstitialAd = interstitialAd;


                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // Clearing the field on failure drops any ad left from an earlier successful
                    // load.
                    beforeConnectInterstitialAd = null;
                }
            });


        }
    }

    /**
     * Needs a completed loadBeforeConnectAd and shows whatever ad beforeConnectInterstitialAd
     * currently holds.
     */
    public static void showBeforeConnectAd(Activity activity) {
        if (Constant.options.getFull_before_connect() != null && !Constant.options.getFull_before_connect().equals("") && !Constant.options.getFull_before_connect().equalsIgnoreCase("Null")) {
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }


            beforeConnectInterstitialAd.show(activity);

        }
    }

    /**
     * Loads the after-connect interstitial and reports through adsInterface. A missing or "Null"
     * unit id calls onAdFailed, but a subscribed user returns with no callback at all, so callers
     * must not wait on one in that case.
     */
    public static void loadAfterConnectAds(Activity activity, AdsInterface adsInterface) {
        if (Constant.options.getFull_after_connect() != null && !Constant.options.getFull_after_connect().equals("") && !Constant.options.getFull_after_connect().equalsIgnoreCase("Null")) {
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }

            // Reset UMP consent to force a fresh consent request for After Connect Ad
            Log.d("AdsManager", "\ud83d\udd04 Step 1: Resetting old UMP consent for After Connect Ad");
            // Each call clears the stored consent state before asking again, so the consent form
            // can come back on every load when consent is required.
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            consentInformation.reset();

            Log.d("AdsManager", "\ud83d\udccb Step 2: Requesting new UMP consent with VPN IP");
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
            // Both outcomes end in a load: the success path goes through the consent form first,
            // while the failure path skips the form and goes straight to MobileAds initialization.
            consentInformation.requestConsentInfoUpdate(
                    activity,
                    params,
                    () -> {
                        // Consent info updated successfully
                        Log.d("AdsManager", "\u2705 Step 3: UMP consent info updated successfully");
                        Log.d("AdsManager", "\ud83d\udcca Consent status: " + consentInformation.getConsentStatus());

                        // Load consent form if required
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                formError -> {
                                    // A form error is only logged; the flow still initializes
                                    // MobileAds and loads the ad.
                                    if (formError != null) {
                                        SentryLogcatAdapter.w("AdsManager", "\u26a0\ufe0f UMP form error (continuing): " + formError.getMessage());
                                    }

                                    // Now initialize AdMob and load ad
                                    Log.d("AdsManager", "\ud83d\ude80 Step 4: Initializing MobileAds");
                                    // The load runs inside the initialization callback, so it
                                    // starts only after MobileAds reports its status.
                                    MobileAds.initialize(activity, initializationStatus -> {
                                        Log.d("AdsManager", "\u2705 MobileAds initialized for After Connect Ad");

                                        // Create fresh AdRequest
                                        AdRequest adRequest = new AdRequest.Builder().build();
                                        Log.d("AdsManager", "\ud83d\udcdd Step 5: Fresh AdRequest created for After Connect Ad");

                                        // Load After Connect Ad
                                        Log.d("AdsManager", "\ud83d\udcfa Step 6: Loading After Connect Ad");
                                        // The unit id is read from Constant.options again here
                                        // rather than at the start of the method, so a change to
                                        // options during the consent steps changes which unit is
                                        // loaded.
                                        InterstitialAd.load(activity, Constant.options.getFull_after_connect(), adRequest, new InterstitialAdLoadCallback() {
                                            @Override
                                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                                // getResponseInfo can be null, and then the logged
                                                // network is "unknown"; otherwise it is the class
                                                // name of the mediation adapter that served the ad.
                                                String adnetwork = interstitialAd.getResponseInfo() != null ?
                                                        interstitialAd.getResponseInfo().getMediationAdapterClassName() : "unknown";
                                                Log.d("AdsManager", "\ud83d\udcfa After Connect Ad loaded from: " + adnetwork);
                                                Log.d("AdsManager", "\ud83d\udcfa Ad Unit ID: " + Constant.options.getFull_after_connect());
                                                // The loaded ad goes only to the caller and is not
                                                // written to afterConnectInterstitialAd.
                                                adsInterface.onAdLoaded(interstitialAd);
                                            }

                                            @Override
                                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                                SentryLogcatAdapter.e("AdsManager", "\u274c After Connect Ad failed to load: " + loadAdError.getMessage());
                                                SentryLogcatAdapter.e("AdsManager", "\u274c Error code: " + loadAdError.getCode());
                                                adsInterface.onAdFailed();
                                            }
                                        });
                                    });
                                });
                    },
                    formError -> {
                        // Consent update failed - try loading ad anyway
                        SentryLogcatAdapter.w("AdsManager", "\u26a0\ufe0f UMP consent update failed: " + formError.getMessage());
                        // This path loads without any consent form and logs the adapter but not
                        // the unit id; its success and failure calls to adsInterface match the
                        // main path.
                        Log.d("AdsManager", "\ud83d\ude80 Proceeding with MobileAds initialization anyway");

                        MobileAds.initialize(activity, initializationStatus -> {
                            Log.d("AdsManager", "\u2705 MobileAds initialized (after consent error)");

                            AdRequest adRequest = new AdRequest.Builder().build();
                            Log.d("AdsManager", "\ud83d\udcdd Fresh AdRequest created (after consent error)");

                            InterstitialAd.load(activity, Constant.options.getFull_after_connect(), adRequest, new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(InterstitialAd interstitialAd) {
                                    String adnetwork = interstitialAd.getResponseInfo() != null ?
                                            interstitialAd.getResponseInfo().getMediationAdapterClassName() : "unknown";
                                    Log.d("AdsManager", "\ud83d\udcfa After Connect Ad loaded from: " + adnetwork);
                                    adsInterface.onAdLoaded(interstitialAd);
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    SentryLogcatAdapter.e("AdsManager", "\u274c After Connect Ad failed to load: " + loadAdError.getMessage());
                                    adsInterface.onAdFailed();
                                }
                            });
                        });
                    }
            );


        } else {
            // A missing or "Null" unit id still reaches the caller as a failure, unlike the
            // subscribed case above.
            adsInterface.onAdFailed();
        }
    }

    /**
     * Needs afterConnectInterstitialAd to hold an ad assigned elsewhere, since loadAfterConnectAds
     * only passes its ad to a callback.
     */
    public static void showAfterConnectAds(Activity activity) {
        if (Constant.options.getFull_after_connect() != null && !Constant.options.getFull_after_connect().equals("") && !Constant.options.getFull_after_connect().equalsIgnoreCase("Null")) {
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }
            afterConnectInterstitialAd.show(activity);

        }
    }

    /**
     * Mirrors loadAfterConnectAds for the after-disconnect unit with the same consent,
     * initialization and callback order, including the silent return for subscribed users. It
     * takes MainActivity but uses it only as an Activity and Context.
     */
    public static void loadAfterDisconnectAd(MainActivity activity, AdsInterface adsInterface) {
        if (Constant.options.getFull_after_disconnect() != null && !Constant.options.getFull_after_disconnect().equals("") && !Constant.options.getFull_after_disconnect().equalsIgnoreCase("Null")) {
            if (Constant.USER_IS_SUBSCRIBE) {
                return;
            }

            // Reset UMP consent to force a fresh consent request for After Disconnect Ad
            Log.d("AdsManager", "\ud83d\udd04 Step 1: Resetting UMP consent for After Disconnect Ad");
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            // As in the after-connect flow, stored consent is reset on every call.
            consentInformation.reset();

            Log.d("AdsManager", "\ud83d\udccb Step 2: Requesting UMP consent for After Disconnect Ad");
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
            consentInformation.requestConsentInfoUpdate(
                    activity,
                    params,
                    () -> {
                        // Consent info updated successfully
                        Log.d("AdsManager", "\u2705 Step 3: UMP consent info updated for After Disconnect Ad");
                        Log.d("AdsManager", "\ud83d\udcca Consent status: " + consentInformation.getConsentStatus());

                        // Load consent form if required
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                formError -> {
                                    if (formError != null) {
                                        SentryLogcatAdapter.w("AdsManager", "\u26a0\ufe0f UMP form error (continuing): " + formError.getMessage());
                                    }

                                    // Now initialize AdMob and load ad
                                    Log.d("AdsManager", "\ud83d\ude80 Step 4: Initializing MobileAds for After Disconnect Ad");
                                    MobileAds.initialize(activity, initializationStatus -> {
                                        Log.d("AdsManager", "\u2705 MobileAds initialized for After Disconnect Ad");

                                        // Create fresh AdRequest
                                        AdRequest adRequest = new AdRequest.Builder().build();
                                        Log.d("AdsManager", "\ud83d\udcdd Step 5: Fresh AdRequest created for After Disconnect Ad");

                                        // Load After Disconnect Ad
                                        Log.d("AdsManager", "\ud83d\udcfa Step 6: Loading After Disconnect Ad");

                                        // The unit id is read at load time, as in the
                                        // after-connect flow.
                                        InterstitialAd.load(activity, Constant.options.getFull_after_disconnect(), adRequest, new InterstitialAdLoadCallback() {
                                            @Override
                                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                                String adnetwork = interstitialAd.getResponseInfo() != null ?
                                                        interstitialAd.getResponseInfo().getMediationAdapterClassName() : "unknown";
                                                Log.d("AdsManager", "\ud83d\udcfa After Disconnect Ad loaded from: " + adnetwork);
                                                Log.d("AdsManager", "\ud83d\udcfa Ad Unit ID: " + Constant.options.getFull_after_disconnect());
                                                // The ad goes to the callback;
                                                // afterDisconnectInterstitialAd is not written here.
                                                adsInterface.onAdLoaded(interstitialAd);
                                            }

                                            @Override
                                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                                SentryLogcatAdapter.e("AdsManager", "\u274c After Disconnect Ad failed to load: " + loadAdError.getMessage());
                                                SentryLogcatAdapter.e("AdsManager", "\u274c Error code: " + loadAdError.getCode());
                                                adsInterface.onAdFailed();
                                            }
                                        });
                                    });
                                });
                    },
                    formError -> {
                        // Consent update failed - try loading ad anyway
                        SentryLogcatAdapter.w("AdsManager", "\u26a0\ufe0f UMP consent update failed: " + formError.getMessage());
                        Log.d("AdsManager", "\ud83d\ude80 Proceeding with MobileAds initialization anyway");

                        // Consent-failure path: no form is shown, and initialization and load
                        // follow directly.
                        MobileAds.initialize(activity, initializationStatus -> {
                            Log.d("AdsManager", "\u2705 MobileAds initialized (after consent error)");

                            AdRequest adRequest = new AdRequest.Builder().build();
                            Log.d("AdsManager", "\ud83d\udcdd Fresh AdRequest created (after consent error)");

                            InterstitialAd.load(activity, Constant.options.getFull_after_disconnect(), adRequest, new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(InterstitialAd interstitialAd) {
                                    String adnetwork = interstitialAd.getResponseInfo() != null ?
                                            interstitialAd.getResponseInfo().getMediationAdapterClassName() : "unknown";
                                    Log.d("AdsManager", "\ud83d\udcfa After Disconnect Ad loaded from: " + adnetwork);
                                    adsInterface.onAdLoaded(interstitialAd);
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    SentryLogcatAdapter.e("AdsManager", "\u274c After Disconnect Ad failed to load: " + loadAdError.getMessage());
                                    adsInterface.onAdFailed();
                                }
                            });
                        });
                    }
            );

        } else {
            // A missing or "Null" unit id reports onAdFailed so the caller gets an outcome.
            adsInterface.onAdFailed();
        }
    }
}
