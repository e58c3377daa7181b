/*
 * Starts the stunnel service and then asks it to stop. If an OpenVPN profile name is saved, it
 * binds a handler created with the flag set to true, which takes down that profile. A RESULT_OK
 * for request 100 triggers doVpnPermissionRequest, and one for request 101 triggers disconnect.
 * The activity finishes at once when no profile is saved; otherwise it finishes through the
 * handler's callback.
 */
package base.appservice.com.sslsocks.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import base.appservice.com.sslsocks.service.StunnelIntentService;

public class ServiceStopActivity extends Activity {

    OpenVPNIntegrationHandler openVPNIntegrationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        StunnelIntentService.start(this);


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String profile = sp.getString("open_vpn_profile", "");
        // A blank or whitespace-only profile name leaves the handler null, so only the stunnel
        // service is stopped.
        if (profile.trim().length() > 0) {
            openVPNIntegrationHandler =
                    new OpenVPNIntegrationHandler(this,
                            () -> finish(), profile, true);
            openVPNIntegrationHandler.bind();
        }

        // The stop is sent after the handler's bind call, whether or not a profile exists.
        stopService(new Intent(this, StunnelIntentService.class));

        if (openVPNIntegrationHandler == null) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (openVPNIntegrationHandler != null)
                    openVPNIntegrationHandler.doVpnPermissionRequest();
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // Unlike the shortcut activity, a successful request 101 disconnects the profile
                // instead of connecting it.
                if (openVPNIntegrationHandler != null)
                    openVPNIntegrationHandler.disconnect();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This releases the binding made in onCreate, if any.
        if (openVPNIntegrationHandler != null) openVPNIntegrationHandler.unbind();
    }
}
