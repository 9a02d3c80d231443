/*
 * Host stand-in: the phone around the app, under Robolectric. It sets up what the phone's system has
 * (an installed WebView, WorkManager's start-up provider, a connected Wi-Fi network, the media index
 * and the storage documents provider over the phone's storage folder), launches MainActivity as
 * Android does, and then plays the page's side of the Capacitor bridge: plugin calls go in through
 * the WebView's "androidBridge" interface and replies come back as window.Capacitor.fromNative(...)
 * scripts. It also plays the system's part for what the app hands to it: services it starts or stops,
 * screens it opens for a result, permissions it asks for.
 */
package kr.landavik.drive.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kr.landavik.drive.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

public final class Phone {
    public static final String BASE = "https://drive.example", USER = "tester", TOKEN = "tok-123",
            SESSION = "sess-abc";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Application app;
    /** "event NAME {data}" lines, in the order they arrived. */
    public final List<String> events = new ArrayList<>();

    private final ConcurrentLinkedQueue<String> scripts = new ConcurrentLinkedQueue<>();
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, JSONObject> replies = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final MessageHandler bridge;
    private int seq;
    private long clock = System.currentTimeMillis();

    /** The phone's shared storage folder (-Dstorage, by default target/phone/storage). */
    public static File storage() {
        return new File(System.getProperty("storage", "target/phone/storage")).getAbsoluteFile();
    }

    /** The drive stand-in's files (-Ddrive, by default target/drive). */
    public static File drive() {
        return new File(System.getProperty("drive", "target/drive"), "files").getAbsoluteFile();
    }

    public static Phone boot() throws Exception {
        return new Phone(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The phone of the previous boot in this JVM: its services end when the phone restarts. */
    private static Phone last;

    private Phone(Intent launch) throws Exception {
        if (last != null) for (ServiceController<? extends Service> c : last.services.values()) c.destroy();
        last = this;
        ensureDrive();
        app = RuntimeEnvironment.getApplication();
        File storage = storage();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        wifi();
        // All-files access is the user's to grant in settings; a new phone hasn't.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        MediaIndex.install(app, storage);
        StorageDocs.install(app, storage);
        resetWorkManager();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");

        launch.setComponent(new ComponentName(app, MainActivity.class));
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        activity = controller.get();
        controller.create().start().postCreate(null).resume().visible();
        // The page has loaded and logged in: its session cookie is in the WebView's cookie jar.
        CookieManager.getInstance().setCookie(BASE, "hd_session=" + SESSION);
        bridge = (MessageHandler) field(activity.getBridge(), "msgHandler");
        // The page's side of the bridge: what the app evaluates in the WebView arrives here.
        WebView page = new WebView(activity) {
            @Override public void evaluateJavascript(String script, ValueCallback<String> cb) {
                scripts.add(script);
            }

            @Override public boolean post(Runnable r) {
                return new Handler(Looper.getMainLooper()).post(r);
            }
        };
        Field wv = MessageHandler.class.getDeclaredField("webView");
        wv.setAccessible(true);
        wv.set(bridge, page);
        for (String e : new String[] {"download", "fsjob"}) {
            String id = send("addListener", new JSONObject().put("eventName", e));
            listeners.put(id, e);
        }
        pump(0);
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    /** A connected, validated, unmetered Wi-Fi network with a private address. */
    private void wifi() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("10.0.2.15/24"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    /** WorkManager, androidx.startup and FileProvider keep static state: a new phone starts afresh. */
    private static void resetWorkManager() throws Exception {
        for (String n : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(n);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field f = Class.forName("androidx.startup.AppInitializer").getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        // So does FileProvider, whose roots name the previous phone's folders.
        f = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /** Sends a plugin call without waiting; its reply prints ("NAME -> reply") when it arrives. */
    public String send(String method, JSONObject options) throws Exception {
        String id = String.valueOf(++seq);
        JSONObject m = new JSONObject().put("callbackId", id).put("pluginId", "HanaDrive")
                .put("methodName", method).put("options", options);
        names.put(id, method);
        bridge.postMessage(m.toString());
        return id;
    }

    /** A plugin call as the page makes it; its reply's data, or {"error": message, "rejected": true}. */
    public JSONObject call(String method, JSONObject options) throws Exception {
        String id = send(method, options);
        names.remove(id);
        until(120, () -> replies.containsKey(id));
        JSONObject r = replies.remove(id);
        if (r == null) throw new AssertionError(method + ": no reply");
        return r;
    }

    public JSONObject call(String method) throws Exception {
        return call(method, new JSONObject());
    }

    /** Logs in to the drive stand-in, as the page does after its own login. */
    public JSONObject login() throws Exception {
        return call("configure", new JSONObject().put("base", BASE).put("user", USER).put("token", TOKEN));
    }

    public void waitFor(double seconds) {
        pump((long) (seconds * 1000));
    }

    /** Runs the phone until cond holds or seconds pass; returns cond. */
    public boolean until(double seconds, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) pump(20);
        return cond.getAsBoolean();
    }

    /** Lets the main looper, the services and the background work run for ms of real time. */
    private void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            take();
            services();
            answer();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            // The phone's clock goes with the real one, so delayed work comes due.
            long now = System.currentTimeMillis();
            main.idleFor(now - clock, TimeUnit.MILLISECONDS);
            clock = now;
            take();
        } while (System.currentTimeMillis() < end);
    }

    private void take() {
        String s;
        while ((s = scripts.poll()) != null) {
            String pre = "window.Capacitor.fromNative(";
            if (!s.startsWith(pre)) continue;
            try {
                JSONObject m = new JSONObject(s.substring(pre.length(), s.length() - 1));
                String id = m.optString("callbackId");
                JSONObject data = m.optBoolean("success")
                        ? m.optJSONObject("data") != null ? m.getJSONObject("data") : new JSONObject()
                        : new JSONObject().put("error", m.getJSONObject("error").optString("message")).put("rejected", true);
                if (listeners.containsKey(id)) {
                    String line = "event " + listeners.get(id) + " " + data;
                    events.add(line);
                    if (echo) System.out.println(line);
                } else if (names.containsKey(id)) {
                    if (echo) System.out.println(names.remove(id) + " -> " + text(data));
                } else replies.put(id, data);
            } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    boolean echo;

    /** A reply as the start prints it: its data, or its error message. */
    static String text(JSONObject reply) {
        return reply.optBoolean("rejected") ? reply.optString("error") : reply.toString();
    }

    /** The system's part: services that the app starts or stops. */
    @SuppressWarnings("unchecked")
    private void services() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> c = services.get(i.getComponent());
            try {
                if (c == null) {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i).create();
                    services.put(i.getComponent(), c);
                }
                c.withIntent(i).startCommand(0, ++seq);
            } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(i.getComponent());
            if (c != null) c.destroy();
        }
        services.entrySet().removeIf(e -> {
            if (!shadowOf(e.getValue().get()).isStoppedBySelf()) return false;
            e.getValue().destroy();
            return true;
        });
    }

    /** Another app shares these files: one by ACTION_SEND, several by ACTION_SEND_MULTIPLE. */
    public void share(String... paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String p : paths) uris.add(Uri.fromFile(new File(p)));
        Intent i = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        i.setType("*/*");
        if (uris.size() == 1) i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        controller.newIntent(i);
        pump(0);
    }

    /**
     * Answers the next screen the app opens for a result: RESULT_OK with uri, or cancelled (null).
     * A save-as screen (ACTION_CREATE_DOCUMENT) creates the storage document uri names first.
     * When none is open yet, the answer waits for the next one, so it may come before the call.
     */
    public void pick(String uri) {
        pump(0);
        held = new String[] {uri};
        answer();
        pump(0);
    }

    private String[] held;

    private void answer() {
        ShadowActivity sa = shadowOf(activity);
        // Plain startActivity calls are listed here too, with no request code: they wait for nothing.
        while (sa.peekNextStartedActivityForResult() != null && sa.peekNextStartedActivityForResult().requestCode < 0)
            sa.getNextStartedActivityForResult();
        if (held == null || sa.peekNextStartedActivityForResult() == null) return;
        String uri = held[0];
        held = null;
        ShadowActivity.IntentForResult next = sa.getNextStartedActivityForResult();
        if (uri != null && Intent.ACTION_CREATE_DOCUMENT.equals(next.intent.getAction())) {
            // 시스템의 저장 화면처럼, 돌려주는 문서를 먼저 (빈 파일로) 만든다
            String id = DocumentsContract.getDocumentId(Uri.parse(uri));
            File doc = new File(storage(), id.substring(id.indexOf(':') + 1));
            doc.getParentFile().mkdirs();
            try { doc.createNewFile(); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        sa.receiveResult(next.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(Uri.parse(uri)));
    }

    /** The user grants these permissions (MANAGE_EXTERNAL_STORAGE: all-files access in settings). */
    public void grant(String... perms) {
        shadowOf(app).grantPermissions(perms);
        for (String p : perms) if (p.equals("android.permission.MANAGE_EXTERNAL_STORAGE"))
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            int[] res = new int[asked.requestedPermissions.length];
            for (int k = 0; k < res.length; k++)
                res[k] = app.checkSelfPermission(asked.requestedPermissions[k]) == PackageManager.PERMISSION_GRANTED
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, res);
        }
        pump(0);
    }

    /** The next screen the app handed to Android, or null. */
    public Intent started() {
        pump(0);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Brings the drive stand-in up where stubs/hosts points drive.example when it isn't running yet. */
    public static void ensureDrive() throws Exception {
        if (open()) return;
        File dir = drive().getParentFile();
        dir.mkdirs();
        Process p = new ProcessBuilder("java", "-Dbind=" + InetAddress.getByName("drive.example").getHostAddress(),
                "stubs/DriveServer.java", dir.getPath(), USER, TOKEN, SESSION)
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        long end = System.currentTimeMillis() + 60_000;
        while (!open() && p.isAlive() && System.currentTimeMillis() < end) Thread.sleep(200);
    }

    private static boolean open() {
        try (Socket s = new Socket(InetAddress.getByName("drive.example"), 443)) { return true; } catch (Exception e) { return false; }
    }

    static JSONArray arr(String... v) {
        JSONArray a = new JSONArray();
        for (String s : v) a.put(s);
        return a;
    }
}
