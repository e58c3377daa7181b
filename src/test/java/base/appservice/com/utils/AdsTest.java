/*
 * Drives the app's ad code under Robolectric and checks it from the outside. Each test builds an
 * activity and calls AdsManager or AppOpenManager, either directly or through taps and lifecycle
 * steps. It then reads the static ad fields, the callback record or the view tree. setUp rewrites
 * options.json so that full_after_connect is empty and full_after_disconnect names an unknown
 * unit, and only then loads the data, so every test sees those two units. A shown ad is recognised
 * by a visible TextView whose text starts with "Ad: " followed by the unit id.
 */
package base.appservice.com.utils;

import static base.appservice.com.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import base.appservice.com.MainActivity;
import base.appservice.com.R;
import base.appservice.com.TestSupport;
import base.appservice.com.activities.ProfileActivity;
import base.appservice.com.fragments.ConnectingFragment;
import base.appservice.com.fragments.HomeFragment;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Each callback appends one token, so the string shows both order and count, e.g.
     * "failed;failed;" after two failures. JUnit builds a new instance for each test, so every
     * test starts with an empty record.
     */
    private final StringBuilder results = new StringBuilder();
    /**
     * swipeAds records nothing, so these tests cannot observe it.
     */
    private final AdsInterface recorder = new AdsInterface() {
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            results.append("loaded;");
        }

        @Override
        public void onAdFailed() {
            results.append("failed;");
        }

        @Override
        public void swipeAds() {
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Path data = TestSupport.apiData();
        Path options = data.resolve("options.json");
        // Each pattern matches the key, any spaces around the colon and a quoted value without
        // inner quotes. The first value becomes empty and the second becomes an id no ad source
        // knows. This must happen before loadData, or the loaded options would keep the old units.
        Files.writeString(options, Files.readString(options)
                .replaceAll("\"full_after_connect\"\\s*:\\s*\"[^\"]*\"", "\"full_after_connect\": \"\"")
                .replaceAll("\"full_after_disconnect\"\\s*:\\s*\"[^\"]*\"", "\"full_after_disconnect\": \"not-an-ad-unit\""));
        TestSupport.loadData(data);
    }

    /**
     * Depth-first search that stops at the first match. isShown is false when any ancestor is
     * hidden, so text inside a hidden group never counts even though its children are still
     * walked.
     */
    private static boolean showsText(View view, String prefix) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(prefix)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), prefix)) return true;
            }
        }
        return false;
    }

    @Test
    public void subscribedUserLoadsNoAd() {
        // Set before the activity is built, so both its setup and the explicit load below run for
        // a subscriber.
        Constant.USER_IS_SUBSCRIBE = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdsManager.loadAfterDisconnectAd(activity, recorder);
        // Gives queued work time to run, so a late callback or load would still show up in the
        // assertions that follow.
        TestSupport.idleFor(100);
        assertNull(AdsManager.homeAdBanner);
        assertNull(AdsManager.beforeConnectInterstitialAd);
        assertEquals("", results.toString());
    }

    @Test
    public void missingOrRefusedUnitReportsFailure() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The empty after-connect unit must fail at once: the assertion right after this call runs
        // without any idling.
        AdsManager.loadAfterConnectAds(activity, recorder);
        assertEquals("failed;", results.toString());
        AdsManager.loadAfterDisconnectAd((MainActivity) activity, recorder);
        // The refused unit fails only once the looper runs, so the test waits up to 2000 ms for
        // the second token.
        idleUntil(() -> results.toString().equals("failed;failed;"), 2000);
    }

    @Test
    public void bannerIsPlacedAndTheFirstConnectTapShowsTheBeforeConnectAd() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner must be in place as soon as setup returns, before any idling.
        assertTrue(showsText(activity.findViewById(R.id.mainConstraint), "Ad: " + Constant.options.getBanner()));
        // The first connect tap can show the before-connect ad only once it has loaded, so the
        // test waits for the field to be filled.
        idleUntil(() -> AdsManager.beforeConnectInterstitialAd != null, 2000);

        // The first tap is taken by the ad: the flag is set, the ad is on screen and the fragment
        // is still HomeFragment, so no connection has started yet.
        activity.findViewById(R.id.btn_connect).performClick();
        assertTrue(activity.beforeConnectAdsShowed);
        assertTrue(showsText(activity.findViewById(android.R.id.content), "Ad: " + Constant.options.getFull_before_connect()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        // Closes the ad so that the next tap reaches the connect flow.
        activity.findViewById(android.R.id.closeButton).performClick();

        // With the ad already shown, the second tap goes on to ConnectingFragment.
        activity.findViewById(R.id.btn_connect).performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectingFragment);
    }

    @Test
    public void appOpenAdShowsWhenTheAppReturnsToTheFront() {
        // The startup provider that sets up ProcessLifecycleOwner, as the system creates it.
        Robolectric.setupContentProvider(InitializationProvider.class, "base.appservice.com.androidx-startup");
        // Taken from the options that setUp loaded, so the expected text matches the unit that the
        // app-open code requests.
        AppOpenManager.AD_UNIT_ID = Constant.options.getApp_open();
        String ad = "Ad: " + AppOpenManager.AD_UNIT_ID;
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        View content = controller.get().findViewById(android.R.id.content);
        TestSupport.idleFor(100);
        // Starting the activity alone must not show the app-open ad; only a return to the front
        // may.
        assertFalse(showsText(content, ad));
        // pause and stop, then start and resume, stand for leaving the app and coming back, the
        // transition that the app-open ad responds to.
        controller.pause().stop();
        TestSupport.idleFor(100);
        TestSupport.idleFor(1000);
        controller.start().resume();
        idleUntil(() -> showsText(content, ad), 2000);
    }
}
