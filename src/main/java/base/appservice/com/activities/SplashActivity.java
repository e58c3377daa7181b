/*
 * Drives the launch screen: it fetches configuration from the backend through a chain of Retrofit
 * calls, shows progress, and then opens MainActivity. The callbacks run in a fixed order: base
 * URL, version check, options, free server list, notifications, the optional "magic" connection
 * step, UMP consent, and finally a timed redirect. Each network step has its own retry counter,
 * and when a step runs out of attempts the app falls back to OfflineDataManager's cache or shows a
 * Try Again button. Results are published through static fields on Constant, and the VPN and
 * tunnel services are started and stopped through VpnManager, StunnelIntentService,
 * SSHManagerService and SSHManager.
 */
package base.appservice.com.activities;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.appservice.com.MainActivity;
import base.appservice.com.R;
import base.appservice.com.enums.ProtocolEnums;
import base.appservice.com.models.requests.ApplicationVersionRequest;
import base.appservice.com.models.requests.LoginRequest;
import base.appservice.com.models.requests.NotificationRequest;
import base.appservice.com.models.requests.OptionRequest;
import base.appservice.com.models.requests.ServerRequest;
import base.appservice.com.models.response.ApplicationVersion;
import base.appservice.com.models.response.BaseApi;
import base.appservice.com.models.response.LoginResponse;
import base.appservice.com.models.response.MagicResponse;
import base.appservice.com.models.response.NotificationResponse;
import base.appservice.com.models.response.OptionResponse;
import base.appservice.com.models.response.ServerResponse;
import base.appservice.com.retrofit.APIInterface;
import base.appservice.com.retrofit.RetrofitInit;
import base.appservice.com.services.SSHManagerService;
import base.appservice.com.sslsocks.gui.OpenVPNIntegrationHandler;
import base.appservice.com.sslsocks.service.StunnelIntentService;
import base.appservice.com.sslsocks.service.StunnelProcessManager;
import base.appservice.com.utils.AES256Manager;
import base.appservice.com.utils.AdsManager;
import base.appservice.com.utils.CalculateEdgeToEdge;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.OfflineDataManager;
import base.appservice.com.utils.PrefUtils;
import base.appservice.com.utils.TypewriterView;
import base.appservice.com.utils.VpnManager;
import base.appservice.com.utils.ssh.SSHManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity holds the whole startup state machine in its fields. The redirect only happens once
 * isAnimationEnd, isNetworkRequestCompleted and consentUMP are all true and screenIsOver is still
 * false.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    private static final String META_DATA_NAME = "com.google.android.gms.ads.APPLICATION_ID";
    /**
     * Static so the connection created during the magic step can be reached from onActivityResult
     * (request code 1), which calls startVpn on it.
     */
    public static VpnManager vpnManager;
    SplashActivity mContext = SplashActivity.this;
    /**
     * Set by afterLoadOptions. It is one of the three gates checkAndRedirect needs before opening
     * MainActivity.
     */
    boolean isAnimationEnd = false;
    /**
     * Set when notifications load, when a notification failure is tolerated, or when the cache
     * path runs.
     */
    boolean isNetworkRequestCompleted = false;
    /**
     * Built against the compile-time default URL. It is rebuilt whenever a new BASE_URL is learned
     * from the API or from the cache, so later calls in the chain go to that host.
     */
    APIInterface apiInterface = RetrofitInit.intialize(Constant.BASE_URL).create(APIInterface.class);
    /**
     * Steps through the magic server list every 30 seconds. The CONNECTED broadcast cancels it,
     * and so does running out of items.
     */
    Timer magicRetryTimer;
    /**
     * Holds the pending redirect from checkAndRedirect. It is cancelled when a startup ad shows
     * and in onDestroy.
     */
    Timer redirectToHome;
    MaterialButton btnTryAgain;
    ImageView imgLogo;
    TextView txtSplash;
    FrameLayout loadingContainer;
    ProgressBar progressBar;
    TextView txtVersion;
    private TypewriterView taglineTypewriter;
    private long elapsedTime = 0;
    private OpenVPNIntegrationHandler openVPNIntegrationHandler = null;
    boolean consentUMP = false;
    private ConsentInformation consentInformation;
    
    // Retry configuration
    private static final long RETRY_DELAY_MS = 2000; // 2 seconds
    /**
     * Counts attempts, not extra retries. The first failure raises the counter to 1, which is
     * below 2, so the call is retried after 2 s. The second failure raises it to 2, which is not
     * below 2, so that API gives up. Each call is therefore made at most twice.
     */
    private static final int MAX_RETRY_COUNT = 2; // 2 retries per API
    /**
     * With 1, the check totalRetryRounds < MAX_RETRY_ROUNDS fails as soon as the first round is
     * done. The primary URL is then not tried again after the fallback, and the code goes straight
     * to the cache.
     */
    private static final int MAX_RETRY_ROUNDS = 1; // Only 1 full round
    
    // Offline data manager
    private OfflineDataManager offlineDataManager;
    
    // Retry counters for each API
    private int baseUrlRetryCount = 0;
    private int fallbackRetryCount = 0;
    private int appVersionRetryCount = 0;
    private int optionRetryCount = 0;
    private int serverListRetryCount = 0;
    private int notificationRetryCount = 0;
    private int tokenRetryCount = 0;
    /**
     * Raised once each time the fallback endpoint exhausts its attempts. It is reset by onCreate
     * and by the Try Again button.
     */
    private int totalRetryRounds = 0; // Track full retry rounds
    
    // Offline mode flag
    private boolean loadedFromCache = false;
    /**
     * Guards onResume so the receiver is registered only once per activity instance.
     */
    private boolean receiverRegistered = false;

    /**
     * Listens for "connectionState" broadcasts from the VPN layer. It tracks whether the magic
     * connection is up, and on a connection it moves the startup chain forward.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without a "state" extra throws here. The catch block then logs it
                // and sends it to Sentry instead of crashing the receiver.
                if (intent.getStringExtra("state").equals("DISCONNECTED")) {
                    if (VpnManager.magicVpnStarted) {
                        VpnManager.magicVpnStarted = false;
                    }
                }
                // A successful magic connection ends the server scan: the scan timer stops, and
                // the flow goes on to consent and redirect.
                if (intent.getStringExtra("state").equals("CONNECTED")) {
                    VpnManager.magicVpnStarted = true;
                    // Clears LAST_CONNECTED_SERVER so the magic connection is not stored as the
                    // user's last chosen server.
                    PrefUtils.saveToPrefs(mContext, "LAST_CONNECTED_SERVER", null);
                    magicRetryTimer.cancel();
                    // Tears the magic connection down after 120000 ms (1000 * 60 * 2), but only if
                    // it is still marked as started. It stops the Stunnel service when
                    // VpnManager.protocol is "stunnel", and otherwise stops the SSH service and
                    // closes the SSH session.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (VpnManager.magicVpnStarted) {
                                OpenVPNThread.stop();
                                VpnManager.magicVpnStarted = false;
                                if (VpnManager.protocol.equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                                    Intent intent = new Intent(SplashActivity.this, StunnelIntentService.class);
                                    stopService(intent);
                                } else {
                                    Intent intent = new Intent(SplashActivity.this, SSHManagerService.class);
                                    stopService(intent);
                                    SSHManager.closeSSH();
                                }
                            }
                        }
                    }, 1000 * 60 * 2);
                    // Runs on the receiver's thread right after the shutdown timer is scheduled,
                    // so consent and redirect go ahead while the magic connection is still up.
                    afterLoadOptions();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Sentry.captureException(ex);
            }
        }
    };
    /**
     * Position of the next magic item to try. It is advanced once per 30-second tick in getMagic.
     */
    int index = 0;
    /**
     * Remembered so that handleServerListRetry repeats the request with the same server type.
     */
    private int currentServerType = Constant.SERVER_TYPE.FREE.getValue();
    /**
     * checkAndRedirect resets this to true. Only onAdShowedFullScreenContent sets it to false, and
     * the pending redirect then waits for another cycle.
     */
    boolean skipAds = true;
    /**
     * Latches once MainActivity has been started, so the timer and the ad callbacks cannot launch
     * it twice.
     */
    boolean screenIsOver = false;

    /**
     * Sets up views and services, then starts the network chain. initViews must run before
     * getBaseUrl, because every step calls setProgressLevel, which uses taglineTypewriter and
     * progressBar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Handle back press - minimize app instead of going to previous activity
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Minimize the app (send to background)
                moveTaskToBack(true);
            }
        });

        // Applies system-bar insets to the root view so the layout is drawn edge to edge.
        CalculateEdgeToEdge.calculateInsets(this, R.id.splash_root);
        
        // Check for AdMob APPLICATION_ID - warn if missing
        try {
            // Only logs whether the AdMob application ID meta-data is present. A missing value
            // does not stop startup.
            final PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                String value = applicationInfo.metaData.getString(META_DATA_NAME);
                if (value != null) {
                    Log.d(TAG, "Meta-data value: " + value);
                } else {
                    android.util.Log.w(TAG, "Meta-data with key '" + META_DATA_NAME + "' not found or is not a String.");
                }
            } else {
                android.util.Log.w(TAG, "Meta-data not found in the AndroidManifest.");
            }
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e(TAG, "Package not found: " + getPackageName(), e);
        }
        
        // Reset on every launch so the ping step elsewhere runs again for the new session.
        Constant.PING_FETCHED = false;
        
        // Initialize offline data manager
        offlineDataManager = new OfflineDataManager(this);
        // Logs what the cache holds before any network call. This helps explain later whether
        // tryLoadFromCache could succeed.
        offlineDataManager.logCacheStatus();
        
        // Reset retry counters
        totalRetryRounds = 0;
        baseUrlRetryCount = 0;
        fallbackRetryCount = 0;
        
        // Stunnel files and the notification channel are prepared before any step can start a
        // tunnel service.
        initStunnel();
        initViews();
        getBaseUrl();
        listener();
        // Runs after getBaseUrl has already set the text to "Get Basic Configuration" and the
        // progress to 15. The bar and tagline therefore show 5 and "Start to load app" until the
        // first response arrives.
        setProgressLevel("Start to load app", 5);
    }

    /**
     * Either outcome of the consent request (form shown, form error, or update failure) marks
     * consent as handled and schedules the redirect, so a consent error never blocks startup.
     */
    private void consentUmp() {
        // The AdMob app ID is switched before the UMP request, so the consent state is fetched for
        // that app ID.
        AdsManager.changeAdmobAppIdDynamically(mContext);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        // The first lambda runs when the consent info update succeeds. It only displays the form
        // if UMP reports one is required, and its callback fires whether or not a form was shown.
        consentInformation.requestConsentInfoUpdate(this,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
                        (FormError formError) -> {
                            if (formError != null) {
                                android.util.Log.w(TAG, "UMP consent form error, continuing without consent: " + formError.getMessage());
                            }
                            consentUMP = true;
                            checkAndRedirect();
                        }), (FormError formError) -> {
                    android.util.Log.w(TAG, "UMP consent update failed, continuing: " + formError.getMessage());
                    consentUMP = true;
                    checkAndRedirect();
                }
        );
    }

    /**
     * Prepares the Stunnel binary and config, then creates the "NOTIFY_CHANNEL_2" channel with
     * default importance. Any failure is reported to Sentry and startup goes on.
     */
    private void initStunnel() {
        try {
            StunnelProcessManager.checkStunnel(this);
            StunnelProcessManager.setupConfig(this);

            CharSequence name = getString(R.string.notification_channel);
            String notificationChannelDescription = getString(R.string.notification_desc);

            // Creating a channel that already exists with this ID does not duplicate it, so
            // running this on every launch is harmless.
            NotificationChannel notificationChannel = new NotificationChannel("NOTIFY_CHANNEL_2", name, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription(notificationChannelDescription);

            // Get a reference to the NotificationManager system service
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Create the notification channel using the manager
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Exception ex) {
            Sentry.captureException(ex);
        }
    }

    /**
     * The Try Again button restarts the whole chain from getBaseUrl. It first clears every per-API
     * counter and the round counter, so the new run gets the full set of attempts.
     */
    private void listener() {
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Animate button hide
                btnTryAgain.animate()
                        .alpha(0f)
                        .scaleX(0.8f)
                        .scaleY(0.8f)
                        .setDuration(200)
                        .withEndAction(() -> btnTryAgain.setVisibility(View.GONE))
                        .start();
                
                // Show loading with animation
                loadingContainer.setVisibility(View.VISIBLE);
                loadingContainer.setAlpha(0f);
                loadingContainer.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setStartDelay(150)
                        .start();
                
                // Update tagline
                taglineTypewriter.setText("Reconnecting...");
                
                // Reset ALL retry counters (full fresh start)
                baseUrlRetryCount = 0;
                // The cached-data flag and the magic index are left as they are. Only the counters
                // are cleared.
                fallbackRetryCount = 0;
                appVersionRetryCount = 0;
                optionRetryCount = 0;
                serverListRetryCount = 0;
                notificationRetryCount = 0;
                totalRetryRounds = 0;
                tokenRetryCount = 0;
                
                // Small delay before restarting
                new android.os.Handler().postDelayed(() -> {
                    // Waits 300 ms so the hide and show animations have started before the first
                    // request's progress text replaces "Reconnecting...".
                    getBaseUrl();
                }, 300);
            }
        });
    }

    /**
     * Joining point after the data steps. It is reached from getMagic, from the CONNECTED
     * broadcast, and from tryLoadFromCache, and it leads to checkAndRedirect either directly
     * (cache path) or through consent.
     */
    void afterLoadOptions() {
        setProgressLevel("Processing", 65);
        // Marks the animation gate as passed here rather than in an animation callback, so the
        // redirect depends only on reaching this point.
        isAnimationEnd = true;
        
        // If loaded from cache, skip UMP consent
        if (loadedFromCache) {
            Log.d(TAG, "Loaded from cache - skipping UMP consent, going to MainActivity");
            consentUMP = true;
            checkAndRedirect();
            return;
        }
        
        consentUmp();
    }

    /**
     * Binds the views that setProgressLevel, showTryAgain and the retry button use. A lookup
     * failure is reported to Sentry instead of crashing.
     */
    private void initViews() {
        try {
            imgLogo = findViewById(R.id.img_logo);
            taglineTypewriter = findViewById(R.id.tagline_typewriter);
            btnTryAgain = findViewById(R.id.btnTryAgain);
            txtVersion = findViewById(R.id.txtVersion);
            progressBar = findViewById(R.id.splash_progressBar);
            loadingContainer = findViewById(R.id.loadingContainer);
            
            // Start entrance animations
            startEntranceAnimations();
        } catch (Exception ex) {
            Sentry.captureException(ex);
        }
    }
    
    /**
     * Staggers the entrance: the logo uses its XML animation at once, the spinner fades in after
     * 400 ms over 500 ms, and the tagline fades in after 600 ms.
     */
    private void startEntranceAnimations() {
        // Animate logo scale in
        Animation logoAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_logo_anim);
        imgLogo.startAnimation(logoAnimation);
        
        // Animate loading spinner fade in (delayed after logo)
        loadingContainer.setAlpha(0f);
        loadingContainer.animate()
                .alpha(1f)
                .setDuration(500)
                .setStartDelay(400)
                .start();
        
        // Animate tagline fade in (delayed after spinner)
        taglineTypewriter.setAlpha(0f);
        taglineTypewriter.animate()
                .alpha(1f)
                .translationY(0)
                .setDuration(500)
                .setStartDelay(600)
                .start();
        taglineTypewriter.setTranslationY(20f);
    }

    /**
     * Request code 1 starts the shared VpnManager once the system grants permission. Codes 100 and
     * 101 forward to the OpenVPN handler only when one exists, and any result other than RESULT_OK
     * does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            vpnManager.startVpn();
        }
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (openVPNIntegrationHandler != null)
                    openVPNIntegrationHandler.doVpnPermissionRequest();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (openVPNIntegrationHandler != null)
                    openVPNIntegrationHandler.connectProfile();
            }
        }
    }

    /**
     * First step of the chain. On a response with a server value it replaces BASE_URL, rebuilds
     * the Retrofit client against it, caches it, and moves on to the version check. Any other
     * outcome goes to handleBaseUrlRetry.
     */
    private void getBaseUrl() {
        Log.d(TAG, "getBaseUrl() called - attempt: " + (baseUrlRetryCount + 1));
        setProgressLevel("Get Basic Configuration", 15);
        apiInterface.GET_BASE_URL().enqueue(new Callback<BaseApi>() {
            @Override
            public void onResponse(Call<BaseApi> call, Response<BaseApi> response) {
                try {
                    // A 2xx response without a body or without a server value counts as a failure,
                    // the same as a network error.
                    if (response.isSuccessful() && response.body() != null && response.body().getServer() != null) {
                        // Reset retry count on success
                        baseUrlRetryCount = 0;
                        fallbackRetryCount = 0;
                        
                        Constant.BASE_URL = response.body().getServer();
                        // Rebuilt before checkApplicationVersion so that every later call uses the
                        // host the server returned.
                        apiInterface = RetrofitInit.reInitialize(Constant.BASE_URL).create(APIInterface.class);

                        // Save BASE_URL to cache
                        offlineDataManager.saveBaseUrl(Constant.BASE_URL);
                        
                        checkApplicationVersion();
                    } else {
                        android.util.Log.w(TAG, "GET_BASE_URL response not successful or empty, code: " + response.code());
                        handleBaseUrlRetry();
                    }

                } catch (Exception ex) {
                    android.util.Log.e(TAG, "onResponse: GET_BASE_URL exception", ex);
                    Sentry.captureException(ex);
                    handleBaseUrlRetry();
                }
            }

            @Override
            public void onFailure(Call<BaseApi> call, Throwable t) {
                android.util.Log.e(TAG, "onFailure: GET_BASE_URL - " + t.getMessage(), t);
                handleBaseUrlRetry();
            }
        });
    }
    
    /**
     * Example with MAX_RETRY_COUNT 2. The first failure sets the count to 1 and retries getBaseUrl
     * 2 s later. The second failure sets it to 2, resets it to 0, and switches to the fallback
     * endpoint right away.
     */
    private void handleBaseUrlRetry() {
        baseUrlRetryCount++;
        if (baseUrlRetryCount < MAX_RETRY_COUNT) {
            Log.d(TAG, "Retrying GET_BASE_URL in " + RETRY_DELAY_MS + "ms (attempt " + (baseUrlRetryCount + 1) + "/" + MAX_RETRY_COUNT + ")");
            new android.os.Handler().postDelayed(() -> getBaseUrl(), RETRY_DELAY_MS);
        } else {
            Log.d(TAG, "Max retries reached for GET_BASE_URL, trying fallback");
            baseUrlRetryCount = 0; // Reset for next time
            getBaseUrlFallBack();
        }
    }

    /**
     * Second source for the base URL. Its retry budget is separate and is kept in
     * fallbackRetryCount.
     */
    private void getBaseUrlFallBack() {
        Log.d(TAG, "getBaseUrlFallBack() called - attempt: " + (fallbackRetryCount + 1));
        // Rebuilt from the current BASE_URL so the fallback request goes to whatever host is
        // current, whether that is the default or one set earlier in this session.
        apiInterface = RetrofitInit.reInitialize(Constant.BASE_URL).create(APIInterface.class);
        apiInterface.GET_BASE_URL_FALL_BACK().enqueue(new Callback<BaseApi>() {
            @Override
            public void onResponse(Call<BaseApi> call, Response<BaseApi> response) {
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().getServer() != null) {
                        // Reset retry counts on success
                        baseUrlRetryCount = 0;
                        fallbackRetryCount = 0;
                        
                        // Unlike the primary path, this branch does not write the URL to
                        // OfflineDataManager. It only updates Constant and the client.
                        Constant.BASE_URL = response.body().getServer();
                        apiInterface = RetrofitInit.reInitialize(Constant.BASE_URL).create(APIInterface.class);

                        checkApplicationVersion();
                    } else {
                        android.util.Log.w(TAG, "GET_BASE_URL_FALL_BACK response not successful or empty, code: " + response.code());
                        handleFallbackRetry("Response is Invalid. Code: " + response.code());
                    }
                } catch (Exception ex) {
                    Sentry.captureException(ex);
                    android.util.Log.e(TAG, "onResponse Catch: ", ex);
                    handleFallbackRetry("Error in Parse Data");
                }
            }

            @Override
            public void onFailure(Call<BaseApi> call, Throwable t) {
                android.util.Log.e(TAG, "onFailure fallback: " + t.getMessage(), t);
                handleFallbackRetry("Server is unreachable");
            }
        });
    }
    
    /**
     * On its second failure the fallback ends a round. With MAX_RETRY_ROUNDS 1 the round count
     * becomes 1, which is not below 1, so the code tries the cache and, if that fails, shows Try
     * Again with a toast carrying the last failure message.
     */
    private void handleFallbackRetry(String message) {
        fallbackRetryCount++;
        if (fallbackRetryCount < MAX_RETRY_COUNT) {
            Log.d(TAG, "Retrying GET_BASE_URL_FALL_BACK in " + RETRY_DELAY_MS + "ms (attempt " + (fallbackRetryCount + 1) + "/" + MAX_RETRY_COUNT + ")");
            new android.os.Handler().postDelayed(() -> getBaseUrlFallBack(), RETRY_DELAY_MS);
        } else {
            // Exhausted all fallback attempts
            fallbackRetryCount = 0;
            totalRetryRounds++;
            Log.d(TAG, "Fallback exhausted, totalRetryRounds: " + totalRetryRounds + "/" + MAX_RETRY_ROUNDS);
            // Only reached when MAX_RETRY_ROUNDS is above 1. It restarts the primary URL with a
            // fresh count after the usual 2 s delay.
            if (totalRetryRounds < MAX_RETRY_ROUNDS) {
                Log.d(TAG, "Fallback exhausted, trying primary URL again (round " + (totalRetryRounds + 1) + ")");
                baseUrlRetryCount = 0;
                new android.os.Handler().postDelayed(() -> getBaseUrl(), RETRY_DELAY_MS);
            } else {
                // Max rounds exhausted - try to load from cache instead of showing error
                android.util.Log.e(TAG, "All retry rounds exhausted - checking for cached data");
                // On success tryLoadFromCache has already called afterLoadOptions, so nothing more
                // is needed here.
                if (tryLoadFromCache()) {
                    Log.d(TAG, "Successfully loaded from cache");
                    // afterLoadOptions will be called inside tryLoadFromCache
                } else {
                    showTryAgain();
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * Try to load data from cache when network fails
     * Returns true if successfully loaded from cache
     */
    private boolean tryLoadFromCache() {
        // Restores whatever the cache holds, treats the run as complete, and jumps ahead to
        // afterLoadOptions. It returns false without changing anything when OfflineDataManager
        // reports too little data. Each cached piece (URL, options, servers) is applied only if it
        // is present.
        Log.d(TAG, "Attempting to load from cache...");
        
        // Without the minimum data, the caller shows Try Again instead.
        if (!offlineDataManager.hasMinimumCachedData()) {
            android.util.Log.w(TAG, "Not enough cached data to continue offline");
            return false;
        }
        
        // Load BASE_URL from cache
        String cachedBaseUrl = offlineDataManager.getCachedBaseUrl();
        // When no URL is cached, the client built earlier in this run stays in use.
        if (cachedBaseUrl != null) {
            Constant.BASE_URL = cachedBaseUrl;
            apiInterface = RetrofitInit.reInitialize(Constant.BASE_URL).create(APIInterface.class);
            Log.d(TAG, "Loaded cached BASE_URL: " + cachedBaseUrl);
        }
        
        // Load Options from cache
        OptionResponse.Data.SystemSettings cachedOptions = offlineDataManager.getCachedOptions();
        if (cachedOptions != null) {
            Constant.options = cachedOptions;
            // Any ads value other than "admob", including null, selects AppoDeal. This matches the
            // network path in getOption.
            if (Constant.options.getAds() != null && Constant.options.getAds().equals("admob")) {
                Constant.APP_AD_TYPE = Constant.AdEnum.Admob;
            } else {
                Constant.APP_AD_TYPE = Constant.AdEnum.AppoDeal;
            }
            Log.d(TAG, "Loaded cached Options, protocol: " + Constant.options.getProtocol());
        }
        
        // Load Servers from cache
        java.util.ArrayList<ServerResponse.Data.Items> cachedServers = offlineDataManager.getCachedServers();
        if (cachedServers != null && !cachedServers.isEmpty()) {
            Constant.freeServices = cachedServers;
            
            // Mark fast server
            boolean fastServerFound = false;
            // Picks the first server marked fast. For cached servers [A, B(fast), C(fast)] the
            // result is B, whereas the network path in getServerList keeps the last fast one, C.
            for (ServerResponse.Data.Items server : cachedServers) {
                if (server.isFast()) {
                    Constant.fastServer = server;
                    fastServerFound = true;
                    break;
                }
            }
            // If no fast server found, use first server
            if (!fastServerFound) {
                Constant.fastServer = cachedServers.get(0);
                Log.d(TAG, "No fast server found, using first server as default");
            }
            Log.d(TAG, "Loaded " + cachedServers.size() + " cached servers");
        }
        
        // Set offline mode flag
        loadedFromCache = true;
        // Flags the cache as stale so a later background sync can refresh it. getServerList clears
        // this flag after a real fetch.
        offlineDataManager.setNeedsBackgroundSync(true);
        
        // Skip token and continue
        isNetworkRequestCompleted = true;
        // Sets isNetworkRequestCompleted first, so the redirect gate treats cached data as a
        // finished load. afterLoadOptions then sees loadedFromCache and skips consent.
        setProgressLevel("Loaded from cache", 60);
        afterLoadOptions();
        
        return true;
    }

    /**
     * Reached only from getServerList on a 401. It logs in with the app credentials, stores the
     * new token under "TOKEN", and re-enters the chain through checkUserSubscription.
     */
    private void getApplicationToken() {
        Log.d(TAG, "getApplicationToken() called - attempt: " + (tokenRetryCount + 1));
        apiInterface.GET_APPLICATION_TOKEN(new LoginRequest(Constant.APPLICATION_USERNAME, Constant.APPLICATION_PASSWORD)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        // Reset retry count on success
                        tokenRetryCount = 0;
                        // Later requests (servers, magic, notifications) read this stored token,
                        // falling back to the placeholder when none has been saved.
                        PrefUtils.saveToPrefs(getApplicationContext(), "TOKEN", response.body().getData().getToken());
                        checkUserSubscription();
                    } else {
                        android.util.Log.w(TAG, "getApplicationToken response not successful, code: " + response.code());
                        handleTokenRetry("Response is Invalid. Code: " + response.code());
                    }
                } catch (Exception ex) {
                    android.util.Log.e(TAG, "getApplicationToken exception: ", ex);
                    Sentry.captureException(ex);
                    handleTokenRetry("Error in Parse Data");
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                android.util.Log.e(TAG, "getApplicationToken onFailure: ", t);
                handleTokenRetry("Server is unreachable");
            }
        });
    }
    
    /**
     * Same two-attempt pattern as the other steps. Once attempts run out it tries the cache, and
     * then Try Again with the failure message.
     */
    private void handleTokenRetry(String message) {
        tokenRetryCount++;
        if (tokenRetryCount < MAX_RETRY_COUNT) {
            Log.d(TAG, "Retrying getApplicationToken in " + RETRY_DELAY_MS + "ms");
            new android.os.Handler().postDelayed(() -> getApplicationToken(), RETRY_DELAY_MS);
        } else {
            tokenRetryCount = 0;
            // Try to load from cache as fallback
            android.util.Log.w(TAG, "Token fetch failed, trying to load from cache...");
            if (tryLoadFromCache()) {
                Log.d(TAG, "Token failed but loaded from cache");
            } else {
                showTryAgain();
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads system settings into Constant.options, picks the ad network, stores the options in
     * prefs and in the offline cache, and then continues to the server list.
     */
    private void getOption() {
        setProgressLevel("Getting Extra Options", 35);
        Log.d(TAG, "getOption() called - attempt: " + (optionRetryCount + 1));
        Log.d(TAG, "BASE URL IS " + Constant.BASE_URL);
        apiInterface.GET_OPTION(new OptionRequest()).enqueue(new Callback<OptionResponse>() {
            @Override
            public void onResponse(Call<OptionResponse> call, Response<OptionResponse> response) {
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        // Reset retry count on success
                        optionRetryCount = 0;
                        // Published globally. Other screens read the protocol and ad settings from
                        // Constant.options.
                        Constant.options = response.body().getData().getSystem_settings();
                        System.out.println("OPTIONS IS " + response.body().getData());
                        Log.d(TAG, "\ud83d\udd34 PROTOCOL FROM API: " + Constant.options.getProtocol());
                        // Written with the literal first, so a null ads value selects AppoDeal
                        // instead of throwing.
                        if ("admob".equals(Constant.options.getAds())) {
                            Constant.APP_AD_TYPE = Constant.AdEnum.Admob;
                        } else {
                            Constant.APP_AD_TYPE = Constant.AdEnum.AppoDeal;
                        }
                        // Stored as JSON under "OPTIONS" in addition to the OfflineDataManager
                        // copy.
                        PrefUtils.saveToPrefs(getApplicationContext(), "OPTIONS", new Gson().toJson(Constant.options));

                        // Save options to cache
                        offlineDataManager.saveOptions(Constant.options);
                        
                        Log.d(TAG, "OPTION COMPLETED");
                        checkUserSubscription();
                    } else {
                        android.util.Log.w(TAG, "getOption response not successful, code: " + response.code());
                        handleOptionRetry("Response is Invalid. Code: " + response.code());
                    }
                } catch (Exception ex) {
                    android.util.Log.e(TAG, "getOption exception: ", ex);
                    Sentry.captureException(ex);
                    handleOptionRetry("Error in Parse Data");
                }
            }

            @Override
            public void onFailure(Call<OptionResponse> call, Throwable t) {
                android.util.Log.e(TAG, "getOption onFailure: " + t.getMessage());
                handleOptionRetry("Server is unreachable");
            }
        });
    }
    
    /**
     * After two failed option requests it tries the cache, which may hold options from an earlier
     * run. Otherwise it shows Try Again.
     */
    private void handleOptionRetry(String message) {
        optionRetryCount++;
        if (optionRetryCount < MAX_RETRY_COUNT) {
            Log.d(TAG, "Retrying getOption in " + RETRY_DELAY_MS + "ms");
            new android.os.Handler().postDelayed(() -> getOption(), RETRY_DELAY_MS);
        } else {
            optionRetryCount = 0;
            // Try to load from cache as fallback
            if (tryLoadFromCache()) {
                Log.d(TAG, "Options failed but loaded from cache");
            } else {
                showTryAgain();
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks only for the free server list, with filtering off. The 401 token path also returns
     * here.
     */
    private void checkUserSubscription() {
        setProgressLevel("Checking Subscription", 45);
        getServerList(Constant.SERVER_TYPE.FREE.getValue(), false);
    }

    /**
     * Optional step that may try to connect to servers from an encrypted list before startup
     * continues. If OpenVPN is already connected, or the list is empty, or the call fails, it goes
     * straight to afterLoadOptions.
     */
    private void getMagic() {
        // An existing OpenVPN connection skips the whole magic request.
        if (OpenVPNService.getStatus().equals("CONNECTED")) {
            afterLoadOptions();
            return;
        }
        try {
            // Uses the placeholder when no token has been stored yet. Type 0 and the app key
            // identify this request.
            String token = (String) PrefUtils.getFromPrefs(getApplicationContext(), "TOKEN", "DEFAULT_TOKEN_PLACEHOLDER");
            setProgressLevel("Loading Magics", 45);
            apiInterface.GET_MAGIC(new ServerRequest(token, 0, getString(R.string.app_key)))
                    .enqueue(new Callback<ServerResponse>() {
                        @Override
                        public void onResponse(Call<ServerResponse> call, Response<ServerResponse> responses) {
                            // An error status has no body: startup goes on without the magic step.
                            if (responses.body() == null) {
                                afterLoadOptions();
                                return;
                            }
                            // The payload arrives in getDataEncrypted and is decrypted with
                            // AES256Manager before Gson maps it to MagicResponse.
                            MagicResponse magicResponse = new Gson().fromJson(AES256Manager.decryption(responses.body().getDataEncrypted(), mContext), MagicResponse.class);
                            Constant.AADS_IS_ENABLED = magicResponse.get_aads();
                            if (magicResponse.getItems().size() > 0) {
                                Constant.AADS_IS_ENABLED = magicResponse.get_aads();
                                // The scan runs only when getMagic_api_iran is true. Otherwise
                                // startup continues at once, even when items were returned.
                                if (magicResponse.getMagic_api_iran()) {
                                    // Fires at once and then every 30000 ms. Each tick tries one
                                    // item, so each server gets about 30 s to send a CONNECTED
                                    // broadcast before the next one is tried.
                                    magicRetryTimer = new Timer();
                                    magicRetryTimer.schedule(new TimerTask() {

                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // With 3 items, ticks at 0, 30 and 60 s connect
                                                    // items 0, 1 and 2, and the tick at 90 s finds index
                                                    // == 3, stops the timer and continues startup
                                                    // without a connection.
                                                    if (index == magicResponse.getItems().size()) {
                                                        magicRetryTimer.cancel();
                                                        afterLoadOptions();
                                                    } else {
                                                        // Stops whichever tunnel the previous attempt
                                                        // started, chosen by VpnManager.protocol, before a
                                                        // new connection is made.
                                                        if (VpnManager.protocol.equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                                                            Intent intent = new Intent(SplashActivity.this, StunnelIntentService.class);
                                                            stopService(intent);
                                                        } else {
                                                            Intent intent = new Intent(SplashActivity.this, SSHManagerService.class);
                                                            stopService(intent);
                                                            SSHManager.closeSSH();
                                                        }
                                                        // For Stunnel, the config file is rewritten for this
                                                        // item before the VPN starts.
                                                        if (magicResponse.getMagic_api_protocol().equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                                                            StunnelProcessManager.changeConfigContent(getApplicationContext(), magicResponse.getItems().get(index));
                                                        }
                                                        // Replaces the shared vpnManager, so
                                                        // onActivityResult starts the latest attempt after
                                                        // the permission prompt.
                                                        vpnManager = new VpnManager(magicResponse.getMagic_api_protocol(), magicResponse.getItems().get(index), SplashActivity.this);
                                                        vpnManager.connect();
                                                        index++;
                                                    }
                                                }
                                            });

                                        }
                                    }, 0, 30000);
                                } else {
                                    afterLoadOptions();
                                }
                            } else {
                                afterLoadOptions();
                            }
                        }

                        @Override
                        public void onFailure(Call<ServerResponse> call, Throwable t) {
                            // A failed magic call only shows a toast. Startup goes on as if no
                            // servers were returned.
                            Toast.makeText(mContext, "Failed to load data", Toast.LENGTH_SHORT).show();
                            afterLoadOptions();
                        }
                    });
        } catch (Exception ex) {
            Sentry.captureException(ex);
            System.out.println("EXCEPTION OCCURRED");
        }
    }

    /**
     * Fetches servers of the given type. The encrypted payload is decrypted into the response's
     * data, and for the free type the list, the fast server and the cache are updated before
     * notifications are requested.
     */
    private void getServerList(int type, boolean filterServers) {
        // Stored before the call so that a retry asks for the same type.
        currentServerType = type;
        setProgressLevel("Loading Servers", 45);
        Log.d(TAG, "getServerList() called - attempt: " + (serverListRetryCount + 1) + " with: type = [" + type + "]");
        String token = (String) PrefUtils.getFromPrefs(getApplicationContext(), "TOKEN", "DEFAULT_TOKEN_PLACEHOLDER");
        apiInterface.GET_SERVERS(new ServerRequest(token, type)).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> responses) {
                try {
                    // Any 2xx response with a body is accepted. An empty free list is handled
                    // further down.
                    if (responses.isSuccessful() && responses.body() != null) {
                        // Reset retry count on success
                        serverListRetryCount = 0;
                        System.out.println("SERVER DATA IS ");
                        System.out.println("BEFORE: ");
                        System.out.println(responses.body().getData());
                        System.out.println("AFTER:");
                        System.out.println(new Gson().fromJson(AES256Manager.decryption(responses.body().getDataEncrypted(), mContext), ServerResponse.Data.class));
                        // Replaces whatever plain data the response carried with the decrypted
                        // copy. The printouts above decrypt the same payload a second time.
                        responses.body().setData(new Gson().fromJson(AES256Manager.decryption(responses.body().getDataEncrypted(), mContext), ServerResponse.Data.class));
                        if (type == Constant.SERVER_TYPE.FREE.getValue()) {
                            // No server to connect to: the cache or Try Again, as when the list fails.
                            if (responses.body().getData().getItems().isEmpty()) {
                                if (!tryLoadFromCache()) showTryAgain();
                                return;
                            }
                            Constant.freeServices = responses.body().getData().getItems();
                            // As on the cache path, the first server when none is marked fast.
                            Constant.fastServer = Constant.freeServices.get(0);
                            // The loop does not stop at the first match, so the last fast server
                            // wins. For [A, B(fast), C(fast)] fastServer becomes C, and with no
                            // fast entry it stays A.
                            for (int x = 0; x < Constant.freeServices.size(); x++) {
                                if (Constant.freeServices.get(x).isFast()) {
                                    Constant.fastServer = Constant.freeServices.get(x);
                                }
                            }
                            
                            // Save servers to cache for offline use
                            offlineDataManager.saveServers(Constant.freeServices);
                            
                            // Mark cache as synced (not stale)
                            offlineDataManager.setNeedsBackgroundSync(false);
                            // Records the sync time together with the non-stale flag, so the cache
                            // describes this fetch.
                            offlineDataManager.updateLastSyncTime();
                        }

                        getNotifications();
                        // Runs on a background thread. It stores the last entry of freeServices
                        // under Constant.LAST_SERVER as JSON, in parallel with the notification
                        // request.
                        AsyncTask.execute(() -> saveLastServer());
                    } else {
                        // 401 means the stored token was rejected. A new token is fetched, and its
                        // success path calls checkUserSubscription, which requests the list again.
                        // It counts as an attempt, so a token that keeps failing ends in the retry path.
                        if (responses.code() == 401 && ++serverListRetryCount < MAX_RETRY_COUNT) {
                            getApplicationToken();
                        } else {
                            android.util.Log.w(TAG, "getServerList response not successful, code: " + responses.code());
                            handleServerListRetry("Response is Invalid. Code: " + responses.code());
                        }
                    }
                } catch (Exception ex) {
                    Sentry.captureException(ex);
                    android.util.Log.e(TAG, "getServerList exception: ", ex);
                    handleServerListRetry("Error in Parse Data");
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                android.util.Log.e(TAG, "getServerList onFailure: ", t);
                handleServerListRetry("Server is unreachable");
            }
        });
    }
    
    /**
     * Example: the first failure sets the count to 1 and repeats getServerList for
     * currentServerType 2 s later. The second sets it to 2, resets it, and falls back to the cache
     * or Try Again.
     */
    private void handleServerListRetry(String message) {
        serverListRetryCount++;
        if (serverListRetryCount < MAX_RETRY_COUNT) {
            Log.d(TAG, "Retrying getServerList in " + RETRY_DELAY_MS + "ms");
            new android.os.Handler().postDelayed(() -> getServerList(currentServerType, false), RETRY_DELAY_MS);
        } else {
            serverListRetryCount = 0;
            // Try to load from cache as fallback
            if (tryLoadFromCache()) {
                Log.d(TAG, "ServerList failed but loaded from cache");
            } else {
                showTryAgain();
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posted to the UI thread because it is also called from network callbacks. It fades the
     * spinner out to INVISIBLE, so its space is kept, and pops the button in with an overshoot.
     */
    private void showTryAgain() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Animate loading hide
                loadingContainer.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction(() -> loadingContainer.setVisibility(View.INVISIBLE))
                        .start();
                
                // Update tagline to error message
                taglineTypewriter.setText("Connection failed");
                
                // Show button with animation
                btnTryAgain.setVisibility(View.VISIBLE);
                btnTryAgain.setAlpha(0f);
                btnTryAgain.setScaleX(0.8f);
                btnTryAgain.setScaleY(0.8f);
                btnTryAgain.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(400)
                        .setInterpolator(new android.view.animation.OvershootInterpolator())
                        .start();
            }
        });
    }

    /**
     * Expects freeServices to hold at least one item. getServerList only calls it after a
     * non-empty free list or for another type.
     */
    private void saveLastServer() {
        System.out.println("GET SIZE IS " + Constant.freeServices.size());
        ServerResponse.Data.Items lastServer = Constant.freeServices.get(Constant.freeServices.size() - 1);
        PrefUtils.saveToPrefs(mContext, Constant.LAST_SERVER, new Gson().toJson(lastServer));
    }

    /**
     * Loads the notification list. It creates and stores a random UUID on first use so the same
     * device ID is sent on later launches.
     */
    private void getNotifications() {
        Log.d(TAG, "getNotifications() called - attempt: " + (notificationRetryCount + 1));
        String token = (String) PrefUtils.getFromPrefs(getApplicationContext(), "TOKEN", "DEFAULT_TOKEN_PLACEHOLDER");
        String uuid = (String) PrefUtils.getFromPrefs(mContext, "UUID", "");
        // An empty string means no UUID has been stored yet, since that is the default passed to
        // getFromPrefs.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            PrefUtils.saveToPrefs(getApplicationContext(), "UUID", uuid);
        }
        apiInterface.GET_NOTIFICATIONS(new NotificationRequest(token, uuid)).enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        // Reset retry count on success
                        notificationRetryCount = 0;
                        Constant.notificationList = response.body().getData().getItems();
                        // Marks the network part done before the 2 s pause that precedes getMagic.
                        isNetworkRequestCompleted = true;
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getMagic();
                            }
                        }, 2000);
                    } else {
                        android.util.Log.w(TAG, "getNotifications response not successful, code: " + response.code());
                        handleNotificationRetry("Response is Invalid. Code: " + response.code());
                    }
                } catch (Exception ex) {
                    Sentry.captureException(ex);
                    android.util.Log.e(TAG, "getNotifications exception: ", ex);
                    handleNotificationRetry("Error in Parse Data");
                }
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                android.util.Log.e(TAG, "getNotifications onFailure: ", t);
                handleNotificationRetry("Server is unreachable");
            }
        });
    }
    
    /**
     * Notifications are optional. After two failures startup continues with an empty list, but
     * only if cached data or a loaded free server list exists. Otherwise it shows Try Again.
     */
    private void handleNotificationRetry(String message) {
        notificationRetryCount++;
        if (notificationRetryCount < MAX_RETRY_COUNT) {
            Log.d(TAG, "Retrying getNotifications in " + RETRY_DELAY_MS + "ms");
            new android.os.Handler().postDelayed(() -> getNotifications(), RETRY_DELAY_MS);
        } else {
            notificationRetryCount = 0;
            // Check if we have minimum data to continue
            if (offlineDataManager.hasMinimumCachedData() || (Constant.freeServices != null && !Constant.freeServices.isEmpty())) {
                // Continue with empty notifications (not critical)
                Log.d(TAG, "Notifications failed but continuing - not critical");
                Constant.notificationList = new ArrayList<>();
                isNetworkRequestCompleted = true;
                new android.os.Handler().postDelayed(() -> getMagic(), RETRY_DELAY_MS);
            } else {
                showTryAgain();
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Schedules the move to MainActivity 8 s later. At that time the redirect happens only if the
     * animation, network and consent gates are set and screenIsOver is still false. If any of
     * those checks fails, nothing is rescheduled.
     */
    void checkAndRedirect() {
        setProgressLevel("Finalizing", 90);
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setProgressLevel("Fast, Unlimited, Safe", 99);
            }
        }, 3000);
        // Reset so the pending timer redirects unless an ad shows in the meantime and clears it.
        skipAds = true;
        redirectToHome = new Timer();
        // The timer thread hands the check to the UI thread, because starting and finishing
        // activities has to happen there.
        redirectToHome.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        redirectToHome.cancel();
                        // Cancelled before the check, so each timer fires at most once whatever
                        // the outcome.
                        if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                            if (consentUMP) {
                                if (skipAds) {
                                    screenIsOver = true;
                                    skipAds = false;
                                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                    finish();
                                } else {
                                    // Reached when an ad cleared skipAds. The call sets skipAds
                                    // back to true and waits another 8 s, so the redirect happens
                                    // on the next cycle unless the ad callbacks finish the screen
                                    // first.
                                    checkAndRedirect();
                                }
                            }
                        }

                    }
                });
            }
        }, 8000);
    }

    /**
     * Only moves the progress display to 75 with its label.
     */
    void loadAds() {
        setProgressLevel("Loading Final Data", 75);
    }

    /**
     * Shows the startup interstitial only while the magic connection is up, the ad type is AdMob,
     * an ad is loaded and the screen has not moved on. The callback is attached before showing so
     * that every outcome is caught.
     */
    private void showStartupAds() {
        if (!VpnManager.magicVpnStarted) {
            return;
        }
        if (Constant.APP_AD_TYPE == Constant.AdEnum.Admob) {
            if (AdsManager.startupAppInterstitialAd != null && !screenIsOver) {
                // Set callback before showing the ad
                AdsManager.startupAppInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        // Impression is recorded
                        android.util.Log.d(TAG, "\u2705 IMPRESSION RECORDED - Startup Ad (from Splash)");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Stops the timed redirect so the ad is not hidden. The dismiss or failure
                        // callback then opens MainActivity.
                        redirectToHome.cancel();
                        super.onAdShowedFullScreenContent();
                        AdsManager.startupAdsShowedInSplash = true;
                        skipAds = false;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        android.util.Log.e(TAG, "\u274c Startup Ad failed to show: " + adError.getMessage());
                        // Uses the same gates as checkAndRedirect, so a failed ad still leads to
                        // MainActivity once loading is complete.
                        if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                            skipAds = false;
                            screenIsOver = true;
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            finish();
                        }
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                            skipAds = false;
                            screenIsOver = true;
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            finish();
                        }

                    }

                });
                AdsManager.showStartupAdFromSplash(mContext);
            }
        }
    }

    /**
     * Compares the server's latest version with "1.8". A newer version opens the update dialog,
     * which continues to getOption when it is dismissed. Otherwise getOption is called at once.
     */
    private void checkApplicationVersion() {
        Log.d(TAG, "checkApplicationVersion() called - attempt: " + (appVersionRetryCount + 1));
        setProgressLevel("Checking Application Version", 25);
        apiInterface.CHECK_APPLICATION_VERSION(new ApplicationVersionRequest("android")).enqueue(new Callback<ApplicationVersion>() {
            @Override
            public void onResponse(Call<ApplicationVersion> call, Response<ApplicationVersion> response) {
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().getApplicationVersionData() != null) {
                        // Reset retry count on success
                        appVersionRetryCount = 0;
                        // The server's last_version and "1.8" are compared part by part as numbers.
                        // Only a strictly greater value opens the update dialog, and otherwise the
                        // chain continues to getOption.
                        if (isNewerVersion(response.body().getApplicationVersionData().getLast_version(), "1.8")) {
                            showDialog(response.body().getApplicationVersionData().isIs_force_update(), response.body().getApplicationVersionData().getDl_url());
                        } else {
                            getOption();
                        }
                    } else {
                        android.util.Log.w(TAG, "checkApplicationVersion response not successful or empty");
                        handleAppVersionRetry();
                    }
                } catch (Exception ex) {
                    Sentry.captureException(ex);
                    android.util.Log.e(TAG, "checkApplicationVersion exception: " + ex.getMessage());
                    handleAppVersionRetry();
                }
            }

            @Override
            public void onFailure(Call<ApplicationVersion> call, Throwable t) {
                android.util.Log.e(TAG, "checkApplicationVersion onFailure: " + t.getMessage());
                handleAppVersionRetry();
            }
        });
    }
    
    /**
     * After two failures it falls back to the cache or Try Again. Unlike the other steps, no toast
     * is shown.
     */
    private void handleAppVersionRetry() {
        appVersionRetryCount++;
        if (appVersionRetryCount < MAX_RETRY_COUNT) {
            Log.d(TAG, "Retrying checkApplicationVersion in " + RETRY_DELAY_MS + "ms");
            new android.os.Handler().postDelayed(() -> checkApplicationVersion(), RETRY_DELAY_MS);
        } else {
            appVersionRetryCount = 0;
            // Try to load from cache as fallback
            android.util.Log.w(TAG, "Version check failed, trying to load from cache...");
            if (tryLoadFromCache()) {
                Log.d(TAG, "Version check failed but loaded from cache");
            } else {
                showTryAgain();
            }
        }
    }

    /**
     * Compares dotted versions part by part as integers, padding the shorter one with zeros.
     * "1.10" vs "1.8": 1 equals 1, then 10 > 8, so it returns true. "1.8.0" vs "1.8": all parts
     * are equal, so it returns false.
     */
    private static boolean isNewerVersion(String version, String current) {
        String[] a = version.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A part that is not a number throws NumberFormatException. The caller's catch block
            // then treats it as a failed version check.
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /**
     * Shows the update dialog with a Play Store button and a direct-download button. Dismissing
     * it, by any means, resumes the chain through getOption.
     */
    public void showDialog(boolean isForceUpdate, String directUrl) {
        Dialog dialog = new Dialog(this, R.style.ModernDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_application);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER; // Explicitly center the dialog

            // Adjust width and height as needed
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(lp);
        }

        ImageView imgClose = dialog.findViewById(R.id.imgClose);
        TextView btnGooglePlay = dialog.findViewById(R.id.txtGooglePlay);
        TextView btnDirectLink = dialog.findViewById(R.id.txtDirectLink);
        // A forced update hides the close icon and blocks back and outside taps, so the dialog
        // stays up and getOption is not reached.
        if (isForceUpdate) {
            imgClose.setVisibility(View.GONE);
            dialog.setCancelable(false);
        } else {
            imgClose.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }
        // Set on dismiss rather than on the close click, so the chain resumes however the dialog
        // goes away.
        dialog.setOnDismissListener(dialog1 -> getOption());
        btnDirectLink.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(directUrl)));
        });
        btnGooglePlay.setOnClickListener(v -> {
            final String appPackageName = getPackageName();
            try {
                // The market: scheme opens the store app. If nothing handles it, the error is
                // reported and the store web page opens instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                Sentry.captureException(anfe);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });
        dialog.show();
        // Apply width if needed
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Progress 99 is the final message and is typed out after a 300 ms pause. Every other value
     * replaces the tagline at once. The bar is updated in both cases.
     */
    public void setProgressLevel(String text, int progress) {
        if (progress == 99) {
            // Typewriter effect for the final message
            taglineTypewriter.setText(""); // Clear first
            taglineTypewriter.pause(300)
                    .type(text)
                    .pause()
                    .run(() -> {
                        // Typing complete
                    });
        } else {
            // Regular loading message - just set text
            taglineTypewriter.setText(text);
        }
        progressBar.setProgress(progress);
    }

    /**
     * Checks the Stunnel service status on every resume, then registers the connection receiver
     * only the first time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        StunnelIntentService.checkStatus(SplashActivity.this);
        // Registered once: each resume (after the VPN permission screen, say) must not add it again.
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;

        // On API 33 and up the receiver is registered on the application context as not exported.
        // Below that it uses LocalBroadcastManager. onDestroy must unregister through the same
        // route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter("connectionState"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));
        }
    }

    /**
     * Releases the OpenVPN binding if one exists, removes the receiver through the same API used
     * to register it, and stops a pending redirect so it cannot start MainActivity after this
     * screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (openVPNIntegrationHandler != null)
            openVPNIntegrationHandler.unbind();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().unregisterReceiver(broadcastReceiver);
        } else {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
        }
        if (redirectToHome != null)
            redirectToHome.cancel();
    }
}
