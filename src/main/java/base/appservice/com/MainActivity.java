/*
 * Drives the connection flow. onCreate either restores a running tunnel into the connected screen,
 * or shows home and may auto-connect to the saved server. A connect shows the connecting screen
 * and hands the server and the protocol to a fresh VpnManager. The tunnel's state comes back as
 * connectionState broadcasts, which swap in the connected or home fragment and load the matching
 * interstitial. Constant.VPN_CONNECTED is the shared flag that the receiver, selectServer and
 * newServer read to decide whether to start, replace or ignore a connection. The server field is
 * the one choice that the list, the home screen and VpnManager all use.
 */
package base.appservice.com;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.appservice.com.activities.NotificationActivity;
import base.appservice.com.activities.ProfileActivity;
import base.appservice.com.adapters.ServerAdapter;
import base.appservice.com.fragments.ConnectedFragment;
import base.appservice.com.fragments.ConnectingFragment;
import base.appservice.com.fragments.HomeFragment;
import base.appservice.com.models.requests.ServerRequest;
import base.appservice.com.models.response.ServerResponse;
import base.appservice.com.retrofit.APIInterface;
import base.appservice.com.retrofit.RetrofitInit;
import base.appservice.com.services.SSHManagerService;
import base.appservice.com.sslsocks.service.StunnelIntentService;
import base.appservice.com.utils.AES256Manager;
import base.appservice.com.utils.AdsInterface;
import base.appservice.com.utils.AdsManager;
import base.appservice.com.utils.CalculateEdgeToEdge;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.DialogManager;
import base.appservice.com.utils.OfflineDataManager;
import base.appservice.com.utils.PrefUtils;
import base.appservice.com.utils.VpnManager;
import base.appservice.com.utils.ssh.SSHManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the home, connecting and connected screens, the server list, and the connection itself.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * The chosen server, set by selectServer, newServer or the restore in onCreate, and saved as
     * JSON once connected.
     */
    public ServerResponse.Data.Items server;
    public ServerAdapter serverAdapter;
    public ImageView checkboxSelected, imgUncheck;
    public boolean beforeConnectAdsShowed = false;
    public Dialog progressDialog;
    /**
     * Replaced by showConnected, its only later assignment, so it refers to the connected screen
     * shown last.
     */
    public ConnectedFragment connectedFragment = new ConnectedFragment();
    /**
     * Stays null when onCreate takes the restore path, which is why selectServer checks it before
     * use.
     */
    HomeFragment homeFragment;
    View layoutServerList;
    /**
     * A new instance is built for each connect attempt and kept here so onActivityResult calls
     * startVpn on that same instance.
     */
    VpnManager vpnManager;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // VPN_CONNECTED guards against repeats: a second CONNECTED broadcast for the same
            // tunnel finds the flag true and is dropped.
            if ("CONNECTED".equals(intent.getStringExtra("state")) && !Constant.VPN_CONNECTED) {
                onConnected();
            } else if ("DISCONNECTED".equals(intent.getStringExtra("state")) && !(currentFragment() instanceof HomeFragment)) {
                onDisconnected();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        CalculateEdgeToEdge.calculateInsets(this, R.id.main_root);
        progressDialog = new DialogManager().createModernLoadingDialog(this, "Securing your connection...");
        layoutServerList = findViewById(R.id.layoutServerList);
        checkboxSelected = findViewById(R.id.checkboxSelected);
        imgUncheck = findViewById(R.id.imgUncheck);
        // The adapter keeps a reference to Constant.freeServices itself, so performBackgroundSync
        // refills that list in place rather than replacing it.
        serverAdapter = new ServerAdapter(Constant.freeServices, this);
        RecyclerView rvServers = findViewById(R.id.rvServers);
        rvServers.setLayoutManager(new LinearLayoutManager(this));
        rvServers.setAdapter(serverAdapter);
        findViewById(R.id.imgProfile).setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        findViewById(R.id.imgNotification).setOnClickListener(v -> startActivity(new Intent(this, NotificationActivity.class)));

        // Registered only after progressDialog is built, since onConnected shows it.
        registerStateReceiver();
        AdsManager.loadHomeBanner(this);
        AdsManager.loadBeforeConnectAd(this);
        // A tunnel the splash screen's magic step opened is not the user's connection.
        if (OpenVPNService.getStatus().equals("CONNECTED") && !VpnManager.magicVpnStarted) {
            // Reads the JSON that onConnected saved, so the connected screen shows the server the
            // tunnel was opened for.
            server = new Gson().fromJson(PrefUtils.getFromPrefs(this, "LAST_CONNECTED_SERVER", "").toString(), ServerResponse.Data.Items.class);
            // Set before showConnected so a later CONNECTED broadcast is ignored instead of
            // running onConnected a second time.
            Constant.VPN_CONNECTED = true;
            showConnected();
        } else {
            showFragment(homeFragment = new HomeFragment());
            String lastServer = (String) PrefUtils.getFromPrefs(this, Constant.LAST_SERVER, "");
            // Connect on launch is for a launch, not for a recreation (a theme change).
            if (OpenVPNService.autoConnect && !lastServer.isEmpty() && savedInstanceState == null) {
                // Goes through newServer so that server is set and VPN_CONNECTED is cleared before
                // the connect starts.
                newServer(new Gson().fromJson(lastServer, ServerResponse.Data.Items.class));
            }
        }
    }

    private void showFragment(Fragment fragment) {
        // commitNow applies the swap synchronously, so currentFragment, used by the receiver and
        // by onConnected, reports the new screen straight away.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The protocol chosen in HomeFragment's selector, or the API's protocol for Auto.
     */
    public String getEffectiveProtocol() {
        String protocol = HomeFragment.getSelectedProtocol(this);
        return protocol != null ? protocol : Constant.options.getProtocol();
    }

    public void connectTOVpn(View view) {
        // The user's connection replaces a magic tunnel, so the splash's timer must not end it.
        VpnManager.magicVpnStarted = false;
        // The connecting screen goes up first, so a DISCONNECTED broadcast from a failed attempt
        // passes the receiver's home check and brings home back.
        showFragment(new ConnectingFragment());
        AdsManager.loadConnectedNativeBanner(this);
        // The protocol is read at each connect, so a change in the selector applies to the next
        // connection.
        vpnManager = new VpnManager(getEffectiveProtocol(), server, this);
        vpnManager.connect();
    }

    /**
     * Connects to the given server; a connection that is up is replaced by the new one.
     */
    public void newServer(ServerResponse.Data.Items item) {
        // Cleared first so the receiver accepts the CONNECTED broadcast of the new tunnel; with
        // the old connection's flag still true, that broadcast would be dropped.
        Constant.VPN_CONNECTED = false;
        server = item;
        connectTOVpn(null);
    }

    public void showServerList(View view) {
        // lastSelect is matched through Items.equals, which compares only ids, so a server
        // restored from JSON still marks its row.
        serverAdapter.lastSelect = server;
        serverAdapter.notifyDataSetChanged();
        // The fast-server check and the empty box are shown as opposites of each other.
        checkboxSelected.setVisibility(Constant.isFastServerSelected ? View.VISIBLE : View.GONE);
        imgUncheck.setVisibility(Constant.isFastServerSelected ? View.GONE : View.VISIBLE);
        layoutServerList.setVisibility(View.VISIBLE);
    }

    /**
     * A row of the server list: while connected it moves the connection there, otherwise it
     * becomes the selected location.
     */
    public void selectServer(ServerResponse.Data.Items item) {
        layoutServerList.setVisibility(View.GONE);
        // A row pick is a specific location, so the fast-server choice is dropped.
        Constant.isFastServerSelected = false;
        // While connected, the pick goes through newServer and restarts the tunnel at once.
        if (Constant.VPN_CONNECTED) {
            newServer(item);
            return;
        }
        server = item;
        if (homeFragment != null && homeFragment.isAdded()) {
            homeFragment.updateDataOfServer();
        }
    }

    public void confirmDisconnect() {
        new AlertDialog.Builder(this)
                .setMessage("Do you want to disconnect?")
                .setPositiveButton("Disconnect", (dialog, which) -> {
                    // The tunnels are stopped and home is shown directly. A DISCONNECTED broadcast
                    // that follows then finds HomeFragment and is ignored.
                    stopTunnels();
                    onDisconnected();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Stops every tunnel kind, not just the protocol in use, so a disconnect needs no record of
     * which one ran.
     */
    private void stopTunnels() {
        OpenVPNThread.stop();
        stopStunnelService();
        stopService(new Intent(this, SSHManagerService.class));
        SSHManager.closeSSH();
    }

    public void stopStunnelService() {
        stopService(new Intent(this, StunnelIntentService.class));
    }

    private void onConnected() {
        Constant.VPN_CONNECTED = true;
        // Saved for the restore in onCreate when the activity is rebuilt while the tunnel is still
        // up.
        PrefUtils.saveToPrefs(this, "LAST_CONNECTED_SERVER", new Gson().toJson(server));
        // The start time is stored as milliseconds since boot, which SystemClock.elapsedRealtime
        // counts including deep sleep.
        PrefUtils.saveToPrefs(this, "dateStart", SystemClock.elapsedRealtime());
        progressDialog.show();
        Fragment connecting = currentFragment();
        // The connecting fragment's animation is stopped before that fragment is replaced.
        if (connecting instanceof ConnectingFragment) {
            ((ConnectingFragment) connecting).stopAnimation();
        }
        showConnected();
        // The after-connect interstitial is stored in AdsManager and shown by AdsManager, while
        // the after-disconnect one is shown here directly.
        AdsManager.loadAfterConnectAds(this, onInterstitialLoaded(ad -> {
            AdsManager.afterConnectInterstitialAd = ad;
            AdsManager.showAfterConnectAds(this);
        }));
    }

    private void showConnected() {
        connectedFragment = new ConnectedFragment();
        showFragment(connectedFragment);
    }

    private void onDisconnected() {
        Constant.VPN_CONNECTED = false;
        // Stored in the field so selectServer updates the home screen that is actually shown.
        showFragment(homeFragment = new HomeFragment());
        AdsManager.loadAfterDisconnectAd(this, onInterstitialLoaded(ad -> {
            AdsManager.afterDisconnectInterstitialAd = ad;
            ad.show(this);
        }));
    }

    /**
     * Hands a loaded interstitial to keepAndShow; without one the app simply goes on.
     */
    private AdsInterface onInterstitialLoaded(Consumer<InterstitialAd> keepAndShow) {
        return new AdsInterface() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                keepAndShow.accept(interstitialAd);
            }

            @Override
            public void onAdFailed() {
                Log.d(TAG, "No interstitial ad to show");
            }

            @Override
            public void swipeAds() {
                // AdsManager never asks to swap ads.
            }
        };
    }

    /**
     * Refreshes the free servers from the API after a start from the cache, and marks the cache
     * synced.
     */
    public void performBackgroundSync() {
        String token = (String) PrefUtils.getFromPrefs(this, "TOKEN", "DEFAULT_TOKEN_PLACEHOLDER");
        // Retrofit's callback executor posts to the main looper, so the callback may touch the
        // adapter directly.
        RetrofitInit.intialize(Constant.BASE_URL).create(APIInterface.class)
                .GET_SERVERS(new ServerRequest(token, Constant.SERVER_TYPE.FREE.getValue()))
                .enqueue(new Callback<ServerResponse>() {
                    @Override
                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                        // A non-2xx reply or an empty body leaves the list, the cache and the sync
                        // flag untouched; the flag is not cleared.
                        if (!response.isSuccessful() || response.body() == null) {
                            Log.w(TAG, "Background sync failed, code " + response.code());
                            return;
                        }
                        // Decrypted with this activity as context, then parsed as Data.
                        ServerResponse.Data data = new Gson().fromJson(AES256Manager.decryption(response.body().getDataEncrypted(), MainActivity.this), ServerResponse.Data.class);
                        Constant.freeServices.clear();
                        // An empty items list from the server empties the shown list as well.
                        Constant.freeServices.addAll(data.getItems());
                        serverAdapter.notifyDataSetChanged();
                        // The cache is written only after a successful parse; then the flag is
                        // cleared and the sync time is stamped.
                        OfflineDataManager offlineDataManager = new OfflineDataManager(MainActivity.this);
                        offlineDataManager.saveServers(Constant.freeServices);
                        offlineDataManager.setNeedsBackgroundSync(false);
                        offlineDataManager.updateLastSyncTime();
                    }

                    @Override
                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                        // Network or parse failures of the call leave the same state as a failed
                        // reply.
                        Log.w(TAG, "Background sync failed", t);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 1 starts the tunnel. This relies on vpnManager having
        // been set by connectTOVpn.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            vpnManager.startVpn();
        }
    }

    private void registerStateReceiver() {
        // From Android 13 the receiver is registered on the application context as not exported;
        // earlier versions use LocalBroadcastManager. onDestroy must make the same choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter("connectionState"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters through the same mechanism that registerStateReceiver chose for this
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().unregisterReceiver(broadcastReceiver);
        } else {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // An open server list is closed first instead of leaving the activity.
        if (layoutServerList.getVisibility() == View.VISIBLE) {
            layoutServerList.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }
}
