/*
 * Lets the app browse and transfer files on FTP and WebDAV servers through one Fs interface, and
 * keeps the saved connections as a JSON array string in preferences. Callers pass a connection id
 * to with(), which reuses one cached Fs per id and runs one operation on it at a time. It reopens
 * the Fs after a dead FTP control link or any error that is not a server refusal. download, upload
 * and fetch walk files over an Fs and share a byte counter, a cancel flag and a tick callback
 * through the Count stream. scan finds servers with DNS-SD, friendly turns exceptions into screen
 * text, and norm shapes every path before it reaches a server.
 */
package kr.landavik.drive;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Xml;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 원격 스토리지 — 다른 폰(내장 FTP 서버, PC 연결의 /dav) 같은 FTP·WebDAV 서버를 폰 파일처럼 다룬다.
 * 저장한 연결은 설정(Store)에 JSON 으로, 경로는 서버 기준 "/" 절대 경로.
 */
final class Remote {
    /** 원격 파일 시스템 하나(연결 하나) */
    interface Fs {
        /** {name, path, dir, size, mtime(ms)} */
        List<JSONObject> list(String path) throws Exception;
        void mkdir(String path) throws Exception;
        void rename(String from, String to) throws Exception;
        /**
         * dir picks the recursive path in Ftp and a trailing-slash collection URL in WebDav.
         */
        void delete(String path, boolean dir) throws Exception;
        void close() throws Exception;
        /** 파일 읽기 — 스트림을 닫으면 전송이 끝난다 */
        InputStream read(String path) throws Exception;
        /** 파일 쓰기(덮어쓰기) — in 을 끝까지 보낸다 */
        void write(String path, InputStream in, long size) throws Exception;
    }
    /**
     * Body that with() runs while it holds the lock of the connection's slot.
     */
    interface Op<T> { T run(Fs fs) throws Exception; }

    /** 서버가 거절한 응답 — code 는 FTP 응답 코드 또는 HTTP 상태 */
    static final class Fail extends IOException {
        /**
         * An FTP reply code or HTTP status; friendly maps 530/401, 404 and 550/450 to messages.
         */
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /**
     * Preferences key that holds the whole connection list as one JSON array string.
     */
    private static final String KEY = "remotes";

    // ── 저장된 연결 ─────────────────────────────────────
    private static JSONArray all(Context c) throws Exception {
        // A missing key yields "[]", so the list starts empty and each call parses a fresh copy.
        return new JSONArray(Store.p(c).getString(KEY, "[]"));
    }

    /** 저장된 연결(비밀번호 포함). 없는 id 면 예외 */
    static JSONObject get(Context c, String id) throws Exception {
        // Linear search by id; the returned object belongs to a freshly parsed array, so changing
        // it stores nothing until save is called.
        JSONArray a = all(c);
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optString("id").equals(id)) return a.getJSONObject(i);
        throw new Exception("저장된 연결을 찾을 수 없습니다");
    }

    /** 새 연결은 id 를 받고, 기존 id + 빈 비밀번호는 저장된 비밀번호를 그대로 둔다 */
    static synchronized JSONObject save(Context c, JSONObject data) throws Exception {
        JSONArray a = all(c);
        // The toString round trip copies data, so the caller's object keeps its test and passPlain
        // fields while the stored copy drops them.
        JSONObject e = new JSONObject(data.toString());
        e.remove("test");
        e.remove("passPlain");
        String id = e.optString("id");
        // A new id is the first 12 hex characters of a random UUID with its dashes removed.
        if (id.isEmpty()) id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        e.put("id", id);
        int at = -1;
        // If ids were ever duplicated, the last match is the one replaced.
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("id").equals(id)) at = i;
        // An empty pass on an existing id keeps the stored one, so save cannot clear a password.
        if (at >= 0 && e.optString("pass").isEmpty()) e.put("pass", a.getJSONObject(at).optString("pass"));
        // New entries always get a pass field, so publicList's hasPass and connect both read a
        // string.
        if (!e.has("pass")) e.put("pass", "");
        if (at >= 0) a.put(at, e); else a.put(e);
        // Being synchronized stops two saves from reading the same array and losing one write.
        Store.p(c).edit().putString(KEY, a.toString()).apply();
        return e;
    }

    static synchronized void remove(Context c, String id) throws Exception {
        JSONArray a = all(c), b = new JSONArray();
        // Rebuilds the array without the id, then close drops any open connection for it.
        for (int i = 0; i < a.length(); i++) if (!a.getJSONObject(i).optString("id").equals(id)) b.put(a.get(i));
        Store.p(c).edit().putString(KEY, b.toString()).apply();
        close(id);
    }

    /** 화면용 목록 — 비밀번호 대신 hasPass 만 */
    static JSArray publicList(Context c) throws Exception {
        JSONArray a = all(c);
        JSArray out = new JSArray();
        for (int i = 0; i < a.length(); i++) {
            // Works on a copy, so removing pass leaves the stored entry alone.
            JSONObject e = new JSONObject(a.getJSONObject(i).toString());
            e.put("hasPass", !e.optString("pass").isEmpty());
            e.remove("pass");
            out.put(e);
        }
        return out;
    }

    // ── 연결 ────────────────────────────────────────────
    /** 연결을 연다. rmSave 의 시험 연결이 넣는 passPlain 이 있으면 그것, 없으면 pass */
    static Fs connect(Context c, JSONObject entry) throws Exception {
        String type = entry.optString("type", "ftp");
        String host = entry.optString("host").trim();
        String user = entry.optString("user");
        // has() checks presence, so even an empty passPlain wins over the stored pass.
        String pass = entry.has("passPlain") ? entry.optString("passPlain") : entry.optString("pass");
        if (host.isEmpty()) throw new Exception("서버 주소를 입력하세요");
        // A missing, zero or negative port falls back to 21 for FTP and to 80 for WebDAV.
        if ("ftp".equals(type)) return new Ftp(host, entry.optInt("port", 0) > 0 ? entry.optInt("port") : 21, user, pass);
        if ("webdav".equals(type)) return new WebDav(host, entry.optInt("port", 0) > 0 ? entry.optInt("port") : 80, user, pass);
        throw new Exception("지원하지 않는 종류입니다: " + type);
    }

    /**
     * Holds one lazily opened Fs per id; its monitor is what serializes operations on that
     * connection.
     */
    private static final class Slot { Fs fs; }
    private static final Map<String, Slot> OPEN = new ConcurrentHashMap<>();

    /** id 별로 열어 둔 연결에서 op 를 돈다(같은 연결은 한 번에 하나씩) */
    static <T> T with(Context c, String id, Op<T> op) throws Exception {
        // computeIfAbsent hands concurrent callers the same Slot, so they queue on one lock.
        Slot s = OPEN.computeIfAbsent(id, k -> new Slot());
        synchronized (s) {
            // 서버가 놀던 연결을 끊었으면 새로 연다
            if (s.fs instanceof Ftp && !((Ftp) s.fs).alive()) { quiet(s.fs); s.fs = null; }
            // get throws for a removed id, and a failed connect leaves fs null, so the next call
            // tries again.
            if (s.fs == null) s.fs = connect(c, get(c, id));
            try {
                return op.run(s.fs);
            } catch (Exception e) {
                // 서버의 거절이 아니면 연결이 망가졌을 수 있어 버린다
                if (!(e instanceof Fail)) { quiet(s.fs); s.fs = null; }
                throw e;
            }
        }
    }

    static void close(String id) {
        Slot s = OPEN.get(id);
        if (s == null) return;
        // Taking the slot lock makes close wait for any running operation before closing.
        synchronized (s) { quiet(s.fs); s.fs = null; }
    }

    private static void quiet(Fs fs) {
        if (fs != null) try { fs.close(); } catch (Exception ignored) {}
    }

    // ── 경로 ────────────────────────────────────────────
    /** "/" 로 시작, 끝 "/" 없음, 빈 조각과 "." 없음 (".." 은 한 단계 위) */
    static String norm(String p) {
        List<String> parts = new ArrayList<>();
        // A null path counts as empty and becomes "/"; e.g. "a//./b/../c/" gives "/a/c", and
        // "/../x" gives "/x" because ".." at the root is dropped.
        for (String s : (p == null ? "" : p).split("/")) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (s.equals("..")) { if (!parts.isEmpty()) parts.remove(parts.size() - 1); continue; }
            parts.add(s);
        }
        return "/" + String.join("/", parts);
    }

    /**
     * name is normalized too, so join("/a", "../b") traces to "/b".
     */
    static String join(String dir, String name) { return norm(norm(dir) + "/" + name); }

    static String parent(String p) {
        String n = norm(p);
        int i = n.lastIndexOf('/');
        // "/a/b" gives "/a"; "/a" and "/" both have their last slash at 0 and give "/".
        return i <= 0 ? "/" : n.substring(0, i);
    }

    private static String nameOf(String p) {
        String n = norm(p);
        // Text after the last slash; "/" yields an empty name.
        return n.substring(n.lastIndexOf('/') + 1);
    }

    // ── 전송 ────────────────────────────────────────────
    /** 바이트를 got 에 세고 tick, cancel 이면 거기서 끝(EOF)으로 본다 */
    private static final class Count extends FilterInputStream {
        /**
         * Single-element arrays owned by the caller, so every Count in one transfer adds to the
         * same total and sees the same cancel flag.
         */
        final long[] got; final boolean[] cancel; final Runnable tick;
        Count(InputStream in, long[] got, boolean[] cancel, Runnable tick) {
            super(in); this.got = got; this.cancel = cancel; this.tick = tick;
        }
        @Override public int read() throws IOException {
            byte[] b = new byte[1];
            // Routes single-byte reads through the bulk read so counting and cancelling still
            // apply.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            // A set cancel flag looks like end of stream; callers check cancel afterwards to tell
            // a cut from a real end.
            if (cancel[0]) return -1;
            int n = in.read(b, off, len);
            // tick runs once per chunk read, not once per byte.
            if (n > 0) { got[0] += n; tick.run(); }
            return n;
        }
    }

    /** 원격 파일·폴더를 폰 폴더로. 같은 이름이 있으면 새 이름(덮어쓰지 않음). 끝난 항목 수 */
    static int download(Context c, Fs fs, List<JSONObject> items, File to, long[] got, boolean[] cancel, Runnable tick, List<String> scan) throws Exception {
        int ok = 0;
        for (JSONObject it : items) {
            // Cancel is checked between items; a partly done item is not counted in the result.
            if (cancel[0]) break;
            String path = norm(it.getString("path"));
            // The name falls back to the path's last segment when the item has none.
            if (down(fs, path, it.optString("name", nameOf(path)), it.optBoolean("dir"), to, got, cancel, tick, scan)) ok++;
        }
        return ok;
    }

    private static boolean down(Fs fs, String path, String name, boolean dir, File to, long[] got, boolean[] cancel, Runnable tick, List<String> scan) throws Exception {
        // LocalFs.unique picks the local target, so an existing file is not overwritten.
        File dst = LocalFs.unique(to, LocalFs.cleanName(name));
        if (dir) {
            // The target was just chosen as unused, so a false from mkdirs means the folder could
            // not be made.
            if (!dst.mkdirs()) throw new IOException("폴더를 만들 수 없습니다: " + dst.getName());
            // scan collects every created path for the caller.
            scan.add(dst.getAbsolutePath());
            for (JSONObject ch : fs.list(path)) {
                if (cancel[0]) return false;
                // The first cancelled child stops the walk, so a folder counts only when its whole
                // subtree finished.
                if (!down(fs, ch.getString("path"), ch.getString("name"), ch.optBoolean("dir"), dst, got, cancel, tick, scan)) return false;
            }
            return !cancel[0];
        }
        // Both streams close on leaving the block; for Ftp, closing the input finishes the pending
        // transfer reply.
        try (InputStream in = new Count(fs.read(path), got, cancel, tick); OutputStream out = new FileOutputStream(dst)) {
            LocalFs.pump(in, out);
        } catch (Exception e) { dst.delete(); throw e; }
        // A cancel ends pump normally through the false end of stream, so the partial file is
        // deleted here.
        if (cancel[0]) { dst.delete(); return false; }
        scan.add(dst.getAbsolutePath());
        return true;
    }

    /** 폰 파일·폴더를 원격 폴더로. 같은 이름이 있으면 새 이름. 끝난 항목 수 */
    static int upload(Fs fs, List<File> files, String dir, long[] got, boolean[] cancel, Runnable tick) throws Exception {
        // The target folder is listed once; uniq then adds each chosen name, so two same-named
        // files in one batch also get distinct names.
        Set<String> taken = names(fs, dir);
        int ok = 0;
        for (File f : files) {
            if (cancel[0]) break;
            if (up(fs, f, dir, taken, got, cancel, tick)) ok++;
        }
        return ok;
    }

    private static Set<String> names(Fs fs, String dir) throws Exception {
        Set<String> s = new HashSet<>();
        for (JSONObject e : fs.list(dir)) s.add(e.getString("name"));
        return s;
    }

    /** 겹치지 않는 이름 — LocalFs.unique 처럼 "a.txt" → "a (2).txt" … */
    private static String uniq(Set<String> taken, String name) {
        String stem = name, ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) { stem = name.substring(0, dot); ext = name.substring(dot); }
        String n = name;
        // "a.txt" taken gives "a (2).txt", then "a (3).txt"; with dot at 0, ".rc" is a stem only
        // and becomes ".rc (2)".
        for (int i = 2; taken.contains(n); i++) n = stem + " (" + i + ")" + ext;
        // Records the chosen name so later picks in the same set avoid it.
        taken.add(n);
        return n;
    }

    private static boolean up(Fs fs, File f, String dir, Set<String> taken, long[] got, boolean[] cancel, Runnable tick) throws Exception {
        String p = join(dir, uniq(taken, f.getName()));
        if (f.isDirectory()) {
            // The remote folder is new, so inner starts empty instead of being listed.
            fs.mkdir(p);
            // listFiles gives null on an I/O error or a non-folder, treated as no children.
            File[] kids = f.listFiles();
            Set<String> inner = new HashSet<>();
            if (kids != null) for (File k : kids) {
                if (cancel[0]) return false;
                if (!up(fs, k, p, inner, got, cancel, tick)) return false;
            }
            return !cancel[0];
        }
        try (InputStream in = new Count(new FileInputStream(f), got, cancel, tick)) {
            // f.length becomes WebDav's Content-Length; the Ftp write does not use it.
            fs.write(p, in, f.length());
        } catch (Exception e) {
            // Once cancelled, the cut stream can make the request fail (for WebDav the body is
            // shorter than the declared length), so such errors are swallowed here.
            if (!cancel[0]) throw e;
        }
        // 취소로 잘린 파일은 남기지 않는다
        if (cancel[0]) { try { fs.delete(p, false); } catch (Exception ignored) {} return false; }
        return true;
    }

    /** 원격 파일을 앱 캐시로. 크기·수정시각이 같으면 받아 둔 것을 그대로 쓴다 */
    static File fetch(Context c, Fs fs, String id, String path, long size, long mtime, long[] got, boolean[] cancel, Runnable tick) throws Exception {
        path = norm(path);
        // Cache layout is cache/remote/<SHA-1 of id, newline, path>/<size>_<mtime>/<name>; e.g.
        // size 10 and mtime 5 give the version folder "10_5".
        File dir = new File(new File(c.getCacheDir(), "remote"), sha(id + "\n" + path));
        File ver = new File(dir, size + "_" + mtime);
        File out = new File(ver, LocalFs.cleanName(nameOf(path)));
        // 크기를 모르면 바뀌었는지 알 수 없어 다시 받는다
        if (size >= 0 && out.isFile()) { dir.setLastModified(System.currentTimeMillis()); return out; }
        // Removes the whole per-file folder, including any older version folders.
        LocalFs.rmrf(dir); // 예전 판은 지운다
        if (!ver.mkdirs()) throw new IOException("캐시 폴더를 만들 수 없습니다");
        // Downloads to a .part file and renames it, so out exists only once complete and an
        // interrupted fetch never counts as a hit.
        File part = new File(ver, out.getName() + ".part");
        try (InputStream in = new Count(fs.read(path), got, cancel, tick); OutputStream o = new FileOutputStream(part)) {
            LocalFs.pump(in, o);
        } catch (Exception e) { part.delete(); throw e; }
        // A cancel throws rather than returning a partial file.
        if (cancel[0]) { part.delete(); throw new IOException("취소했습니다"); }
        if (!part.renameTo(out)) throw new IOException("캐시에 쓸 수 없습니다");
        return out;
    }

    /** 사흘 넘게 안 쓴 캐시는 지운다 */
    static void cleanCache(Context c) {
        File[] a = new File(c.getCacheDir(), "remote").listFiles();
        if (a == null) return;
        // Three days is 3 × 24 × 3600 × 1000 = 259,200,000 ms.
        long old = System.currentTimeMillis() - 3L * 24 * 3600 * 1000;
        // Only the per-file folders' own times are compared, which fetch refreshes on every hit.
        for (File f : a) if (f.lastModified() < old) LocalFs.rmrf(f);
    }

    private static String sha(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        // SHA-1 as 40 lowercase hex characters, usable as a folder name whatever the path holds.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
            b.append(String.format(Locale.ROOT, "%02x", x));
        return b.toString();
    }

    // ── 찾기(mDNS) ──────────────────────────────────────
    /** 와이파이에서 광고 중인 서버 — PC 연결(_hanadrive, WebDAV /dav)과 FTP. {name, host, port, type, path} */
    @SuppressWarnings("deprecation")
    static JSArray scan(Context c) throws Exception {
        NsdManager nsd = (NsdManager) c.getSystemService(Context.NSD_SERVICE);
        // The first type is reported as WebDAV at /dav, the second as FTP at /.
        String[] types = { "_hanadrive._tcp.", "_ftp._tcp." };
        List<Object[]> found = new ArrayList<>();
        List<NsdManager.DiscoveryListener> ls = new ArrayList<>();
        for (String type : types) {
            NsdManager.DiscoveryListener l = new NsdManager.DiscoveryListener() {
                // Discovery callbacks come on another thread, so found is guarded by its own lock.
                @Override public void onServiceFound(NsdServiceInfo s) { synchronized (found) { found.add(new Object[] { type, s }); } }
                @Override public void onServiceLost(NsdServiceInfo s) {}
                @Override public void onDiscoveryStarted(String t) {}
                @Override public void onDiscoveryStopped(String t) {}
                @Override public void onStartDiscoveryFailed(String t, int e) {}
                @Override public void onStopDiscoveryFailed(String t, int e) {}
            };
            // Only listeners that started are kept, so stop is called only for those.
            try { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l); ls.add(l); } catch (Exception ignored) {}
        }
        // Discovery runs for a fixed 3 s, blocking the calling thread.
        Thread.sleep(3000);
        for (NsdManager.DiscoveryListener l : ls) try { nsd.stopServiceDiscovery(l); } catch (Exception ignored) {}
        List<Object[]> list;
        // Snapshot under the lock, since late callbacks may still add entries.
        synchronized (found) { list = new ArrayList<>(found); }
        JSArray out = new JSArray();
        Set<String> seen = new HashSet<>();
        // All resolves share one 4 s budget, so the whole scan takes about 3 s to 7 s.
        long end = System.currentTimeMillis() + 4000;
        for (Object[] f : list) {
            String type = (String) f[0];
            NsdServiceInfo s = (NsdServiceInfo) f[1];
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            // Deduplicates by type plus name, so one name seen under both types yields two
            // entries.
            if (!seen.add(type + s.getServiceName())) continue;
            // 이름 풀기는 하나씩(예전 안드로이드는 동시에 못 한다)
            NsdServiceInfo[] got = { null };
            CountDownLatch done = new CountDownLatch(1);
            try {
                nsd.resolveService(s, new NsdManager.ResolveListener() {
                    @Override public void onServiceResolved(NsdServiceInfo r) { got[0] = r; done.countDown(); }
                    @Override public void onResolveFailed(NsdServiceInfo r, int e) { done.countDown(); }
                });
            } catch (Exception e) { continue; }
            // Waits only for what is left of the budget; on timeout got stays null and the service
            // is skipped.
            done.await(left, TimeUnit.MILLISECONDS);
            NsdServiceInfo r = got[0];
            if (r == null || r.getHost() == null) continue;
            // The type picks the protocol and starting path reported for the entry.
            boolean pc = type.startsWith("_hanadrive");
            JSObject o = new JSObject();
            o.put("name", s.getServiceName());
            o.put("host", r.getHost().getHostAddress());
            o.put("port", r.getPort());
            o.put("type", pc ? "webdav" : "ftp");
            o.put("path", pc ? "/dav" : "/");
            out.put(o);
        }
        return out;
    }

    /** 화면에 보일 오류 문장 */
    static String friendly(Throwable e) {
        // Walks the cause chain so wrapped errors still map; at each level a Fail is checked
        // before the network exception types.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof Fail) {
                int code = ((Fail) t).code;
                if (code == 530 || code == 401) return "아이디 또는 비밀번호가 맞지 않습니다";
                if (code == 404) return "파일이나 폴더를 찾을 수 없습니다";
                // FTP 의 550/450 은 없음과 권한 없음·사용 중을 가리지 않는다
                if (code == 550 || code == 450) return "파일이나 폴더를 찾을 수 없거나 쓸 수 없습니다";
            }
            if (t instanceof ConnectException || t instanceof SocketTimeoutException
                    || t instanceof UnknownHostException || t instanceof NoRouteToHostException)
                return "서버가 응답하지 않습니다. 주소와 포트를 확인하세요";
        }
        // Otherwise the outermost exception's message is shown, or a generic one if it has none.
        String m = e.getMessage();
        return m == null || m.isEmpty() ? "오류가 났습니다" : m;
    }

    // ── FTP (Apache Commons Net, 수동 모드, 바이너리, UTF-8) ─────────────
    private static final class Ftp implements Fs {
        /**
         * One FTPClient per Ftp; with() makes sure only one operation uses it at a time.
         */
        private final FTPClient f = new FTPClient();
        /**
         * Decided once after login from the server's feature list.
         */
        private final boolean mlsd;

        Ftp(String host, int port, String user, String pass) throws IOException {
            // Timeouts: 10 s to connect, 30 s on the control socket, 60 s on data connections.
            f.setControlEncoding("UTF-8");
            f.setConnectTimeout(10000);
            f.setDefaultTimeout(30000);
            f.setDataTimeout(Duration.ofSeconds(60));
            f.connect(host, port);
            try {
                // Checks the server's greeting before logging in; any IOException in this block
                // closes the socket before rethrowing.
                if (!FTPReply.isPositiveCompletion(f.getReplyCode())) throw fail();
                // 사용자 이름이 비면 익명
                if (!f.login(user.isEmpty() ? "anonymous" : user, pass)) throw fail();
                // Its reply is not checked, so servers without this option still connect.
                f.sendCommand("OPTS UTF8 ON");
                // Passive mode applies to every later data connection.
                f.enterLocalPassiveMode();
                if (!f.setFileType(FTP.BINARY_FILE_TYPE)) throw fail();
                mlsd = f.hasFeature("MLSD");
            } catch (IOException e) { close(); throw e; }
        }

        /**
         * The reply string can span several lines; it is trimmed and used as the message.
         */
        private Fail fail() { return new Fail(f.getReplyCode(), f.getReplyString() == null ? "FTP 오류" : f.getReplyString().trim()); }

        boolean alive() {
            // A NOOP round trip; any I/O error counts as dead.
            try { return f.isConnected() && f.sendNoOp(); } catch (IOException e) { return false; }
        }

        @Override public List<JSONObject> list(String path) throws Exception {
            // MLSD returns standard machine-readable facts; LIST output is parsed by the library
            // according to the server's format.
            FTPFile[] a = mlsd ? f.mlistDir(path) : f.listFiles(path);
            // The listing command's reply code, not the returned array, decides success.
            if (!FTPReply.isPositiveCompletion(f.getReplyCode())) throw fail();
            List<JSONObject> out = new ArrayList<>();
            for (FTPFile x : a) {
                // Skips null entries and the self and parent entries.
                if (x == null || x.getName().equals(".") || x.getName().equals("..")) continue;
                JSONObject o = new JSONObject();
                o.put("name", x.getName());
                o.put("path", join(path, x.getName()));
                o.put("dir", x.isDirectory());
                // Folders report size 0, and a missing timestamp becomes mtime 0.
                o.put("size", x.isDirectory() ? 0 : x.getSize());
                o.put("mtime", x.getTimestamp() == null ? 0 : x.getTimestamp().getTimeInMillis());
                out.add(o);
            }
            return out;
        }

        @Override public void mkdir(String path) throws Exception { if (!f.makeDirectory(path)) throw fail(); }

        @Override public void rename(String from, String to) throws Exception { if (!f.rename(from, to)) throw fail(); }

        @Override public void delete(String path, boolean dir) throws Exception {
            if (!dir) { if (!f.deleteFile(path)) throw fail(); return; }
            // FTP 는 빈 폴더만 지우므로 안부터 비운다
            for (JSONObject e : list(path)) delete(e.getString("path"), e.getBoolean("dir"));
            if (!f.removeDirectory(path)) throw fail();
        }

        @Override public InputStream read(String path) throws Exception {
            // Opens the data connection; null means the server refused the transfer.
            InputStream in = f.retrieveFileStream(path);
            if (in == null) throw fail();
            return new FilterInputStream(in) {
                // Records whether end of stream was reached, to judge the final reply on close.
                boolean end;
                @Override public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n < 0) end = true;
                    return n;
                }
                @Override public void close() throws IOException {
                    super.close();
                    // 끝까지 읽었는데 서버가 실패라 하면 오류(중간에 멈춘 것은 426 이 정상)
                    if (!f.completePendingCommand() && end) throw fail();
                }
            };
        }

        @Override public void write(String path, InputStream in, long size) throws Exception {
            // storeFile sends in to its end; size is not needed here.
            if (!f.storeFile(path, in)) throw fail();
        }

        @Override public void close() {
            // Logout then disconnect, each ignoring errors so close never throws.
            try { if (f.isConnected()) f.logout(); } catch (IOException ignored) {}
            try { f.disconnect(); } catch (IOException ignored) {}
        }
    }

    // ── WebDAV (OkHttp, Basic 인증) ─────────────────────
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS).build();
    /**
     * PROPFIND body asking for the three properties list reads.
     */
    private static final String PROPS = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop>"
        + "<D:resourcetype/><D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>";

    /**
     * Stateless per call: every method sends one HTTP request with the prebuilt Basic header.
     */
    private static final class WebDav implements Fs {
        private final String host, auth;
        private final int port;

        WebDav(String host, int port, String user, String pass) {
            this.host = host; this.port = port;
            // Credentials are encoded as UTF-8 once and reused for every request.
            auth = Credentials.basic(user, pass, StandardCharsets.UTF_8);
        }

        /**
         * addPathSegment percent-encodes each name; slash adds an empty last segment, so "/a b"
         * gives "/a%20b/", while the root stays "/".
         */
        private HttpUrl url(String path, boolean slash) {
            HttpUrl.Builder b = new HttpUrl.Builder().scheme("http").host(host).port(port);
            boolean any = false;
            for (String s : norm(path).split("/")) if (!s.isEmpty()) { b.addPathSegment(s); any = true; }
            if (slash && any) b.addPathSegment("");
            return b.build();
        }

        private Response call(String method, String path, boolean slash, RequestBody body, String... headers) throws IOException {
            Request.Builder b = new Request.Builder().url(url(path, slash)).method(method, body).header("Authorization", auth);
            // Extra headers come as name, value pairs; an odd trailing name is ignored.
            for (int i = 0; i + 1 < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
            Response r = HTTP.newCall(b.build()).execute();
            // Any non-2xx status closes the response and becomes a Fail carrying that status.
            if (!r.isSuccessful()) { r.close(); throw new Fail(r.code(), method + " " + r.code()); }
            return r;
        }

        @Override public List<JSONObject> list(String path) throws Exception {
            String body;
            // Depth 1 returns the folder itself plus its direct children.
            try (Response r = call("PROPFIND", path, true,
                    RequestBody.create(PROPS, MediaType.parse("application/xml; charset=utf-8")), "Depth", "1")) {
                body = r.body() == null ? "" : r.body().string();
            }
            // Normalized so the folder's own entry can be recognized and skipped.
            String self = norm(path);
            List<JSONObject> out = new ArrayList<>();
            XmlPullParser x = Xml.newPullParser();
            // With namespaces on, getName gives local names such as "href" whatever prefix the
            // server uses.
            x.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            x.setInput(new StringReader(body));
            String href = null, len = null, mod = null;
            boolean col = false;
            for (int ev = x.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = x.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    switch (x.getName()) {
                        // Reset at each response so values never leak from one entry into the
                        // next.
                        case "response": href = null; len = null; mod = null; col = false; break;
                        // A collection element inside resourcetype marks the entry as a folder.
                        case "collection": col = true; break;
                        case "href": href = x.nextText().trim(); break;
                        case "getcontentlength": len = x.nextText().trim(); break;
                        case "getlastmodified": mod = x.nextText().trim(); break;
                        default: break;
                    }
                } else if (ev == XmlPullParser.END_TAG && "response".equals(x.getName()) && href != null) {
                    String p = hrefPath(href);
                    // continue still advances the parser, since the loop's update calls next().
                    if (p.equals(self)) continue; // 폴더 자신
                    String name = nameOf(p);
                    JSONObject o = new JSONObject();
                    o.put("name", name);
                    // The path is rebuilt from the requested folder and the decoded name, not
                    // taken from the href.
                    o.put("path", join(self, name));
                    o.put("dir", col);
                    // e.g. a length of "1234" gives 1234; folders and a missing or empty length
                    // give 0.
                    o.put("size", col || len == null || len.isEmpty() ? 0 : Long.parseLong(len));
                    o.put("mtime", date(mod));
                    out.add(o);
                }
            }
            return out;
        }

        /** href(절대 URL 또는 경로)의 디코드된 경로 */
        private static String hrefPath(String href) throws Exception {
            String p = href;
            if (p.startsWith("http://") || p.startsWith("https://")) {
                int i = p.indexOf('/', p.indexOf("//") + 2);
                p = i < 0 ? "/" : p.substring(i);
            }
            StringBuilder b = new StringBuilder();
            // '+' 는 글자 그대로(폼 인코딩 아님)
            for (String s : p.split("/")) if (!s.isEmpty()) b.append('/').append(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            return norm(b.toString());
        }

        private static long date(String s) {
            if (s == null || s.isEmpty()) return 0;
            try {
                // HTTP date form in English and GMT; a new formatter each call keeps
                // SimpleDateFormat, which is not thread-safe, out of shared state.
                SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                return f.parse(s).getTime();
            } catch (Exception e) { return 0; }
        }

        /**
         * MKCOL goes to the URL without a trailing slash.
         */
        @Override public void mkdir(String path) throws Exception { call("MKCOL", path, false, null).close(); }

        @Override public void rename(String from, String to) throws Exception {
            // 같은 이름이 있으면 덮지 않는다
            call("MOVE", from, false, null, "Destination", url(to, false).toString(), "Overwrite", "F").close();
        }

        /**
         * A folder is addressed with a trailing slash, the usual form of a collection URL.
         */
        @Override public void delete(String path, boolean dir) throws Exception { call("DELETE", path, dir, null).close(); }

        @Override public InputStream read(String path) throws Exception {
            // The response stays open while the caller reads; it is closed only when the returned
            // stream is closed.
            Response r = call("GET", path, false, null);
            return new FilterInputStream(r.body().byteStream()) {
                @Override public void close() throws IOException { try { super.close(); } finally { r.close(); } }
            };
        }

        @Override public void write(String path, InputStream in, long size) throws Exception {
            RequestBody body = new RequestBody() {
                @Override public MediaType contentType() { return MediaType.parse("application/octet-stream"); }
                // Declares size as Content-Length, so a body that ends early does not match it.
                @Override public long contentLength() { return size; }
                // One-shot, since the input stream cannot be replayed for a retry.
                @Override public boolean isOneShot() { return true; }
                @Override public void writeTo(BufferedSink sink) throws IOException {
                    // Closing the Okio source also closes in; up's try-with-resources then closes
                    // it again.
                    try (Source s = Okio.source(in)) { sink.writeAll(s); }
                }
            };
            call("PUT", path, false, body).close();
        }

        /**
         * Nothing to release; the shared HTTP client holds the connections.
         */
        @Override public void close() {}
    }
}
