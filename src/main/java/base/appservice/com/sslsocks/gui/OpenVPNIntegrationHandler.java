package base.appservice.com.sslsocks.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

/**
 * Connects or disconnects the in-process OpenVPN service with a profile, then runs done. The
 * engine is part of this app, so no engine permission (request code 100) is asked; request code
 * 101 is the VPN permission.
 */
public class OpenVPNIntegrationHandler {

    private Activity activity;
    private final Runnable done;
    private final String profile;
    private final boolean disconnect;

    public OpenVPNIntegrationHandler(Activity activity, Runnable done, String profile, boolean disconnect) {
        this.activity = activity;
        this.done = done;
        this.profile = profile;
        this.disconnect = disconnect;
    }

    public void bind() {
        doVpnPermissionRequest();
    }

    public void unbind() {
        activity = null;
    }

    public void doVpnPermissionRequest() {
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, 101);
        } else if (disconnect) {
            disconnect();
        } else {
            connectProfile();
        }
    }

    public void connectProfile() {
        activity.startService(new Intent(activity, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_CONFIG, profile));
        done.run();
    }

    public void disconnect() {
        OpenVPNThread.stop();
        done.run();
    }
}
