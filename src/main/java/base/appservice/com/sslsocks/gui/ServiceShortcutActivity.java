/*
 * Starts the stunnel service and, if an OpenVPN profile name is saved in preferences, binds a
 * handler that brings that profile up. The handler's callback closes the activity. This activity
 * forwards the results of requests 100 and 101 back to the handler: 100 leads to
 * doVpnPermissionRequest and 101 to connectProfile. Without a saved profile, the activity finishes
 * right away.
 */
package base.appservice.com.sslsocks.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import base.appservice.com.sslsocks.service.StunnelIntentService;

/**
 * For shortcuts
 */
public class ServiceShortcutActivity extends Activity {

    /**
     * This is null when no profile is saved. onActivityResult and onDestroy check it before use.
     */
    OpenVPNIntegrationHandler openVPNIntegrationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        StunnelIntentService.start(this);


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String profile = sp.getString("open_vpn_profile", "");
        // A blank or whitespace-only profile name skips the VPN handler entirely.
        if (profile.trim().length() > 0) {
            openVPNIntegrationHandler =
                    new OpenVPNIntegrationHandler(this,
                            () -> finish(), profile, false);
            openVPNIntegrationHandler.bind();
        }
        // With a handler, finishing is left to its callback. Without one, nothing awaits a result.
        if (openVPNIntegrationHandler == null) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for both request codes.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (openVPNIntegrationHandler != null)
                    openVPNIntegrationHandler.doVpnPermissionRequest();
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                if (openVPNIntegrationHandler != null) {
                    openVPNIntegrationHandler.connectProfile();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This releases the binding made in onCreate.
        if (openVPNIntegrationHandler != null) openVPNIntegrationHandler.unbind();
    }
}
