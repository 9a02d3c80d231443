package kr.landavik.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 인앱 내려받기 — 웹 화면의 내려받기(열기용 캐시 / 저장 위치 / 휴대폰 폴더)와 자체 업데이트 APK.
 * 페이지 세션 쿠키를 실어 보내므로 주소는 allowed 를 통과한 것만 받는다(업데이트는 고정 서버).
 */
final class Downloads {
    static final class Job {
        int id; String url, name, mime, kind, sha256; long total, got; boolean est;
        File file; Uri dest; volatile String state; volatile boolean cancel;
        String error; // 실패 사유(페이지 표시용)
    }
    interface Sink { void emit(Job job); }
    static final Map<Integer, Job> JOBS = new ConcurrentHashMap<>();
    private static final AtomicInteger SEQ = new AtomicInteger();

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true).build();

    private static final String UPDATE = "https://downloads.example/update.json";
    private static final long TICK = 500;                    // 진행 알림 간격(ms)
    private static final long OLD = 24L * 60 * 60 * 1000;     // cleanOld: 하루 지난 것

    static Job newJob(String url, String name, boolean open) {
        Job j = new Job();
        j.id = SEQ.incrementAndGet();
        j.url = url;
        j.name = Dav.clean(name);
        j.mime = mimeOf(j.name);
        j.kind = open ? "open" : "save";
        j.state = "pending";
        JOBS.put(j.id, j);
        return j;
    }

    /** 백그라운드로 job.file 또는 job.dest(문서 URI)에 받는다. 상태가 바뀔 때마다, 진행 중엔 TICK 마다 알린다. */
    static void start(Context c, Job job, Sink sink) {
        Context app = c.getApplicationContext();
        // MainActivity.download 처럼 WebView 의 쿠키(페이지 세션)를 그대로 싣는다
        String cookie = CookieManager.getInstance().getCookie(job.url);
        new Thread(() -> run(app, job, cookie, sink), "dl-" + job.id).start();
    }

    private static void run(Context c, Job job, String cookie, Sink sink) {
        job.state = "progressing"; job.got = 0; job.error = null;
        sink.emit(job);
        boolean hash = job.sha256 != null && !job.sha256.isEmpty();
        Request.Builder b = new Request.Builder().url(job.url).get();
        if (cookie != null) b.header("Cookie", cookie);
        try (Response r = HTTP.newCall(b.build()).execute()) {
            if (job.cancel) throw new Cancel();
            if (!r.isSuccessful() || r.body() == null) throw new IOException("서버 응답 " + r.code());
            long len = r.body().contentLength();
            if (len > 0) { job.total = len; job.est = false; }
            MessageDigest md = hash ? MessageDigest.getInstance("SHA-256") : null;
            try (InputStream in = r.body().byteStream(); OutputStream out = open(c, job)) {
                byte[] buf = new byte[65536];
                long last = System.currentTimeMillis();
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (job.cancel) throw new Cancel();
                    out.write(buf, 0, n);
                    if (md != null) md.update(buf, 0, n);
                    job.got += n;
                    long now = System.currentTimeMillis();
                    if (now - last >= TICK) { last = now; sink.emit(job); }
                }
            }
            if (job.cancel) throw new Cancel();
            // 해시가 주어졌으면 일치할 때만 완료
            if (md != null && !hex(md.digest()).equalsIgnoreCase(job.sha256))
                throw new IOException("파일 검증에 실패했습니다");
            if (job.total <= 0 || job.est) { job.total = job.got; job.est = false; }
            job.state = "completed";
        } catch (Cancel e) {
            drop(c, job);
            job.state = "cancelled";
        } catch (Exception e) {
            drop(c, job);
            job.error = e.getMessage() == null ? "내려받지 못했습니다" : e.getMessage();
            job.state = "failed";
        }
        sink.emit(job);
    }

    private static final class Cancel extends Exception {}

    private static OutputStream open(Context c, Job job) throws IOException {
        if (job.dest != null) {
            OutputStream o = c.getContentResolver().openOutputStream(job.dest, "wt");
            if (o == null) throw new IOException("저장 위치를 열 수 없습니다");
            return o;
        }
        File d = job.file.getParentFile();
        if (d != null) d.mkdirs();
        return new FileOutputStream(job.file);
    }

    /** 받다 만 파일을 지운다. */
    private static void drop(Context c, Job job) {
        if (job.dest != null) {
            try { DocumentsContract.deleteDocument(c.getContentResolver(), job.dest); } catch (Exception ignored) {}
        } else if (job.file != null) {
            job.file.delete();
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.US, "%02x", x));
        return s.toString();
    }

    static JSObject js(Job job) {
        JSObject o = new JSObject();
        o.put("id", job.id);
        o.put("name", job.name);
        o.put("state", job.state);
        o.put("received", job.got);
        o.put("total", job.total);
        o.put("est", job.est);
        o.put("kind", job.kind);
        if (job.error != null) o.put("error", job.error);
        if (job.file != null) o.put("path", job.file.getAbsolutePath());
        return o;
    }

    static List<JSObject> list() {
        List<JSObject> l = new ArrayList<>();
        for (Job j : new TreeMap<>(JOBS).values()) l.add(js(j));
        return l;
    }

    /** MainActivity.download 과 같은 규칙: https 이고 호스트가 정확히 drive.example 이거나 그 하위 도메인. */
    static boolean allowed(String url) {
        Uri u = Uri.parse(url);
        String host = u.getHost();
        return "https".equals(u.getScheme()) && host != null
            && (host.equals("drive.example") || host.endsWith(".drive.example"));
    }

    /** 받은 파일을 그 형식을 여는 앱에 넘긴다(APK 는 설치기). 넘기지 못하면 false. */
    static boolean open(Activity a, Job job) {
        if (a == null) return false;
        try {
            Uri u;
            if (job.file != null) {
                if (!job.file.isFile()) return false;
                u = LocalFs.uriOf(a, job.file);
            } else if (job.dest != null) {
                u = job.dest;
            } else return false;
            boolean apk = job.name != null && job.name.toLowerCase(Locale.ROOT).endsWith(".apk");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(u, apk ? "application/vnd.android.package-archive" : job.mime);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (apk) PcLinkService.pickInstaller(a, i);
            a.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 고른 문서의 표시 이름. 모르면 null. */
    static String docName(Context c, Uri uri) {
        try (Cursor k = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (k != null && k.moveToFirst() && !k.isNull(0)) return k.getString(0);
        } catch (Exception ignored) {}
        return null;
    }

    static String mimeOf(String name) {
        return LocalFs.mimeOf(name).replace("*/*", "application/octet-stream");
    }

    /** 최신 버전 정보 {version, code, size, sha256, url}. */
    static JSONObject updateInfo() throws Exception {
        try (Response r = HTTP.newCall(new Request.Builder().url(UPDATE).get().build()).execute()) {
            if (!r.isSuccessful() || r.body() == null) throw new IOException("서버 응답 " + r.code());
            return new JSONObject(r.body().string());
        }
    }

    @SuppressWarnings("deprecation")
    static long versionCode(Context c) {
        try {
            android.content.pm.PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    /** 열기·업데이트 작업이 캐시에 남긴 것 중 오래된 것을 지운다. */
    static void cleanOld(Context c) {
        long cut = System.currentTimeMillis() - OLD;
        for (String n : new String[]{"open", "update"}) {
            File[] fs = new File(c.getCacheDir(), n).listFiles();
            if (fs == null) continue;
            for (File f : fs) if (f.lastModified() < cut) LocalFs.rmrf(f);
        }
    }
}
