// Stand-in for the OpenVPN engine's service (de.blinkt.openvpn.core.OpenVPNService). The engine and
// the tun device are not rebuilt: it opens a TCP connection to the "remote <host> <port>" of the
// profile it is started with, reports CONNECTED through the "connectionState" broadcast once the
// remote has answered, connects again when the connection drops, reports DISCONNECTED when that
// fails, and runs LocalDnsProxy while the connection is up.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVPNService extends VpnService {

    public static final String EXTRA_CONFIG = "de.blinkt.openvpn.core.CONFIG";
    private static final String TAG = "OpenVPNService";
    public static boolean autoConnect;
    private static volatile String status = "DISCONNECTED";
    private static OpenVPNService instance;
    private static Socket socket;
    // Raised by every start and stop, so that an older connection attempt gives up silently.
    private static int attempt;

    public static String getStatus() {
        return status;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String config = intent == null ? null : intent.getStringExtra(EXTRA_CONFIG);
        int current;
        synchronized (OpenVPNService.class) {
            instance = this;
            current = ++attempt;
            closeSocket();
        }
        new Thread(() -> run(config, current), "OpenVPN").start();
        return START_NOT_STICKY;
    }

    private void run(String config, int current) {
        Matcher remote = Pattern.compile("(?m)^\\s*remote\\s+(\\S+)\\s+(\\d+)").matcher(config == null ? "" : config);
        String host = remote.find() ? remote.group(1) : null;
        int port = host == null ? 0 : Integer.parseInt(remote.group(2));
        Socket s = host == null ? null : connect(host, port);
        synchronized (OpenVPNService.class) {
            if (current != attempt) {
                closeQuietly(s);
                return;
            }
            if (s == null) {
                setStatus("DISCONNECTED");
                stopSelf();
                return;
            }
            socket = s;
            LocalDnsProxy.getInstance().start(this);
            setStatus("CONNECTED");
        }
        // As the engine does on a connection reset, a dropped connection is made again to the same
        // remote; only when that fails does the service report DISCONNECTED and stop.
        while (true) {
            try {
                byte[] buffer = new byte[4096];
                while (s.getInputStream().read(buffer) >= 0) {
                    // Only the end of the connection matters.
                }
            } catch (IOException ignored) {
            }
            synchronized (OpenVPNService.class) {
                if (current != attempt) return;
            }
            s = connect(host, port);
            synchronized (OpenVPNService.class) {
                if (current != attempt) {
                    closeQuietly(s);
                    return;
                }
                if (s == null) {
                    stop();
                    return;
                }
                socket = s;
            }
        }
    }

    /**
     * Connects and waits for the server to answer a few bytes (the peers echo them), in up to ten
     * tries: the local end of a tunnel (stunnel, SSH forward) may need a moment to come up.
     */
    private static Socket connect(String host, int port) {
        byte[] hello = "hello".getBytes();
        for (int i = 0; i < 10; i++) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 5000);
                s.setSoTimeout(5000);
                s.getOutputStream().write(hello);
                if (Arrays.equals(s.getInputStream().readNBytes(hello.length), hello)) {
                    s.setSoTimeout(0);
                    return s;
                }
                Log.w(TAG, host + ":" + port + " did not answer");
            } catch (IOException e) {
                Log.w(TAG, "connect to " + host + ":" + port + " failed: " + e.getMessage());
            }
            closeQuietly(s);
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }
        return null;
    }

    public static void stop() {
        OpenVPNService service;
        synchronized (OpenVPNService.class) {
            attempt++;
            closeSocket();
            service = instance;
        }
        LocalDnsProxy.getInstance().stop();
        setStatus("DISCONNECTED");
        if (service != null) service.stopSelf();
    }

    private static void closeSocket() {
        closeQuietly(socket);
        socket = null;
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    private static void setStatus(String state) {
        status = state;
        OpenVPNService service = instance;
        if (service == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent("connectionState").putExtra("state", state);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.sendBroadcast(intent.setPackage(service.getPackageName()));
            } else {
                LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        synchronized (OpenVPNService.class) {
            if (instance == this) instance = null;
        }
        super.onDestroy();
    }
}
