package kr.landavik.drive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.getcapacitor.JSObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * 내장 FTP 서버(Apache FtpServer).
 *
 *  - 설정(ftpOn)으로 켜고 끈다. 켜져 있는 동안 Foreground 알림과 함께 휴대폰 저장소(LocalFs.ROOT)를
 *    포트 2121 로 내보낸다.
 *  - ftpAnon 이면 익명 접속 허용, ftpRo 면 읽기 전용(쓰기 권한 없음). 설정·비밀번호가 바뀌면 서버를 다시 띄운다.
 */
public class FtpService extends Service {

    static final String CH = "ftp";
    static final int NID = 2121;
    static final int PORT = 2121;
    static final String USER = "hana";

    private static volatile FtpService me;

    private FtpServer srv;
    private String conf; // 지금 서버가 뜬 설정(익명|읽기전용|비밀번호)

    static boolean wanted(Context c) { return Store.p(c).getBoolean("ftpOn", false); }

    static boolean running() {
        FtpService s = me;
        return s != null && s.srv != null && !s.srv.isStopped();
    }

    /** 설정을 현 상태로 맞춘다(켜기·끄기, 바뀐 설정이면 다시 띄우기). */
    static void apply(Context c) {
        Intent i = new Intent(c, FtpService.class);
        if (wanted(c)) {
            try {
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
                else c.startService(i);
            } catch (Exception e) {
                // 시작이 막히면 이유를 남긴다.
                Store.p(c).edit().putString("ftpError", String.valueOf(e.getMessage())).apply();
            }
        } else {
            c.stopService(i);
        }
    }

    /** FTP 사용자 비밀번호를 새로 만든다. */
    static void newPass(Context c) {
        // 헷갈리는 글자(0 O 1 l I)는 뺀다
        String abc = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom r = new SecureRandom();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 10; i++) s.append(abc.charAt(r.nextInt(abc.length())));
        Store.p(c).edit().putString("ftpPass", s.toString()).apply();
    }

    private static String pass(Context c) {
        if (Store.p(c).getString("ftpPass", "").isEmpty()) newPass(c);
        return Store.p(c).getString("ftpPass", "");
    }

    /** 페이지에 보일 상태와 접속 정보. */
    static JSObject state(Context c) {
        SharedPreferences p = Store.p(c);
        JSObject o = new JSObject();
        o.put("on", running());
        o.put("want", wanted(c));
        String ip = PcLinkServer.wifiIp(c);
        if (ip != null) o.put("ip", ip);
        o.put("port", PORT);
        o.put("user", USER);
        o.put("pass", pass(c));
        o.put("anon", p.getBoolean("ftpAnon", false));
        o.put("ro", p.getBoolean("ftpRo", false));
        o.put("error", p.getString("ftpError", ""));
        return o;
    }

    private static void channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "FTP 서버", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification note(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 3,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle("FTP 서버 켜짐")
         .setContentText(text)
         .setOngoing(true)
         .setContentIntent(open);
        return b.build();
    }

    @Override public void onCreate() {
        super.onCreate();
        channel(this);
        me = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String ip = PcLinkServer.wifiIp(this);
        Notification n = note(ip == null ? "Wi-Fi 에 연결되면 접속할 수 있습니다" : "ftp://" + ip + ":" + PORT);
        // startForegroundService 로 시작됐으면 stopSelf 전이라도 먼저 전경으로 올린다.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NID, n);
        }
        if (!wanted(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        SharedPreferences p = Store.p(this);
        boolean anon = p.getBoolean("ftpAnon", false), ro = p.getBoolean("ftpRo", false);
        String pw = pass(this);
        String now = anon + "|" + ro + "|" + pw;
        // 같은 설정으로 살아 있으면 그대로 둔다. 설정이 바뀌었거나 죽었으면 새로 띄운다.
        if (srv == null || srv.isStopped() || !now.equals(conf)) {
            if (srv != null) srv.stop();
            srv = null;
            try {
                srv = build(anon, ro, pw);
                srv.start();
                conf = now;
                p.edit().putString("ftpError", "").apply();
            } catch (Exception e) {
                // 포트 사용 중 등 — 이유를 남긴다.
                p.edit().putString("ftpError", "포트 " + PORT + " 을 열 수 없습니다: " + e.getMessage()).apply();
                srv = null;
                conf = null;
            }
        }
        return START_STICKY;
    }

    private static FtpServer build(boolean anon, boolean ro, String pw) throws Exception {
        FtpServerFactory f = new FtpServerFactory();
        ListenerFactory l = new ListenerFactory();
        l.setPort(PORT);
        f.addListener("default", l.createListener());

        ConnectionConfigFactory cc = new ConnectionConfigFactory();
        cc.setAnonymousLoginEnabled(anon);
        f.setConnectionConfig(cc.createConnectionConfig());

        // 파일이 아닌 메모리에만 두는 사용자 목록
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        List<Authority> auth = new ArrayList<>();
        if (!ro) auth.add(new WritePermission());
        um.save(user(USER, pw, auth));
        if (anon) um.save(user("anonymous", null, auth));
        f.setUserManager(um);

        NativeFileSystemFactory fs = new NativeFileSystemFactory();
        fs.setCreateHome(false);
        f.setFileSystem(fs);
        return f.createServer();
    }

    private static BaseUser user(String name, String pw, List<Authority> auth) {
        BaseUser u = new BaseUser();
        u.setName(name);
        u.setPassword(pw);
        u.setHomeDirectory(LocalFs.ROOT);
        u.setAuthorities(auth);
        return u;
    }

    @Override public void onDestroy() {
        if (srv != null) srv.stop();
        srv = null;
        conf = null;
        me = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
