package base.appservice.com.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import androidx.core.content.ContextCompat;

import base.appservice.com.models.response.ServerResponse;
import base.appservice.com.services.SSHManagerService;
import base.appservice.com.sslsocks.service.StunnelIntentService;
import base.appservice.com.sslsocks.service.StunnelProcessManager;
import base.appservice.com.utils.ssh.SSHManager;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Connects to one server with one protocol: "openvpn" directly, "stunnel" and "trojan" through
 * the stunnel service, any other through the SSH service's forwarded port. OpenVPN then connects
 * over that local end.
 */
public class VpnManager {

    public static String protocol = "openvpn";
    public static boolean magicVpnStarted;
    private final String vpnProtocol;
    private final ServerResponse.Data.Items server;
    private final Activity activity;

    public VpnManager(String protocol, ServerResponse.Data.Items server, Activity activity) {
        this.vpnProtocol = protocol;
        this.server = server;
        this.activity = activity;
    }

    /**
     * Asks for the VPN permission first when it is not granted yet; the activity calls startVpn()
     * when request code 1 comes back OK.
     */
    public void connect() {
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, 1);
        } else {
            startVpn();
        }
    }

    public void startVpn() {
        protocol = vpnProtocol.toLowerCase();
        String config = server.getConfig();
        if (protocol.equals("stunnel") || protocol.equals("trojan")) {
            // stunnel goes to the server this connection is for, whoever chose it.
            StunnelProcessManager.changeConfigContent(activity, server);
            StunnelIntentService.start(activity);
            config = localRemote(config, StunnelProcessManager.LOCAL_PORT);
        } else if (!protocol.equals("openvpn")) {
            SSHManager.setCredentials(server.getSsh_username(), server.getSsh_password());
            Intent intent = new Intent(activity, SSHManagerService.class)
                    .putExtra("host", server.getIp())
                    .putExtra("port", String.valueOf(server.getSsh_port()))
                    .putExtra("remoteIP", server.getIp())
                    .putExtra("remotePort", String.valueOf(server.getOpenvpn_port()))
                    .putExtra("inputExtra", "Connected to " + server.getCity());
            ContextCompat.startForegroundService(activity, intent);
            config = localRemote(config, SSHManager.LOCAL_PORT);
        }
        activity.startService(new Intent(activity, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_CONFIG, config));
    }

    private static String localRemote(String config, int port) {
        return config.replaceAll("(?m)^\\s*remote\\s+.*$", "remote 127.0.0.1 " + port);
    }
}
