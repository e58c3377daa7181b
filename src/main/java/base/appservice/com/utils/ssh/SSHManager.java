/*
 * Keeps the connection settings and the single session in static fields, so the calls have an
 * order: setCredentials and init first, then connectToSSH. getSession returns the current session
 * and closeSSH ends it. VpnManager sets the credentials and passes the host and port values to
 * SSHManagerService.
 */
package base.appservice.com.utils.ssh;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * One SSH session that forwards 127.0.0.1:LOCAL_PORT to the OpenVPN port behind the SSH server.
 */
public class SSHManager {

    private static final String TAG = "SSHManager";
    /**
     * Local port of the forward, where OpenVPN connects.
     */
    public static final int LOCAL_PORT = 11941;
    private static String host, port, remoteIP, remotePort, user, password;
    private static Session session;

    public static void setCredentials(String user, String password) {
        SSHManager.user = user;
        SSHManager.password = password;
    }

    public static void init(String host, String port, String remoteIP, String remotePort, Context context) {
        SSHManager.host = host;
        SSHManager.port = port;
        SSHManager.remoteIP = remoteIP;
        SSHManager.remotePort = remotePort;
    }

    /**
     * Replaces any earlier session. On failure the new session stays, disconnected.
     */
    public static void connectToSSH() {
        // Disconnecting the earlier session first also ends its forward on LOCAL_PORT before the
        // new session binds that port again.
        closeSSH();
        Session s = null;
        try {
            // A non-numeric port throws NumberFormatException, which this catch doesn't handle,
            // after the old session has already been closed.
            s = new JSch().getSession(user, host, Integer.parseInt(port));
            // Stored before connecting, so getSession returns this session even while connect
            // blocks for up to 10000 ms.
            session = s;
            s.setPassword(password);
            s.setConfig("StrictHostKeyChecking", "no");
            s.connect(10000);
            // The forward listens on loopback only.
            s.setPortForwardingL("127.0.0.1", LOCAL_PORT, remoteIP, Integer.parseInt(remotePort));
        } catch (JSchException e) {
            Log.e(TAG, "SSH connection failed: " + e.getMessage());
            if (s != null) s.disconnect();
        }
    }

    public static Session getSession() {
        return session;
    }

    public static void closeSSH() {
        if (session != null) session.disconnect();
        session = null;
    }
}
