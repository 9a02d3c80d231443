/*
 * Keeps a LAN file server running as a foreground service while the "pcLink" preference is on and
 * Store reports a complete login. It also hands APKs sent from the PC over for installation.
 * apply() starts or stops the service from the preference. onStartCommand enters the foreground,
 * starts PcLinkServer and schedules a main-thread beat that rechecks the Wi-Fi address every 60
 * seconds, refreshing the notification and the mDNS advertisement when the address changes. The
 * static me field, set in onCreate and cleared in onDestroy, lets running() and lan() report
 * server state from outside, while Off and Boot turn the preference off or re-run apply() after
 * boot or an app update.
 */
package kr.landavik.drive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.io.File;

/**
 * PC 연결 서비스.
 *
 *  - 설정(pcLink)으로 사용자가 직접 켜고 끈다.
 *  - 설정이 켜져 있고 자격이 있으면 LAN 서버를 유지한다.
 *    Foreground(끌 수 있는 알림)로 돌고, 부팅·앱 갱신 후에도 다시 켠다.
 */
public class PcLinkService extends Service {

    /**
     * Channel for the low-importance ongoing notification; install prompts use the separate
     * high-importance CH_INST channel.
     */
    static final String CH = "pclink";
    static final String CH_INST = "pclink_install";
    /**
     * Id of the ongoing service notification; requestInstall posts under NID + 1, so its prompts
     * never replace this one.
     */
    static final int NID = 8457;

    /** 화면/전경 여부 — 설치 안내를 알림으로 둘지 화면에 직접 띄울지 가른다. */
    static volatile boolean appVisible;
    /**
     * The live instance, assigned in onCreate and cleared in onDestroy; static callers reach the
     * server through it, so it is null whenever the service is not created.
     */
    private static volatile PcLinkService me;

    private PcLinkServer srv;
    private NsdManager nsd;
    private NsdManager.RegistrationListener nsdL;

    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Defaults to false, so the service stays off until the user enables the preference.
     */
    static boolean wanted(Context c) { return Store.p(c).getBoolean("pcLink", false); }

    /**
     * True only when the service exists, holds a server and that server reports itself alive; a
     * server that failed to start leaves srv null and yields false.
     */
    static boolean running() {
        return me != null && me.srv != null && me.srv.alive();
    }

    /** 설정을 현 상태로 맞춘다(켜고 끄기). */
    static void apply(Context c) {
        Intent i = new Intent(c, PcLinkService.class);
        // Both the preference and a complete login (base, user and token all non-empty) are
        // needed; losing either one stops the service instead.
        if (wanted(c) && Store.configured(c)) {
            try {
                // From API 26 a background start must use startForegroundService, which obliges
                // onStartCommand to call startForeground.
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
                else c.startService(i);
            } catch (Exception e) {
                // 시작이 막히면 이유를 남긴다.
                Store.p(c).edit().putString("pcLinkError", String.valueOf(e.getMessage())).apply();
            }
        } else {
            c.stopService(i);
        }
    }

    /** LAN 연결 상태와 접속 정보. */
    static JSObject lan(Context c) {
        JSObject o = new JSObject();
        String ip = PcLinkServer.wifiIp(c);
        // Reported as on only if the server is alive and Wi-Fi has an address; ip, port and token
        // are added only then, so otherwise a caller sees just on=false.
        boolean on = running() && ip != null;
        o.put("on", on);
        if (on) {
            o.put("ip", ip);
            o.put("port", PcLinkServer.PORT);
            o.put("token", PcLinkServer.token(c));
        }
        return o;
    }

    private static void channels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Each channel is created only if absent, so repeated calls from onCreate and
        // requestInstall leave existing channels as they are.
        if (nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "PC 연결", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // 설치 안내는 높은 중요도 채널로
        if (nm.getNotificationChannel(CH_INST) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CH_INST, "PC에서 보낸 앱 설치", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    private Notification note(String text) {
        // Request codes 1 and 2 keep the open and off PendingIntents apart; FLAG_UPDATE_CURRENT
        // refreshes an existing one instead of adding another.
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), piFlags());
        // The 끄기 action broadcasts to Off, which clears the preference and stops the service
        // through apply().
        PendingIntent off = PendingIntent.getBroadcast(this, 2, new Intent(this, Off.class), piFlags());
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle("PC 연결 켜짐")
         .setContentText(text)
         .setOngoing(true)
         .setContentIntent(open)
         .addAction(0, "끄기", off);
        return b.build();
    }

    @Override public void onCreate() {
        super.onCreate();
        channels(this);
        me = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before the preference check because a service started with
        // startForegroundService must enter the foreground promptly, even when it is about to stop
        // itself.
        Notification n = note("같은 Wi-Fi 의 PC 에서 이 폰 저장소를 열 수 있습니다");
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NID, n);
        }
        // Checked again because settings can change between apply() and this start, or the system
        // may restart the sticky service.
        if (!wanted(this) || !Store.configured(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start reuses a living server; only a missing or dead one is replaced, and on
        // success the stored pcLinkError is cleared.
        if (srv == null || !srv.alive()) {
            try {
                srv = new PcLinkServer(this);
                srv.start();
                Store.p(this).edit().putString("pcLinkError", "").apply();
                // A new server starts from the empty address as the first beat does, so the next
                // beat advertises it even when the Wi-Fi address is unchanged.
                lastIp = "";
            } catch (Exception e) {
                // 포트 사용 중 등 — 조용히 죽지 않게 이유를 남긴다.
                Store.p(this).edit().putString("pcLinkError", "포트 8457 를 열 수 없습니다: "
                        + e.getMessage()).apply();
                // srv stays null, so running() reports false and advertise() registers nothing;
                // the beat still runs, and the next start command tries again.
                srv = null;
            }
        }
        // 와이파이 바뀜·IP 변화 추적 — 60초마다 주소를 확인하고 변하면 알림과 광고를 갱신한다.
        h.removeCallbacks(beat);
        // Removing before posting keeps a single beat chain even when onStartCommand runs many
        // times.
        h.post(beat);
        // START_STICKY asks the system to recreate the service after it is killed, which re-enters
        // onStartCommand.
        return START_STICKY;
    }

    /**
     * Last announced Wi-Fi address, with "" meaning none; a first beat without Wi-Fi therefore
     * changes nothing and keeps the initial notification text.
     */
    private String lastIp = "";
    private final Runnable beat = new Runnable() {
        @Override public void run() {
            String ip = PcLinkServer.wifiIp(PcLinkService.this);
            String now = ip == null ? "" : ip;
            if (!now.equals(lastIp)) {
                lastIp = now;
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.notify(NID, note(ip == null ? "Wi-Fi 에 연결되면 PC 와 이어집니다" : "PC 에서 연결 가능 · " + ip));
                advertise(ip != null);
            }
            // Called on every beat, whether or not the address changed.
            HanaDrivePlugin.register(PcLinkService.this);
            // Reschedules itself, so the chain runs until onDestroy removes it.
            h.postDelayed(this, 60_000);
        }
    };

    /** PC 가 이 폰을 발견하도록 mDNS 광고를 켜고 끈다. */
    private void advertise(boolean on) {
        try {
            if (nsd == null) nsd = (NsdManager) getSystemService(Context.NSD_SERVICE);
            // Any earlier registration is dropped first, so at most one advertisement exists and
            // advertise(false) only withdraws.
            if (nsdL != null) {
                try { nsd.unregisterService(nsdL); } catch (Exception ignored) {}
                nsdL = null;
            }
            // With no server there is nothing to reach, so nothing is advertised even when Wi-Fi
            // is up.
            if (!on || srv == null) return;
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName("HANA " + Build.MODEL);
            info.setServiceType("_hanadrive._tcp.");
            info.setPort(PcLinkServer.PORT);
            // TXT 로 장치 식별을 싣는다.
            info.setAttribute("id", HanaDrivePlugin.devId(this));
            // The callbacks do nothing, so registration results are not tracked here.
            nsdL = new NsdManager.RegistrationListener() {
                public void onServiceRegistered(NsdServiceInfo i) {}
                public void onRegistrationFailed(NsdServiceInfo i, int e) {}
                public void onServiceUnregistered(NsdServiceInfo i) {}
                public void onUnregistrationFailed(NsdServiceInfo i, int e) {}
            };
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, nsdL);
        } catch (Exception ignored) {}
    }

    @Override public void onDestroy() {
        // The beat stops first so it cannot re-advertise after the advertisement is withdrawn and
        // the server stopped.
        h.removeCallbacks(beat);
        advertise(false);
        if (srv != null) srv.stop();
        srv = null;
        // Clearing me makes running() false before register is called, so register sees the
        // stopped state.
        me = null;
        HanaDrivePlugin.register(this);
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    private static int piFlags() {
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * PC 에서 받은 APK 의 설치를 띄운다. 설치 허용이 없으면 그 설정 화면을,
     * 있으면 설치 화면을 연다. 앱이 보이지 않거나 화면을 띄우지 못하면 알림으로 남긴다.
     * 결과 상태(allow / shown / notified)를 돌려준다.
     */
    static JSObject requestInstall(Context c, File apk) {
        JSObject res = new JSObject();
        channels(c);
        // Below API 26 there is no per-app install permission, so installs count as allowed.
        boolean allowed = Build.VERSION.SDK_INT < 26 || c.getPackageManager().canRequestPackageInstalls();

        Intent go;
        String title, body;
        // Without the permission, the prompt leads to this app's unknown-sources setting, and the
        // APK must be sent again afterwards.
        if (!allowed) {
            go = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:" + c.getPackageName()));
            go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            title = "앱 설치 허용이 필요합니다";
            body = "탭하여 'HANA 드라이브' 출처 허용을 켠 뒤 PC에서 다시 설치하세요";
        } else {
            go = new Intent(Intent.ACTION_VIEW);
            // The file goes out as a content URI with read permission granted to the installer
            // that handles it.
            go.setDataAndType(LocalFs.uriOf(c, apk), "application/vnd.android.package-archive");
            go.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            pickInstaller(c, go);
            title = "PC에서 보낸 앱 설치";
            body = apk.getName() + " — 탭하여 설치";
        }

        // 앱이 보이는 동안에는 화면을 바로 띄운다.
        boolean shown = false;
        // While appVisible is true the screen opens directly; a failed start falls through to the
        // notification.
        if (appVisible) {
            try { c.startActivity(go); shown = true; } catch (Exception ignored) {}
        }
        if (!shown) {
            // 띄우지 못했다 — 설치 채널의 알림을 탭해 같은 일을 하게 한다.
            PendingIntent tap = PendingIntent.getActivity(c, (int) (System.currentTimeMillis() & 0xffff),
                    go, piFlags());
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, CH_INST) : new Notification.Builder(c);
            b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(body)
             .setAutoCancel(true).setContentIntent(tap)
             .setPriority(Notification.PRIORITY_HIGH);
            ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).notify(NID + 1, b.build());
        }

        // A missing permission yields "allow" even when the settings screen opened; with
        // permission, the result is "shown" if the screen opened and "notified" otherwise.
        res.put("state", !allowed ? "allow" : (shown ? "shown" : "notified"));
        return res;
    }

    /** 설치 인텐트를 처리할 화면 중 패키지 설치기를 골라 명시한다. */
    static void pickInstaller(Context c, Intent i) {
        try {
            java.util.List<android.content.pm.ResolveInfo> hs = c.getPackageManager()
                    .queryIntentActivities(i, 0);
            // The first activity whose package ends with ".packageinstaller" is made explicit; if
            // none matches or the query throws, the intent stays implicit and the system resolves
            // it.
            for (android.content.pm.ResolveInfo r : hs) {
                String p = r.activityInfo.packageName;
                if (p.endsWith(".packageinstaller") || p.equals("com.android.packageinstaller")) {
                    i.setClassName(p, r.activityInfo.name);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    /** 알림의 '끄기' — 설정을 끄고 서비스를 멈춘다. */
    public static class Off extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            Store.p(c).edit().putBoolean("pcLink", false).apply();
            PcLinkService.apply(c);
        }
    }

    /**
     * Re-applies the stored setting after boot or after this app is replaced, and ignores all
     * other actions.
     */
    public static class Boot extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            if (a == null) return;
            if (!a.equals(Intent.ACTION_BOOT_COMPLETED)
                    && !a.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) return;
            apply(c);  // 켜놓았으면 부팅 후에도 다시 붙는다
        }
    }
}
