/*
 * Starts each tunnel service of the app under Robolectric and checks that bytes, or OpenVPN
 * connection states, get through to peers on the loopback. Robolectric only records started
 * services, so run takes the next start intent of a class off the queue and drives the service by
 * hand, and receiver collects the connectionState broadcasts into states for waitFor to poll while
 * it idles the main looper. Every peer socket, server, process and service goes into open, which
 * tearDown closes after stopping the OpenVPN thread. peers holds each socket the echo servers
 * accept, so a test can tell by its local port which server a connection reached.
 */
package base.appservice.com.tunnels;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import base.appservice.com.MainActivity;
import base.appservice.com.R;
import base.appservice.com.TestSupport;
import base.appservice.com.fragments.ConnectedFragment;
import base.appservice.com.fragments.HomeFragment;
import base.appservice.com.models.response.ServerResponse;
import base.appservice.com.services.SSHManagerService;
import base.appservice.com.sslsocks.Constants;
import base.appservice.com.sslsocks.gui.ServiceShortcutActivity;
import base.appservice.com.sslsocks.service.*;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.PrefUtils;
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
import org.robolectric.shadows.ShadowVpnService;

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
        // Set in a static block, before any test runs, for the DNS proxy to use as its primary and
        // secondary servers; dnsProxyFallsBackToSecondary relies on these two addresses.
        System.setProperty("localdns.primary", "127.0.0.2");
        System.setProperty("localdns.secondary", "127.0.0.3");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * These lists are written from accept threads and from the broadcast receiver while the test
     * thread reads them, hence copy-on-write lists.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final List<Socket> peers = new CopyOnWriteArrayList<>();
    private final List<String> states = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        // The OpenVPN thread is stopped before the peers it talks to are closed.
        OpenVPNThread.stop();
        for (Closeable c : open) c.close();
    }

    @Test
    public void stunnelCarriesBytesAndOpenVpnOverIt() throws Exception {
        // The server item's stunnel port is a stunnel server in front of an echo server.
        ServerResponse.Data.Items item = item("ip:'127.0.0.1',stunnel_port:" + stunnelServer(echoServer()));
        // True once stunnelServer has copied the executable into the folder set as the app's
        // native library directory.
        assertTrue(StunnelProcessManager.checkStunnel(app));
        StunnelProcessManager.changeConfigContent(app, item);
        ServiceController<StunnelIntentService> stunnel = Robolectric.buildService(StunnelIntentService.class).create().startCommand(0, 1);
        open.add(stunnel::destroy);
        assertTrue(StunnelIntentService.checkStatus(app));
        // Bytes sent to the local port go through the app's stunnel and the server's stunnel to
        // the echo server and come back the same way.
        assertEquals("ping", roundTrip(StunnelProcessManager.LOCAL_PORT));

        receiver();
        // The mode name "Stunnel" is kept in lower case as the protocol.
        new VpnManager("Stunnel", item, Robolectric.buildActivity(Activity.class).setup().get()).startVpn();
        assertEquals("stunnel", VpnManager.protocol);
        // run throws away start intents of other classes, so services are run in the order
        // VpnManager started them: the stunnel service first, then OpenVPN.
        run(StunnelIntentService.class);
        run(OpenVPNService.class);
        waitFor(() -> states.contains("CONNECTED"));

        // Ending the stunnel service ends its process, and OpenVPN then reports DISCONNECTED.
        stunnel.destroy();
        waitFor(() -> !StunnelIntentService.checkStatus(app) && states.contains("DISCONNECTED"));
    }

    @Test
    public void changeOfLocationOverStunnelConnectsToTheNewServer() throws Exception {
        int toronto = echoServer(), saoPaulo = echoServer();
        // The new location's TLS port is kept to check the rewritten stunnel config.
        int saoPauloTls = stunnelServer(saoPaulo);
        changeLocation("master", "stunnel_port:" + stunnelServer(toronto), "stunnel_port:" + saoPauloTls, StunnelIntentService.class, saoPaulo);
        // The app's stunnel config now connects to the new location's TLS port.
        assertTrue(Files.readString(new File(app.getFilesDir(), Constants.CONFIG).toPath()).contains("connect = 127.0.0.1:" + saoPauloTls));
    }

    @Test
    public void changeOfLocationOverSshConnectsToTheNewServer() throws Exception {
        // One SSH server, on a port of its own choosing, serves both locations.
        int ssh = sshServer(0).getPort(), toronto = echoServer(), saoPaulo = echoServer();
        // These credentials are the only ones the authenticator of sshServer accepts.
        String account = ",ssh_port:" + ssh + ",ssh_username:'tunnel',ssh_password:'secret'";
        changeLocation("king", "openvpn_port:" + toronto + account, "openvpn_port:" + saoPaulo + account, SSHManagerService.class, saoPaulo);
    }

    // Connects MainActivity to the first server in this protocol mode, then moves the connection to
    // the second from the server list; it must end connected at the second (whose OpenVPN port is
    // newRemote) without a DISCONNECTED.
    private void changeLocation(String mode, String from, String to, Class<? extends Service> tunnel, int newRemote) throws Exception {
        // This class has no setUp, so each location test resets the shared state and loads the
        // data here.
        TestSupport.reset();
        Constant.USER_IS_SUBSCRIBE = true;
        TestSupport.loadData(TestSupport.apiData());
        // The protocol mode is read from preferences when MainActivity builds its screens, so it
        // is stored before the build.
        PrefUtils.saveToPrefs(app, HomeFragment.PREF_PROTOCOL_MODE, mode);
        // A null prepare result means the VPN permission is already granted, so no permission
        // screen comes up.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        receiver();
        main.newServer(item("id:1,city:'Toronto',country:{name:'Canada'},ip:'127.0.0.1'," + from));
        // The tunnel service started for the first server runs before OpenVPN, whose connection
        // goes through it.
        open.add(run(tunnel)::destroy);
        run(OpenVPNService.class);
        waitFor(() -> states.contains("CONNECTED"));

        // Cleared so that only states after the switch count.
        states.clear();
        main.selectServer(item("id:2,city:'Sao Paulo',country:{name:'Brazil'},ip:'127.0.0.1'," + to));
        // As it may happen on a device: OpenVPN connects through the old tunnel before the new one
        // replaces it, and that connection then drops.
        Intent newTunnel = shadowOf(app).getNextStartedService();
        // OpenVPN is run before the new tunnel service, so it first connects through the tunnel of
        // the old location.
        run(OpenVPNService.class);
        waitFor(() -> states.contains("CONNECTED"));
        open.add(Robolectric.buildService(tunnel, newTunnel).create().startCommand(0, 1)::destroy);
        // An accepted socket's local port is its server's port, so a peer with newRemote shows
        // that a connection reached the new location.
        waitFor(() -> peers.stream().anyMatch(peer -> peer.getLocalPort() == newRemote));
        // No DISCONNECTED may be reported anywhere in the switch.
        assertFalse(states.contains("DISCONNECTED"));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof ConnectedFragment);
        assertEquals("Sao Paulo", ((TextView) shown.requireView().findViewById(R.id.tvCityName)).getText().toString());
    }

    @Test
    public void sshForwardCarriesBytes() throws Exception {
        SshServer sshd = sshServer(0);
        SSHManager.setCredentials("tunnel", "secret");
        // A local forward on SSHManager.LOCAL_PORT through the SSH server to the echo server.
        SSHManager.init("127.0.0.1", "" + sshd.getPort(), "127.0.0.1", "" + echoServer(), app);
        SSHManager.connectToSSH();
        assertTrue(SSHManager.getSession().isConnected());
        assertEquals("ping", roundTrip(SSHManager.LOCAL_PORT));
        SSHManager.closeSSH();
        // closeSSH also clears the session.
        assertNull(SSHManager.getSession());
    }

    @Test
    public void sshWatchdogReconnectsThenStopsAfterThreeRetries() throws Exception {
        // A fixed port, so that a server started again later listens where the session reconnects.
        int port = TestSupport.freePort();
        SshServer sshd = sshServer(port);
        receiver();
        // In the "sager" mode the item needs the SSH port and account as well as the OpenVPN port.
        new VpnManager("sager", item("ip:'127.0.0.1',ssh_port:" + port + ",openvpn_port:" + echoServer()
                + ",ssh_username:'tunnel',ssh_password:'secret'"),
                Robolectric.buildActivity(Activity.class).setup().get()).startVpn();
        ServiceController<SSHManagerService> ssh = run(SSHManagerService.class);
        run(OpenVPNService.class);
        waitFor(() -> states.contains("CONNECTED"));

        sshd.stop(true);
        waitFor(() -> !SSHManager.getSession().isConnected());
        // A new server on the same port; the old one stays in open and is closed again at the end.
        sshd = sshServer(port);
        // The watchdog's first check, 5 s after the start, finds the session lost and reconnects.
        waitFor(() -> SSHManager.getSession().isConnected());
        assertEquals("ping", roundTrip(SSHManager.LOCAL_PORT));

        // With the peer gone for good, the checks at 25, 45 and 65 s retry and the one at 85 s
        // stops the service.
        sshd.stop(true);
        // Polls the stopped services for up to 100 s, keeping the last one taken off the queue,
        // until it names SSHManagerService.
        Intent stopped = null;
        for (long end = System.currentTimeMillis() + 100000; System.currentTimeMillis() < end
                && (stopped == null || !stopped.getComponent().getClassName().equals(SSHManagerService.class.getName())); ) {
            Thread.sleep(500);
            Intent next = shadowOf(app).getNextStoppedService();
            if (next != null) stopped = next;
        }
        assertEquals(SSHManagerService.class.getName(), stopped.getComponent().getClassName());
        ssh.destroy();
        // Destroying the service also clears the session.
        assertNull(SSHManager.getSession());
    }

    @Test
    public void secondSshStartReplacesTheWatchdog() throws Exception {
        // Nothing listens on the port, so the session never connects and the watchdog stays
        // scheduled.
        Intent start = new Intent(app, SSHManagerService.class).putExtra("host", "127.0.0.1")
                .putExtra("port", "" + TestSupport.freePort()).putExtra("remoteIP", "127.0.0.1").putExtra("remotePort", "1");
        ServiceController<SSHManagerService> ssh = Robolectric.buildService(SSHManagerService.class, start).create().startCommand(0, 1);
        open.add(ssh::destroy);
        // The watchdog timer is private, so it is read by reflection.
        java.lang.reflect.Field watchdog = SSHManagerService.class.getDeclaredField("retryToConnectTimer");
        watchdog.setAccessible(true);
        Timer first = (Timer) watchdog.get(ssh.get());
        // A second start, with start id 2, must cancel the first timer when it sets up its own.
        ssh.startCommand(0, 2);
        // A cancelled Timer takes no more tasks.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }

    @Test
    public void dnsProxyFallsBackToSecondary() throws Exception {
        // Only the secondary answers at first: nothing listens on the primary address yet, so the
        // proxy must fall back.
        dnsResponder("127.0.0.3");
        LocalDnsProxy.getInstance().start(null);
        try {
            assertEquals("127.0.0.3:query", dnsQuery());
            // Once the primary answers, the proxy uses it again.
            dnsResponder("127.0.0.2");
            assertEquals("127.0.0.2:query", dnsQuery());
        } finally {
            LocalDnsProxy.getInstance().stop();
        }
    }

    @Test
    public void shortcutConnectsProfile() throws Exception {
        // The stored profile's remote is an echo server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("open_vpn_profile", profile(echoServer())).commit();
        ServiceShortcutActivity shortcut = Robolectric.buildActivity(ServiceShortcutActivity.class).setup().get();
        // The VPN permission is asked with request code 101, and the user grants it.
        ShadowActivity shadow = shadowOf(shortcut);
        // The permission is granted, after which the shortcut starts the VPN service and finishes.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(shortcut.isFinishing());
        run(OpenVPNService.class);
        // OpenVPNService.getStatus is static, so no receiver is needed here.
        waitFor(() -> OpenVPNService.getStatus().equals("CONNECTED"));
    }

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Exceptions end the thread quietly; a responder's loop ends this way when its socket is
     * closed.
     */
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
        // The config is the profile turned into a quoted JSON string, with a remote on port 1;
        // Gson's lenient reading accepts the unquoted names and single-quoted values in fields.
        return gson.fromJson("{" + fields + ",config:" + gson.toJson(profile(1)) + "}", ServerResponse.Data.Items.class);
    }

    // Runs the next started service of this class, as Android would.
    private <T extends Service> ServiceController<T> run(Class<T> service) {
        // Start intents of other classes are taken off the queue and dropped; when the queue runs
        // empty, getNextStartedService returns null and the loop ends in an exception.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    // Records "connectionState" broadcasts, registered as SplashActivity does.
    private void receiver() {
        // Registered on the application as not exported, so it gets the app's own broadcasts.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("connectionState"), Context.RECEIVER_NOT_EXPORTED);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sleeps and then idles the main looper, so broadcasts delivered on the main thread reach
        // states; gives up after 15 s.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails here with the condition still
        // false.
        assertTrue(condition.getAsBoolean());
    }

    private int echoServer() throws Exception {
        // Each accepted socket is added to peers before the echo starts.
        ServerSocket server = TestSupport.echoServer(peers::add);
        open.add(server);
        return server.getLocalPort();
    }

    // Debian's stunnel in server mode in front of the target port, and the app's copy of the
    // executable where installing the app would put it; returns the TLS port.
    private int stunnelServer(int target) throws Exception {
        // A new folder on each call, so two stunnel servers in one test keep separate certificates
        // and configs.
        String dir = tmp.newFolder().getPath();
        // A self-signed certificate and key without a passphrase; openssl must exit with 0.
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj",
                "/CN=localhost", "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem").start().waitFor());
        int tls = TestSupport.freePort();
        File conf = new File(dir, "server.conf"), exe = new File(tmp.getRoot(), Constants.EXECUTABLE);
        // An empty pid and foreground mode keep stunnel a child of the test, so destroying the
        // process ends it.
        Files.writeString(conf.toPath(), "foreground = yes\npid =\n[s]\naccept = 127.0.0.1:" + tls + "\nconnect = 127.0.0.1:"
                + target + "\ncert = " + dir + "/cert.pem\nkey = " + dir + "/key.pem\n");
        open.add(new ProcessBuilder("/usr/bin/stunnel4", conf.getPath()).start()::destroy);
        // Copied once into the temporary root, which then becomes the app's native library
        // directory.
        if (!exe.exists()) Files.copy(new File("/usr/bin/stunnel4").toPath(), exe.toPath());
        app.getApplicationInfo().nativeLibraryDir = exe.getParent();
        return tls;
    }

    private static String roundTrip(int port) throws Exception {
        // Retries every 200 ms for up to 10 s, since the tunnel may not listen yet; returns "" on
        // timeout, so the caller's assertEquals fails with the difference.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(3000);
                s.getOutputStream().write("ping".getBytes());
                // readNBytes waits for four bytes or the end of the stream; the 3 s socket timeout
                // ends a stalled wait.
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
        // The host key file sits in the temporary root, so a server started again on the same port
        // keeps the same key.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey").toPath()));
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("tunnel") && password.equals("secret"));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        open.add(sshd);
        return sshd;
    }

    private void dnsResponder(String ip) throws Exception {
        // Binds UDP port 53 on the given loopback address.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, 53));
        open.add(socket);
        thread(() -> {
            while (true) {
                DatagramPacket query = new DatagramPacket(new byte[512], 512);
                socket.receive(query);
                // Each answer is prefixed with the responder's address, so the test can tell which
                // server answered.
                byte[] answer = (ip + ":" + new String(query.getData(), 0, query.getLength())).getBytes();
                socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            }
        });
    }

    private static String dnsQuery() throws Exception {
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(8000);
            // The query goes to the proxy's local port, not to a responder.
            client.send(new DatagramPacket("query".getBytes(), 5, new InetSocketAddress("127.0.0.1", LocalDnsProxy.LOCAL_DNS_PORT)));
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            client.receive(answer);
            return new String(answer.getData(), 0, answer.getLength());
        }
    }
}
