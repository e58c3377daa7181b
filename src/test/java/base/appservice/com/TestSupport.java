package base.appservice.com;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import base.appservice.com.models.response.OptionResponse;
import base.appservice.com.models.response.ServerResponse;
import base.appservice.com.utils.AdsManager;
import base.appservice.com.utils.Constant;
import base.appservice.host.ApiServer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * What the tests share: the API stand-in on a copy of its data, a main looper run in step with
 * real time, and the process-wide state reset between tests.
 */
public class TestSupport {

    /** A copy of stubs/api-data that a test may change. */
    public static Path apiData() throws IOException {
        Path dir = Files.createTempDirectory("api-data");
        try (Stream<Path> files = Files.list(Paths.get("stubs/api-data"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, dir.resolve(f.getFileName()));
            }
        }
        return dir;
    }

    public static ApiServer startApi(Path data) throws IOException {
        ApiServer api = ApiServer.start(0, data);
        Constant.BASE_URL = api.baseUrl();
        return api;
    }

    /** Stands for a VPN server's OpenVPN port: it echoes what each connection sends. */
    public static ServerSocket echoServer() throws IOException {
        return echoServer(s -> {
        });
    }

    /** The same, handing each accepted connection to accepted first. */
    public static ServerSocket echoServer(Consumer<Socket> accepted) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    accepted.accept(s);
                    new Thread(() -> {
                        try (s) {
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }).start();
        return server;
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Idles the main looper in step with real time until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper's clock forward. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The options and free servers of the API's data, as the splash screen leaves them. */
    public static void loadData(Path data) throws IOException {
        Gson gson = new Gson();
        Constant.options = gson.fromJson(Files.readString(data.resolve("options.json")), OptionResponse.Data.SystemSettings.class);
        JsonObject servers = JsonParser.parseString(Files.readString(data.resolve("servers.json"))).getAsJsonObject();
        Constant.freeServices = gson.fromJson(servers.get("1"), new com.google.gson.reflect.TypeToken<ArrayList<ServerResponse.Data.Items>>() {}.getType());
        for (ServerResponse.Data.Items item : Constant.freeServices) {
            if (item.isFast()) Constant.fastServer = item;
        }
    }

    public static void reset() {
        Constant.BASE_URL = "http://127.0.0.1:9/api/";
        Constant.options = null;
        Constant.freeServices = new ArrayList<>();
        Constant.fastServer = null;
        Constant.lastSelectedServer = null;
        Constant.isFastServerSelected = true;
        Constant.VPN_CONNECTED = false;
        Constant.USER_IS_SUBSCRIBE = false;
        Constant.APP_AD_TYPE = Constant.AdEnum.Admob;
        Constant.AADS_IS_ENABLED = true;
        AdsManager.homeAdBanner = null;
        AdsManager.beforeConnectInterstitialAd = null;
        AdsManager.afterConnectInterstitialAd = null;
        AdsManager.connectedNativeAd = null;
    }
}
