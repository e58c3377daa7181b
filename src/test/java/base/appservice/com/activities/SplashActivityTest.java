/*
 * Runs SplashActivity's startup chain against the local API and checks what it leaves in Constant,
 * in preferences and in the offline cache, and which screen it opens. Each test resets the shared
 * state, builds the splash, and runs the looper in real time through awaitMain until the splash
 * has started MainActivity; the intent found is kept in started so a test can build MainActivity
 * from it. Tests edit the API's data files, or stop and restart the server mid-chain, to send the
 * chain down its other paths: start from the cache, a try-again button, the update dialog, and the
 * magic VPN step.
 */
package base.appservice.com.activities;

import static base.appservice.com.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import base.appservice.com.MainActivity;
import base.appservice.com.R;
import base.appservice.com.TestSupport;
import base.appservice.com.fragments.HomeFragment;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.OfflineDataManager;
import base.appservice.com.utils.PrefUtils;
import base.appservice.com.utils.VpnManager;
import base.appservice.host.ApiServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Stopped by tearDown; tests that stop it themselves null it first, so it is never stopped
     * twice.
     */
    private ApiServer api;
    /**
     * The MainActivity intent that the last awaitMain found.
     */
    private Intent started;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (api != null) api.stop();
    }

    /**
     * setup() runs create through resume, which sets the startup chain going.
     */
    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private void awaitMain(SplashActivity splash, long timeoutMs) {
        // Cleared so an intent from an earlier launch cannot satisfy this wait.
        started = null;
        idleUntil(() -> {
            // Each poll takes one intent off the queue; intents without a component are passed
            // over, and the wait ends once the kept one names MainActivity.
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null && next.getComponent() != null) started = next;
            return started != null && started.getComponent().getClassName().equals(MainActivity.class.getName());
        }, timeoutMs);
    }

    @Test
    public void startupChainLoadsEverythingThenStartsFromCacheWhenApiIsDown() throws Exception {
        api = TestSupport.startApi(TestSupport.apiData());
        SplashActivity splash = launch();
        awaitMain(splash, 30000);

        // The chain keeps the URL that startApi set, the one of the live server.
        assertEquals(api.baseUrl(), Constant.BASE_URL);
        assertEquals("openvpn", Constant.options.getProtocol());
        // With this data: four free servers, the fast one with id 1, and two notifications.
        assertEquals(4, Constant.freeServices.size());
        assertEquals(1, Constant.fastServer.getId());
        assertEquals(2, Constant.notificationList.size());
        // The first server call carried no token: the 401 fetched one, and the list came after.
        String token = (String) PrefUtils.getFromPrefs(splash, "TOKEN", "");
        // A non-empty token shows that the 401 answer led to a login before the server list was
        // fetched again.
        assertFalse(token.isEmpty());
        assertFalse(((String) PrefUtils.getFromPrefs(splash, "UUID", "")).isEmpty());
        // A new OfflineDataManager on the same context reads what the chain stored.
        OfflineDataManager cache = new OfflineDataManager(splash);
        assertTrue(cache.hasMinimumCachedData());
        // A run in which every call succeeded leaves no background sync pending.
        assertFalse(cache.needsBackgroundSync());

        // API down on the next launch: started from the cache, marked for a background sync.
        api.stop();
        api = null;
        // Emptied so that the four servers counted after the second launch can only have come from
        // the cache.
        Constant.freeServices.clear();
        // BASE_URL still points at the stopped server, so every call of this launch fails.
        SplashActivity second = launch();
        awaitMain(second, 20000);
        assertEquals(4, Constant.freeServices.size());
        // The same cache object now reports the sync that the failed launch marked.
        assertTrue(cache.needsBackgroundSync());
    }

    @Test
    public void apiDownWithoutCacheShowsTryAgainWhichRestartsTheChain() throws Exception {
        // A free port with nothing listening, so each call fails at once; the server is started
        // later on this same port.
        int port = TestSupport.freePort();
        Constant.BASE_URL = "http://127.0.0.1:" + port + "/api/";
        SplashActivity splash = launch();
        View tryAgain = splash.findViewById(R.id.btnTryAgain);
        idleUntil(() -> tryAgain.getVisibility() == View.VISIBLE, 20000);
        // The tagline shows the failure text instead of the typewriter text.
        assertEquals("Connection failed", ((TextView) splash.findViewById(R.id.tagline_typewriter)).getText().toString());

        // Started on the port BASE_URL already names, so the unchanged URL now reaches it.
        api = ApiServer.start(port, TestSupport.apiData());
        // The click runs the chain again from its start on the same activity.
        tryAgain.performClick();
        awaitMain(splash, 30000);
        assertEquals(4, Constant.freeServices.size());
    }

    @Test
    public void startupGoesOnWhenTheMagicCallFailsOrNoServerIsListed() throws Exception {
        // No server marked fast, and the magic call answers an error status.
        Path data = TestSupport.apiData();
        Path servers = data.resolve("servers.json");
        // Every "is_fast": true in the file text becomes false; the replace only matches the exact
        // spacing used in the stub file.
        Files.writeString(servers, Files.readString(servers).replace("\"is_fast\": true", "\"is_fast\": false"));
        Files.delete(data.resolve("magic.json"));
        api = TestSupport.startApi(data);
        awaitMain(launch(), 30000);
        // Built from the splash's own intent, so it sees the extras the splash passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // Without any server marked fast, the main screen still fills the fast location, with
        // Germany for this data.
        assertEquals("Germany", ((TextView) main.findViewById(R.id.tvFastLocation)).getText().toString());

        // An empty list: the servers of the cache.
        Files.writeString(servers, "{\"1\":[]}");
        // A new empty list; the four servers afterwards come from the cache that the earlier
        // launches of this test stored.
        Constant.freeServices = new ArrayList<>();
        awaitMain(launch(), 30000);
        assertEquals(4, Constant.freeServices.size());

        // The API goes away between the notifications and the magic call.
        api.stop();
        // A new server on a new port with fresh data; startApi points BASE_URL at it.
        api = TestSupport.startApi(TestSupport.apiData());
        // Nulled so the wait below can see when this launch has fetched the notifications.
        Constant.notificationList = null;
        SplashActivity splash = launch();
        idleUntil(() -> Constant.notificationList != null, 20000);
        // Stopped as soon as the notifications are in, so the later calls fail; the chain must
        // still reach MainActivity.
        api.stop();
        api = null;
        awaitMain(splash, 30000);
    }

    @Test
    public void newerVersionShowsUpdateDialogThatOnlyAnOptionalUpdateCanClose() throws Exception {
        Path data = TestSupport.apiData();
        // A last_version of 2.0 with is_force_update false asks for an optional update.
        Files.writeString(data.resolve("version.json"), "{\"last_version\":\"2.0\",\"is_force_update\":false,\"dl_url\":\"http://127.0.0.1/app.apk\"}");
        api = TestSupport.startApi(data);
        launch();
        // The dialog appears only once the version call has answered, so the looper runs until it
        // exists.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.txtGooglePlay));
        assertNotNull(dialog.findViewById(R.id.txtDirectLink));
        assertTrue(shadowOf(dialog).isCancelable());
        // Closing the dialog lets the chain go on; options being loaded afterwards shows that it
        // did.
        dialog.findViewById(R.id.imgClose).performClick();
        idleUntil(() -> Constant.options != null, 20000);

        Files.writeString(data.resolve("version.json"), "{\"last_version\":\"2.0\",\"is_force_update\":true,\"dl_url\":\"http://127.0.0.1/app.apk\"}");
        // Nulled so the wait for this launch's options does not pass on the first launch's.
        Constant.options = null;
        Constant.BASE_URL = api.baseUrl();
        launch();
        // Waits for a dialog other than the first one, which stays the latest until the second
        // launch shows its own.
        idleUntil(() -> ShadowDialog.getLatestDialog() != dialog, 20000);
        Dialog forced = ShadowDialog.getLatestDialog();
        // A forced update hides the close button and cannot be cancelled, but still offers the
        // store link.
        assertEquals(View.GONE, forced.findViewById(R.id.imgClose).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
        assertNotEquals(null, forced.findViewById(R.id.txtGooglePlay));
    }

    @Test
    public void magicStepConnectsThroughVpnManagerThenOpensHome() throws Exception {
        // The echo server stands for the OpenVPN port of the magic server; try-with-resources
        // closes it at the end.
        try (ServerSocket remote = TestSupport.echoServer()) {
            Path data = TestSupport.apiData();
            JsonObject servers = JsonParser.parseString(Files.readString(data.resolve("servers.json"))).getAsJsonObject();
            // The fourth server of the list is reused, with its config's remote pointed at the
            // echo server.
            JsonObject item = servers.getAsJsonArray("1").get(3).getAsJsonObject();
            item.addProperty("config", "client\nremote 127.0.0.1 " + remote.getLocalPort() + "\n");
            // The magic answer lists only that server, with _aads true, which AADS_IS_ENABLED must
            // reflect afterwards.
            Files.writeString(data.resolve("magic.json"), "{\"_aads\":true,\"magic_api_iran\":true,\"magic_api_protocol\":\"openvpn\",\"items\":[" + item + "]}");
            api = TestSupport.startApi(data);
            SplashActivity splash = launch();
            // VpnManager asks for the VPN permission through startActivityForResult; peek leaves
            // the request on the queue for the next line.
            idleUntil(() -> shadowOf(splash).peekNextStartedActivityForResult() != null, 30000);
            ShadowActivity.IntentForResult permission = shadowOf(splash).getNextStartedActivityForResult();
            assertEquals(1, permission.requestCode);
            // Granting the permission makes VpnManager start OpenVPNService, whose intent is taken
            // next.
            shadowOf(splash).receiveResult(permission.intent, android.app.Activity.RESULT_OK, null);
            Intent vpn = shadowOf(splash.getApplication()).getNextStartedService();
            // Robolectric only records started services, so the service is created and started by
            // hand.
            Robolectric.buildService(OpenVPNService.class, vpn).create().startCommand(0, 1);
            awaitMain(splash, 30000);
            assertTrue(VpnManager.magicVpnStarted);
            assertTrue(Constant.AADS_IS_ENABLED);

            // The magic tunnel is not the user's connection: the main screen opens at home.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        } finally {
            // OpenVPNService and magicVpnStarted are static, so both are cleared even when an
            // assertion failed.
            OpenVPNService.stop();
            VpnManager.magicVpnStarted = false;
        }
    }
}
