package base.appservice.com.tunnels;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import base.appservice.com.models.response.ServerResponse;
import base.appservice.com.services.SSHManagerService;
import base.appservice.com.sslsocks.Constants;
import base.appservice.com.sslsocks.gui.ServiceShortcutActivity;
import base.appservice.com.sslsocks.service.*;
import base.appservice.com.utils.VpnManager;
import base.appservice.com.utils.ssh.SSHManager;

import com.google.gson.Gson;

import de.blinkt.openvpn.core.*;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.Closeable;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Each tunnel against real local peers: stunnel4, an SSH server, UDP responders, TCP servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TunnelsTest {

    static {
        System.setProperty("localdns.primary", "127.0.0.2");
        System.setProperty("localdns.secondary", "127.0.0.3");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final List<Socket> peers = new CopyOnWriteArrayList<>();
    private final List<String> states = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        OpenVPNThread.stop();
        for (Closeable c : open) c.close();
    }

    @Test
    public void stunnelCarriesBytesAndOpenVpnOverIt() throws Exception {
        String dir = tmp.getRoot().getPath();
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj",
                "/CN=localhost", "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem").start().waitFor());
        int tls = freePort();
        File conf = new File(dir, "server.conf"), exe = new File(tmp.newFolder("lib"), Constants.EXECUTABLE);
        Files.writeString(conf.toPath(), "foreground = yes\npid =\n[s]\naccept = 127.0.0.1:" + tls + "\nconnect = 127.0.0.1:"
                + echoServer() + "\ncert = " + dir + "/cert.pem\nkey = " + dir + "/key.pem\n");
        open.add(new ProcessBuilder("/usr/bin/stunnel4", conf.getPath()).start()::destroy);
        // Where installing the app would put the executable.
        Files.copy(new File("/usr/bin/stunnel4").toPath(), exe.toPath());
        app.getApplicationInfo().nativeLibraryDir = exe.getParent();
        assertTrue(StunnelProcessManager.checkStunnel(app));

        ServerResponse.Data.Items item = item("ip:'127.0.0.1',stunnel_port:" + tls);
        StunnelProcessManager.changeConfigContent(app, item);
        ServiceController<StunnelIntentService> stunnel = Robolectric.buildService(StunnelIntentService.class).create().startCommand(0, 1);
        open.add(stunnel::destroy);
        assertTrue(StunnelIntentService.checkStatus(app));
        assertEquals("ping", roundTrip(StunnelProcessManager.LOCAL_PORT));

        receiver();
        new VpnManager("Stunnel", item, Robolectric.buildActivity(Activity.class).setup().get()).startVpn();
        assertEquals("stunnel", VpnManager.protocol);
        run(StunnelIntentService.class);
        run(OpenVPNService.class);
        waitFor(() -> states.contains("CONNECTED"));

        stunnel.destroy();
        waitFor(() -> !StunnelIntentService.checkStatus(app) && states.contains("DISCONNECTED"));
    }

    @Test
    public void sshForwardCarriesBytes() throws Exception {
        SshServer sshd = sshServer(0);
        SSHManager.setCredentials("tunnel", "secret");
        SSHManager.init("127.0.0.1", "" + sshd.getPort(), "127.0.0.1", "" + echoServer(), app);
        SSHManager.connectToSSH();
        assertTrue(SSHManager.getSession().isConnected());
        assertEquals("ping", roundTrip(SSHManager.LOCAL_PORT));
        SSHManager.closeSSH();
        assertNull(SSHManager.getSession());
    }

    @Test
    public void sshWatchdogReconnectsThenStopsAfterThreeRetries() throws Exception {
        int port = freePort();
        SshServer sshd = sshServer(port);
        receiver();
        new VpnManager("sager", item("ip:'127.0.0.1',ssh_port:" + port + ",openvpn_port:" + echoServer()
                + ",ssh_username:'tunnel',ssh_password:'secret'"),
                Robolectric.buildActivity(Activity.class).setup().get()).startVpn();
        ServiceController<SSHManagerService> ssh = run(SSHManagerService.class);
        run(OpenVPNService.class);
        waitFor(() -> states.contains("CONNECTED"));

        sshd.stop(true);
        waitFor(() -> states.contains("DISCONNECTED") && !SSHManager.getSession().isConnected());
        sshd = sshServer(port);
        // The watchdog's first check, 5 s after the start, finds the session lost and reconnects.
        waitFor(() -> SSHManager.getSession().isConnected());
        assertEquals("ping", roundTrip(SSHManager.LOCAL_PORT));

        // With the peer gone for good, the checks at 25, 45 and 65 s retry and the one at 85 s
        // stops the service.
        sshd.stop(true);
        Intent stopped = null;
        for (long end = System.currentTimeMillis() + 100000; System.currentTimeMillis() < end
                && (stopped == null || !stopped.getComponent().getClassName().equals(SSHManagerService.class.getName())); ) {
            Thread.sleep(500);
            Intent next = shadowOf(app).getNextStoppedService();
            if (next != null) stopped = next;
        }
        assertEquals(SSHManagerService.class.getName(), stopped.getComponent().getClassName());
        ssh.destroy();
        assertNull(SSHManager.getSession());
    }

    @Test
    public void dnsProxyFallsBackToSecondary() throws Exception {
        dnsResponder("127.0.0.3");
        LocalDnsProxy.getInstance().start(null);
        try {
            assertEquals("127.0.0.3:query", dnsQuery());
            dnsResponder("127.0.0.2");
            assertEquals("127.0.0.2:query", dnsQuery());
        } finally {
            LocalDnsProxy.getInstance().stop();
        }
    }

    @Test
    public void openVpnStandInReportsState() throws Exception {
        receiver();
        int remote = echoServer();
        Intent start = new Intent().putExtra(OpenVPNService.EXTRA_CONFIG, profile(remote));
        Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1);
        waitFor(() -> states.contains("CONNECTED") && OpenVPNService.getStatus().equals("CONNECTED"));
        assertTrue(LocalDnsProxy.getInstance().isRunning());
        OpenVPNThread.stop();
        waitFor(() -> states.contains("DISCONNECTED") && OpenVPNService.getStatus().equals("DISCONNECTED"));
        assertFalse(LocalDnsProxy.getInstance().isRunning());

        // The peer closes this time.
        states.clear();
        Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1);
        waitFor(() -> states.contains("CONNECTED") && peers.size() == 2);
        for (Socket peer : peers) peer.close();
        waitFor(() -> states.contains("DISCONNECTED"));
        assertFalse(LocalDnsProxy.getInstance().isRunning());
    }

    @Test
    public void shortcutConnectsProfile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("open_vpn_profile", profile(echoServer())).commit();
        ServiceShortcutActivity shortcut = Robolectric.buildActivity(ServiceShortcutActivity.class).setup().get();
        // The VPN permission is asked with request code 101, and the user grants it.
        ShadowActivity shadow = shadowOf(shortcut);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(shortcut.isFinishing());
        run(OpenVPNService.class);
        waitFor(() -> OpenVPNService.getStatus().equals("CONNECTED"));
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void thread(Job job) {
        new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
            }
        }).start();
    }

    private static String profile(int port) {
        return "client\nremote 127.0.0.1 " + port + "\n";
    }

    // A server item with these JSON fields and a profile whose remote the tunnel replaces.
    private static ServerResponse.Data.Items item(String fields) {
        Gson gson = new Gson();
        return gson.fromJson("{" + fields + ",config:" + gson.toJson(profile(1)) + "}", ServerResponse.Data.Items.class);
    }

    // Runs the next started service of this class, as Android would.
    private <T extends Service> ServiceController<T> run(Class<T> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    // Records "connectionState" broadcasts, registered as SplashActivity does.
    private void receiver() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("connectionState"), Context.RECEIVER_NOT_EXPORTED);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int echoServer() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        open.add(server);
        thread(() -> {
            while (true) {
                Socket s = server.accept();
                peers.add(s);
                thread(() -> s.getInputStream().transferTo(s.getOutputStream()));
            }
        });
        return server.getLocalPort();
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String roundTrip(int port) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(3000);
                s.getOutputStream().write("ping".getBytes());
                byte[] answer = s.getInputStream().readNBytes(4);
                if (answer.length == 4) return new String(answer);
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    private SshServer sshServer(int port) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey").toPath()));
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("tunnel") && password.equals("secret"));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        open.add(sshd);
        return sshd;
    }

    private void dnsResponder(String ip) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, 53));
        open.add(socket);
        thread(() -> {
            while (true) {
                DatagramPacket query = new DatagramPacket(new byte[512], 512);
                socket.receive(query);
                byte[] answer = (ip + ":" + new String(query.getData(), 0, query.getLength())).getBytes();
                socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            }
        });
    }

    private static String dnsQuery() throws Exception {
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(8000);
            client.send(new DatagramPacket("query".getBytes(), 5, new InetSocketAddress("127.0.0.1", 53)));
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            client.receive(answer);
            return new String(answer.getData(), 0, answer.getLength());
        }
    }
}
