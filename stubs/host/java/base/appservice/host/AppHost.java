/*
 * Not part of the app: the host that starts it as a user would, under Robolectric. It starts the
 * API server stand-in and the VPN peers on 127.0.0.1, installs Debian's stunnel as the app's
 * libstunnel.so, launches SplashActivity, runs the main looper in step with real time, runs the
 * activities and services the app starts, prints each screen as it changes and takes commands
 * from standard input: tap <id or text>, back, home, open, start <activity class>, wait <seconds>,
 * screen, quit. With -Dapp.data=<folder> the app's data is restored from that folder before the
 * Application is created and saved back to it at the end, as a device keeps it between launches.
 */
package base.appservice.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.QueuedWork;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewRootImpl;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.startup.InitializationProvider;

import base.appservice.com.App;

import base.appservice.com.activities.SplashActivity;
import base.appservice.com.sslsocks.Constants;
import base.appservice.com.utils.Constant;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostApp.class, shadows = AppHost.ServiceRequests.class)
public class AppHost {
    private static final String HELP = "commands: tap <id|text>, back, home, open, start <activity class>, wait <seconds>, screen, quit";

    public static void main(String[] args) throws Exception {
        for (String dns : new String[]{"localdns.primary", "localdns.secondary"}) {
            if (System.getProperty(dns) == null) System.setProperty(dns, "127.0.0.53");
        }
        ApiServer api = ApiServer.start(Integer.getInteger("api.port", 8089),
                Paths.get(System.getProperty("api.data", "stubs/api-data")));
        AutoCloseable peers = VpnPeers.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            api.stop();
            try {
                peers.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        }));
        System.setProperty("host.baseUrl", api.baseUrl());
        System.out.println("API server at " + api.baseUrl() + "; " + HELP);
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) System.out.println("[crash] " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** Activity stack, top first; only the top one is resumed. */
    private final Deque<ActivityController<?>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private int startId;
    private int toasts;
    private String shown = "";
    private String candidate = "";
    private long candidateSince;
    private long lastIdle;
    /** After the Home button, until the app's icon is tapped. */
    private boolean inBackground;
    private int nightMode;
    private long nightModeChanged;

    /** The system's side of startService and stopService: it takes the requests in their order. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceRequests extends ShadowContextImpl {
        static final Queue<Map.Entry<Intent, Boolean>> QUEUE = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            QUEUE.add(Map.entry(service, true));
            return super.startService(service);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            QUEUE.add(Map.entry(service, false));
            return super.stopService(service);
        }
    }

    /** The app's Application, its data first restored from -Dapp.data where that is set. */
    public static class HostApp extends App {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            String saved = System.getProperty("app.data");
            if (saved != null && new File(saved).isDirectory()) copy(Paths.get(saved), getDataDir().toPath());
        }
    }

    @Test
    public void run() throws Exception {
        Constant.BASE_URL = System.getProperty("host.baseUrl");
        nightMode = AppCompatDelegate.getDefaultNightMode();
        // The startup provider that the system creates with the app: ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // Frames come at their times as the clock goes, instead of each moving the clock on.
        ShadowChoreographer.setPaused(true);
        installStunnel();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) commands.add(line.trim());
            } catch (IOException ignored) {
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        launch();
        lastIdle = System.currentTimeMillis();
        long waitUntil = 0;
        while (true) {
            step();
            String command = null;
            if (System.currentTimeMillis() < waitUntil) {
                Thread.sleep(50);
            } else {
                command = commands.poll(50, TimeUnit.MILLISECONDS);
            }
            if (command == null || command.isEmpty()) continue;
            System.out.println("> " + command);
            String[] words = command.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "tap":
                    tap(arg);
                    break;
                case "back":
                    back();
                    break;
                case "home":
                    if (!inBackground && !stack.isEmpty()) appVisible(stack.peek().pause(), false).stop();
                    inBackground = true;
                    break;
                case "open":
                    if (stack.isEmpty()) {
                        launch();
                    } else if (inBackground) {
                        appVisible(stack.peek().restart().resume(), true);
                    }
                    inBackground = false;
                    break;
                case "start":
                    // An explicit intent from a launcher shortcut or another app.
                    app.startActivity(new Intent().setClassName(app, arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "wait":
                    waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                    break;
                case "screen":
                    String screen = screen();
                    shown = key(screen);
                    System.out.print(screen);
                    break;
                case "quit":
                    quit();
                    return;
                default:
                    System.out.println(HELP);
            }
        }
    }

    /** What the launcher does when the app's icon is tapped. */
    private void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        stack.push(appVisible(Robolectric.buildActivity(SplashActivity.class, launch).setup(), true));
    }

    private static void copy(Path from, Path to) {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Puts the stunnel executable where installing the app would put its libstunnel.so. */
    private void installStunnel() throws IOException {
        File stunnel = new File("/usr/bin/stunnel4");
        if (!stunnel.canExecute()) return;
        File lib = Files.createTempDirectory("app-lib").toFile();
        File exe = new File(lib, Constants.EXECUTABLE);
        lib.deleteOnExit();
        exe.deleteOnExit();
        Files.copy(stunnel.toPath(), exe.toPath());
        exe.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    private void step() throws Exception {
        long now = System.currentTimeMillis();
        // A change of night mode recreates the activities, and recreation waits for each new
        // window's first frame, which comes only when the Choreographer is not paused. A frame
        // asked for while it was paused waits for the clock, and the new windows' frames wait
        // behind it, so the clock is first moved on to that frame.
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            nightMode = AppCompatDelegate.getDefaultNightMode();
            nightModeChanged = now;
            System.out.println("[system] night mode " + (nightMode == AppCompatDelegate.MODE_NIGHT_YES ? "on" : "off"));
            ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
        }
        ShadowChoreographer.setPaused(now - nightModeChanged > 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, now - lastIdle), TimeUnit.MILLISECONDS);
        ShadowChoreographer.setPaused(true);
        lastIdle = now;
        followActivities();
        followServices();
        List<?> shownToasts = shadowOf(app).getShownToasts();
        if (shownToasts.size() > toasts) {
            toasts = shownToasts.size();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        // Printed once it has held still for 300 ms, so that typing effects print only their result.
        String screen = screen();
        String key = key(screen);
        if (!key.equals(candidate)) {
            candidate = key;
            candidateSince = now;
        } else if (!key.equals(shown) && now - candidateSince >= 300) {
            shown = key;
            System.out.print(screen);
        }
    }

    /** A ticking Chronometer alone does not make a new screen. */
    private static String key(String screen) {
        return screen.replaceAll("(\\[Chronometer\\]).*", "$1");
    }

    private void followActivities() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            if (intent == VpnService.prepare(app)) {
                // The system's VPN consent dialog, and the user taps OK.
                System.out.println("[system] the app asks to set up a VPN connection: allowed");
                ShadowVpnService.setPrepareResult(null);
                ShadowActivity shadow = shadowOf(stack.peek().get());
                shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            } else if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("[intent] " + describe(intent));
            } else {
                ActivityController<?> top = stack.peek();
                if (top != null) top.pause();
                ActivityController<?> next = Robolectric.buildActivity(
                        Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
                if (top != null) appVisible(top, false).stop();
                stack.push(appVisible(next, true));
            }
        }
        for (ActivityController<?> controller : new ArrayList<>(stack)) {
            if (!controller.get().isFinishing()) continue;
            boolean top = controller == stack.peek();
            // A finishing top activity is paused, stopped and destroyed here before the activity
            // below is restarted and resumed. Android instead resumes the activity below right
            // after the pause, and stops and destroys the finishing one only afterwards.
            if (top) controller.pause().stop();
            controller.destroy();
            stack.remove(controller);
            if (top && !stack.isEmpty()) appVisible(stack.peek().restart().resume(), true);
        }
    }

    /** What the window manager tells an activity's window as it comes into or goes out of view. */
    private static ActivityController<?> appVisible(ActivityController<?> controller, boolean visible) {
        ViewParent root = controller.get().getWindow().getDecorView().getParent();
        if (root instanceof ViewRootImpl) ((ViewRootImpl) root).dispatchAppVisibility(visible);
        return controller;
    }

    private static String describe(Intent intent) {
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
                + (text != null ? " text=\"" + text + "\"" : "") + (target != null ? " (" + describe(target) + ")" : "");
    }

    /** Runs the services the app starts and stops, in the order it asks, as Android would. */
    private void followServices() throws Exception {
        for (Map.Entry<Intent, Boolean> request; (request = ServiceRequests.QUEUE.poll()) != null; ) {
            Intent intent = request.getKey();
            String name = intent.getComponent().getClassName();
            if (!request.getValue()) {
                ServiceController<?> controller = services.remove(name);
                if (controller != null) stop(controller, "stop");
                continue;
            }
            ServiceController<?> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            } else {
                controller.withIntent(intent);
            }
            System.out.println("[service] start " + controller.get().getClass().getSimpleName());
            // Start ids come from one counter shared by all services. Android numbers each
            // service's start requests on their own.
            controller.startCommand(0, ++startId);
        }
        services.values().removeIf(controller -> shadowOf(controller.get()).isStoppedBySelf() && stop(controller, "stopSelf"));
    }

    private static boolean stop(ServiceController<?> controller, String how) {
        System.out.println("[service] " + how + " " + controller.get().getClass().getSimpleName());
        controller.destroy();
        return true;
    }

    /** The top activity's window, then the dialogs showing over it. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (!stack.isEmpty()) windows.add(stack.peek().get().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) windows.add(dialog.getWindow().getDecorView());
        }
        return windows;
    }

    private static List<View> visible(View root) {
        List<View> views = new ArrayList<>();
        collect(root, root.getWidth() > 0, views);
        return views;
    }

    private static void collect(View view, boolean laidOut, List<View> views) {
        if (!view.isShown() || laidOut && (view.getWidth() == 0 || view.getHeight() == 0)) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), laidOut, views);
        }
    }

    private static CharSequence text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText();
        return view instanceof ImageView ? view.getContentDescription() : null;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() >>> 24 == 0) return "-";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "-";
        }
    }

    private String screen() {
        if (inBackground) return "== (home screen)\n";
        if (stack.isEmpty()) return "== (no activity)\n";
        StringBuilder out = new StringBuilder("== " + stack.peek().get().getClass().getSimpleName() + "\n");
        List<View> windows = windows();
        for (int w = 0; w < windows.size(); w++) {
            if (w > 0) out.append("-- dialog\n");
            for (View view : visible(windows.get(w))) {
                CharSequence text = text(view);
                boolean hasText = text != null && text.length() > 0;
                if (!hasText && !view.isClickable()) continue;
                out.append("  ").append(idName(view)).append(" [").append(view.getClass().getSimpleName()).append(']');
                if (hasText) out.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
                if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
                out.append('\n');
            }
        }
        return out.toString();
    }

    /** Taps the view with that id (or else that text), topmost window first, through its nearest clickable ancestor. */
    private void tap(String what) {
        String id = what.replaceFirst(".*id/", "");
        View found = null;
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0 && found == null; w--) {
            List<View> views = visible(windows.get(w));
            for (View view : views) if (found == null && idName(view).equals(id)) found = view;
            for (View view : views) if (found == null && what.equalsIgnoreCase(String.valueOf(text(view)))) found = view;
        }
        View target = found;
        while (target != null && !target.isClickable()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) {
            System.out.println(found == null ? "no visible view " + what : what + " is not clickable");
        } else {
            target.performClick();
        }
    }

    private void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).onBackPressed();
                return;
            }
        }
        if (stack.isEmpty()) return;
        Activity activity = stack.peek().get();
        if (activity instanceof ComponentActivity) {
            ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        } else {
            activity.onBackPressed();
        }
    }

    private void quit() {
        if (!stack.isEmpty() && !inBackground) stack.peek().pause().stop();
        for (ActivityController<?> controller : stack) controller.destroy();
        for (ServiceController<?> controller : services.values()) controller.destroy();
        String saved = System.getProperty("app.data");
        if (saved != null) {
            QueuedWork.waitToFinish();
            copy(app.getDataDir().toPath(), Paths.get(saved));
        }
    }
}
