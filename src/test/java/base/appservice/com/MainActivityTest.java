/*
 * Robolectric tests that drive MainActivity through clicks: first-use acceptance, connecting to
 * the fast server, choosing from the server list, the protocol selector and auto-connect on
 * launch. Each test runs on data loaded by TestSupport, with the server configs pointed at a local
 * socket. The fragment shown in R.id.fragment_container tells which screen is active.
 */
package base.appservice.com;

import static base.appservice.com.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import base.appservice.com.fragments.ConnectedFragment;
import base.appservice.com.fragments.ConnectingFragment;
import base.appservice.com.fragments.HomeFragment;
import base.appservice.com.models.response.ServerResponse;
import base.appservice.com.sslsocks.Constants;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.PrefUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ServerSocket remote;

    @Before
    public void setUp() throws IOException {
        TestSupport.reset();
        // While this is true, AppOpenManager neither loads nor shows an app-open ad.
        Constant.USER_IS_SUBSCRIBE = true;
        remote = TestSupport.echoServer();
        Path data = TestSupport.apiData();
        Path servers = data.resolve("servers.json");
        // Points each config's remote line at the socket opened above, so the OpenVPN service
        // started in a test connects to it.
        Files.writeString(servers, Files.readString(servers).replace("remote 127.0.0.1 11194", "remote 127.0.0.1 " + remote.getLocalPort()));
        TestSupport.loadData(data);
    }

    @After
    public void tearDown() throws IOException {
        OpenVPNService.stop();
        // Reset because autoConnectConnectsToTheLastServerOnLaunchOnly turns it on.
        OpenVPNService.autoConnect = false;
        remote.close();
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The user grants the VPN permission, then the system starts the OpenVPN service. */
    private static void grantAndRunVpnService(MainActivity activity) {
        // Request code 1 is the one VpnManager.connect uses for the VPN permission.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started services, so the test builds and starts the OpenVPN
        // service itself with the recorded intent.
        Robolectric.buildService(OpenVPNService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void connectsToTheFastServerAndDisconnects() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View blur = activity.findViewById(R.id.blurView);
        // The blur stays until the first-use accept button is clicked, which hides it and saves
        // isFirstUse as false.
        assertEquals(View.VISIBLE, blur.getVisibility());
        activity.findViewById(R.id.btnAccept).performClick();
        assertEquals(View.GONE, blur.getVisibility());
        assertFalse((Boolean) PrefUtils.getFromPrefs(activity, "isFirstUse", true));
        assertEquals("Germany", text(activity.getWindow().getDecorView(), R.id.tvFastLocation));

        activity.findViewById(R.id.btn_connect).performClick();
        assertTrue(current(activity) instanceof ConnectingFragment);
        assertEquals("Frankfurt", text(current(activity).requireView(), R.id.tvCityName));
        grantAndRunVpnService(activity);
        // The connected screen appears only after the OpenVPN service has reached the local
        // socket; idleUntil waits up to 10000 ms for it.
        idleUntil(() -> current(activity) instanceof ConnectedFragment, 10000);

        View connected = current(activity).requireView();
        assertEquals("Frankfurt", text(connected, R.id.tvCityName));
        Chronometer chronometer = connected.findViewById(R.id.chronDuration);
        // The tick is fired by hand so the text gets set; a duration under ten seconds reads
        // 00:00:0 followed by one digit.
        chronometer.getOnChronometerTickListener().onChronometerTick(chronometer);
        assertTrue(chronometer.getText().toString().matches("00:00:0\\d"));
        assertFalse(activity.progressDialog.isShowing());
        // The last server is saved as JSON; id 1 is the Frankfurt server the fast connect used.
        assertEquals(1, new Gson().fromJson((String) PrefUtils.getFromPrefs(activity, "LAST_CONNECTED_SERVER", ""),
                base.appservice.com.models.response.ServerResponse.Data.Items.class).getId());
        assertTrue(Constant.VPN_CONNECTED);

        connected.findViewById(R.id.btn_connect).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The positive button confirms the disconnect, which leads back to the home screen with
        // the status DISCONNECTED.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> current(activity) instanceof HomeFragment, 5000);
        assertEquals("DISCONNECTED", OpenVPNService.getStatus());
        assertFalse(Constant.VPN_CONNECTED);
    }

    @Test
    public void chosenServerLeavesFastModeAndTheFastCardReturnsToIt() throws IOException {
        // A faster server at Amsterdam's location, listed after it.
        JsonObject faster = new Gson().toJsonTree(Constant.freeServices.get(2)).getAsJsonObject();
        // The copy keeps the location of the entry at index 2 but gets a new id, a lower ping and
        // its own stunnel_port, so a config written for it can be told apart.
        faster.addProperty("id", 5);
        faster.addProperty("ping", 10);
        faster.addProperty("stunnel_port", 11444);
        Constant.freeServices.add(new Gson().fromJson(faster, ServerResponse.Data.Items.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the selected-location card shows the server list and leaves fast mode.
        activity.findViewById(R.id.cardSelectedLocation).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutServerList).getVisibility());
        assertFalse(Constant.isFastServerSelected);
        RecyclerView list = activity.findViewById(R.id.rvServers);
        idleUntil(() -> list.findViewHolderForAdapterPosition(2) != null, 5000);
        // Choosing a row closes the list and shows that server's country on the card.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutServerList).getVisibility());
        assertEquals("Netherlands", text(activity.getWindow().getDecorView(), R.id.tv_country_name));

        // The fast card returns to fast mode, which picks an Amsterdam server, where the faster
        // copy was added.
        activity.findViewById(R.id.cardFastLocation).performClick();
        assertTrue(Constant.isFastServerSelected);
        assertEquals("Amsterdam", Constant.lastSelectedServer.getCity());

        activity.findViewById(R.id.cardSelectedLocation).performClick();
        // Back closes the open server list instead of leaving the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutServerList).getVisibility());
        // Master selects the stunnel protocol, as protocolSelectorChoosesTheTunnel shows, so
        // connecting writes the stunnel config checked below.
        activity.findViewById(R.id.btnProtocolMaster).performClick();
        activity.findViewById(R.id.btn_connect).performClick();
        assertTrue(current(activity) instanceof ConnectingFragment);
        assertEquals("Amsterdam", text(current(activity).requireView(), R.id.tvCityName));
        // Stunnel's config, written before the VPN permission is asked, is for that same server.
        assertTrue(Files.readString(new File(activity.getFilesDir(), Constants.CONFIG).toPath()).contains("connect = 127.0.0.1:11444"));
    }

    @Test
    public void protocolSelectorChoosesTheTunnel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved mode the protocol is openvpn; master then gives stunnel and is saved under
        // PREF_PROTOCOL_MODE, king gives sager, and auto gives openvpn again.
        assertEquals("openvpn", activity.getEffectiveProtocol());
        activity.findViewById(R.id.btnProtocolMaster).performClick();
        assertEquals("master", PrefUtils.getFromPrefs(activity, HomeFragment.PREF_PROTOCOL_MODE, ""));
        assertEquals("stunnel", activity.getEffectiveProtocol());
        activity.findViewById(R.id.btnProtocolKing).performClick();
        assertEquals("sager", activity.getEffectiveProtocol());
        activity.findViewById(R.id.btnProtocolAuto).performClick();
        assertEquals("openvpn", activity.getEffectiveProtocol());
    }

    @Test
    public void autoConnectConnectsToTheLastServerOnLaunchOnly() {
        OpenVPNService.autoConnect = true;
        // The saved last server is the entry at index 3, the New York server the launch below
        // connects to.
        PrefUtils.saveToPrefs(RuntimeEnvironment.getApplication(), Constant.LAST_SERVER, new Gson().toJson(Constant.freeServices.get(3)));
        // A recreation (a theme change) is no launch.
        ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
        assertTrue(current(recreated.get()) instanceof HomeFragment);
        assertNull(shadowOf(recreated.get()).getNextStartedActivityForResult());
        recreated.destroy();

        // A fresh launch with no saved state goes straight to connecting to the saved server.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(current(activity) instanceof ConnectingFragment);
        grantAndRunVpnService(activity);
        idleUntil(() -> current(activity) instanceof ConnectedFragment, 10000);
        assertEquals("New York", text(current(activity).requireView(), R.id.tvCityName));
    }
}
