/*
 * Drives the profile, settings, auto-connect guide and notification screens under Robolectric, and
 * checks the purchase signature helper. Each test starts from TestSupport.reset and the options
 * and free servers loaded from a fresh copy of the API data, so no test sees what another left in
 * Constant. Only the notification test starts the local API; it logs in over OkHttp for a token
 * and stores that token and a device id in preferences before building the screen. tearDown stops
 * that server if one was started and clears OpenVPNService.autoConnect, which the settings test
 * turns on.
 */
package base.appservice.com.activities;

import static base.appservice.com.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import base.appservice.com.R;
import base.appservice.com.TestSupport;
import base.appservice.com.models.response.NotificationResponse;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.PrefUtils;
import base.appservice.com.utils.Security;
import base.appservice.host.ApiServer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set only by the notification test, and nulled there after it stops the server itself, so
     * tearDown stops a running server at most once.
     */
    private ApiServer api;

    @Before
    public void setUp() throws IOException {
        // Reset comes first because loadData only overwrites the options, the free servers and the
        // fast server.
        TestSupport.reset();
        TestSupport.loadData(TestSupport.apiData());
    }

    @After
    public void tearDown() {
        if (api != null) api.stop();
        // autoConnect is a static that the settings click sets to true; left set, it would carry
        // into later tests in the same JVM.
        OpenVPNService.autoConnect = false;
    }

    @Test
    public void profileSwitchesThemeAndOpensItsLinks() {
        // setup() runs create, start and resume, so the views exist and their click listeners are
        // bound before the clicks below.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.imgTheme).performClick();
        // One click both stores KEY_DARK as true and switches the process-wide default night mode.
        assertTrue((Boolean) PrefUtils.getFromPrefs(profile, Constant.KEY_DARK, false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static in AppCompat, so it is put back to NO at once and later
        // activities do not start dark.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        profile.findViewById(R.id.txtSettings).performClick();
        // getNextStartedActivity takes the started intents off a queue in order, so each click is
        // followed by exactly one read; a skipped read would make the next assertion see the wrong
        // intent.
        assertEquals(SettingActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.txtSupport).performClick();
        assertEquals("mailto:support@appservice.example", shadowOf(profile).getNextStartedActivity().getDataString());
        profile.findViewById(R.id.txtPrivacyAndPolicy).performClick();
        assertEquals(profile.getString(R.string.privacy_url), shadowOf(profile).getNextStartedActivity().getDataString());
        profile.findViewById(R.id.cardTelegram).performClick();
        assertEquals(profile.getString(R.string.telegram_url), shadowOf(profile).getNextStartedActivity().getDataString());
        profile.findViewById(R.id.txtShare).performClick();
        // The share click starts a chooser; the intent that carries the text is inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(profile.getString(R.string.share_message)));

        // Back first closes the loading overlay, then the screen.
        View overlay = profile.findViewById(R.id.cardProgress);
        // Made visible by hand to stand for a load in progress.
        overlay.setVisibility(View.VISIBLE);
        profile.onBackPressed();
        // The overlay does not hide at once, so the looper runs until it is GONE, for up to 2 s.
        idleUntil(() -> overlay.getVisibility() == View.GONE, 2000);
        // The first back press was spent on the overlay and the screen stays open; only the second
        // finishes it.
        assertFalse(profile.isFinishing());
        profile.onBackPressed();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void settingsSwitchKeepsAutoConnectAndOpensTheGuide() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchCompat autoConnect = settings.findViewById(R.id.switchAuthConnect);
        // Each Robolectric test gets a fresh application and preferences, so the switch starts
        // off.
        assertFalse(autoConnect.isChecked());
        autoConnect.performClick();
        assertTrue(OpenVPNService.autoConnect);
        // The switch state also persists in preferences under AUTO_CONNECT.
        assertTrue((Boolean) PrefUtils.getFromPrefs(settings, Constant.AUTO_CONNECT, false));

        settings.findViewById(R.id.txtAutoConnectGuide).performClick();
        Intent guide = shadowOf(settings).getNextStartedActivity();
        assertEquals(AutoConnectActivity.class.getName(), guide.getComponent().getClassName());
        // The guide is built from the captured intent, so it gets whatever extras the settings
        // screen put in.
        AutoConnectActivity guideScreen = Robolectric.buildActivity(AutoConnectActivity.class, guide).setup().get();
        View slider = guideScreen.findViewById(R.id.image_slider);
        // visibleText returns the text of the first shown TextView in the slider, which is the
        // current slide; a click advances it from the first step to the second.
        assertTrue(visibleText(slider).startsWith("1. Open your device's Setting"));
        slider.performClick();
        assertTrue(visibleText(slider).startsWith("2. Find"));
        guideScreen.findViewById(R.id.btnOpenSettings).performClick();
        // This action opens the system VPN settings.
        assertEquals("android.net.vpn.SETTINGS", shadowOf(guideScreen).getNextStartedActivity().getAction());
    }

    /**
     * Walks the views depth first and returns the first non-empty text of a shown TextView, or ""
     * when there is none; isShown needs the view and all its ancestors visible, so hidden slides
     * are skipped.
     */
    private static String visibleText(View view) {
        if (view instanceof TextView && view.isShown()) return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = visibleText(group.getChildAt(i));
                if (!text.isEmpty()) return text;
            }
        }
        return "";
    }

    @Test
    public void notificationTapIsRecordedReadByTheApi() throws Exception {
        // A separate copy from the one setUp loads; the server serves this one, and the
        // notification list below is read from it.
        Path data = TestSupport.apiData();
        api = TestSupport.startApi(data);
        // Filled directly from the file the API serves, as the splash chain would have left it.
        Constant.notificationList = new Gson().fromJson(Files.readString(data.resolve("notifications.json")),
                new TypeToken<java.util.ArrayList<NotificationResponse.Data.Item>>() {}.getType());
        // The token the splash screen would have fetched.
        okhttp3.Response login = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(api.baseUrl() + "login")
                .post(okhttp3.RequestBody.create("{\"username\":\"YOUR_API_USERNAME\",\"password\":\"YOUR_API_PASSWORD\"}", okhttp3.MediaType.get("application/json"))).build()).execute();
        // The token sits at data.token in the login answer.
        String token = com.google.gson.JsonParser.parseString(login.body().string()).getAsJsonObject().getAsJsonObject("data").get("token").getAsString();
        PrefUtils.saveToPrefs(RuntimeEnvironment.getApplication(), "TOKEN", token);
        PrefUtils.saveToPrefs(RuntimeEnvironment.getApplication(), "UUID", "device-1");

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvNotification);
        // The RecyclerView binds its rows on the looper, so the looper runs until the row at
        // position 1 exists, for up to 5 s.
        idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null, 5000);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("New servers", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        // Tapping the second row reports it read; the server records it as id 2 for device-1.
        row.performClick();
        idleUntil(() -> api.isRead("device-1", 2), 5000);
        // Only the tapped notification is recorded; id 1 was never tapped.
        assertFalse(api.isRead("device-1", 1));

        // With the server gone, tapping the first row fails and the screen answers with a toast
        // instead of a record.
        api.stop();
        api = null;
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleUntil(() -> "Server is unreachable".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void verifyPurchaseChecksTheSignature() throws Exception {
        // A new RSA key pair each run, so the test depends on no stored key.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // verifyPurchase takes the public key as Base64 text of its X.509 encoding, without line
        // breaks.
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        // SHA1withRSA must match what verifyPurchase checks with, or the valid case below would be
        // false.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"orderId\":\"1\"}".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        // The same data verifies, and data changed by one character does not, with the same
        // signature.
        assertTrue(Security.verifyPurchase(publicKey, "{\"orderId\":\"1\"}", signature));
        assertFalse(Security.verifyPurchase(publicKey, "{\"orderId\":\"2\"}", signature));
        // A key string that is no valid encoded public key makes verifyPurchase throw IOException
        // instead of returning false.
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", "{\"orderId\":\"1\"}", signature));
    }
}
