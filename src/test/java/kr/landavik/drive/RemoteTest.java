/*
 * Tests the app's remote server connections against two local servers on loopback. The same job
 * routine runs once against the app's own FTP server and once against the PC link's WebDAV path.
 * Their remote roots map onto Phone.storage(), so every remote operation can be checked in local
 * folders. job covers saving with a connection test, listing without the password, upload,
 * listing, rename, mkdir, delete, download, thumbnails, cached fetch, cancelling an upload and
 * removal. scan feeds fake discovery and resolve callbacks through ShadowNsdManager from a second
 * thread. norm checks Remote's path helpers.
 */
package kr.landavik.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import kr.landavik.drive.host.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * All-files access, granted before either server serves storage.
     */
    private static final String FULL = "android.permission.MANAGE_EXTERNAL_STORAGE";

    /** 19, FTP: 앱의 내장 FTP 서버(2121)에 */
    @Test public void ftp() throws Exception {
        Phone ph = Phone.boot();
        ph.grant(FULL);
        // The returned state also carries the generated user and pass used below.
        JSONObject st = ftpSet(ph, true);
        assertTrue(st.toString(), st.optBoolean("on"));
        try {
            // "/" is the FTP root, which maps to Phone.storage(). This is why home and rm below
            // point at the same folder.
            job(ph, new JSONObject().put("type", "ftp").put("port", 2121).put("user", st.getString("user")).put("path", "/"),
                st.getString("pass"), "/");
        } finally { // 다음 테스트를 위해 포트를 닫는다
            ftpSet(ph, false);
        }
    }

    /**
     * Asks for the new state, then polls ftpState every 0.2 s, at most 100 times, about 20 s. The
     * loop body runs at least once, so st is never null. It may still disagree with on, which the
     * caller asserts.
     */
    private static JSONObject ftpSet(Phone ph, boolean on) throws Exception {
        ph.call("ftpSet", new JSONObject().put("on", on));
        JSONObject st = null;
        for (int i = 0; i < 100 && (st == null || st.optBoolean("on") != on); i++) { ph.waitFor(0.2); st = ph.call("ftpState"); }
        return st;
    }

    /** 19, WebDAV: PC 연결의 /dav(8457, 토큰) 에 */
    @Test public void webdav() throws Exception {
        Phone ph = Phone.boot();
        ph.grant(FULL);
        ph.login();
        JSONObject pc = ph.call("pcLink", new JSONObject().put("on", true));
        // Waits for the service itself to run. pc is only printed in the failure message.
        assertTrue(pc.toString(), ph.until(10, () -> PcLinkService.running()));
        try {
            // WebDAV logs in with user "phone" and the link token as password. Its storage root is
            // the encoded folder under /dav.
            job(ph, new JSONObject().put("type", "webdav").put("port", 8457).put("user", "phone").put("path", "/dav"),
                PcLinkServer.token(ph.app), "/dav/내장 메모리");
        } finally {
            ph.call("pcLink", new JSONObject().put("on", false));
            // Waits until the service stops, so port 8457 is free afterwards.
            ph.until(10, () -> !PcLinkService.running());
        }
    }

    /**
     * e holds type, port, user and path. pass is the correct password. root is the remote path
     * that corresponds to Phone.storage(), so remote results can be read back from local files.
     */
    private void job(Phone ph, JSONObject e, String pass, String root) throws Exception {
        String k = e.getString("type");
        e.put("name", k).put("host", "127.0.0.1");
        // 틀린 비밀번호: 거절, 저장 안 됨
        JSONObject r = ph.call("rmSave", copy(e).put("pass", "wrong").put("test", true));
        assertEquals("아이디 또는 비밀번호가 맞지 않습니다", r.optString("error"));
        // A failed test save stores nothing, so the list stays empty.
        assertEquals(0, ph.call("rmList").getJSONArray("list").length());
        r = ph.call("rmSave", copy(e).put("pass", pass).put("test", true));
        String id = r.getString("id");
        JSONObject shown = ph.call("rmList").getJSONArray("list").getJSONObject(0);
        // The listing hides the password and only reports that one is stored.
        assertFalse(shown.has("pass"));
        assertTrue(shown.getBoolean("hasPass"));
        // 빈 비밀번호 = 저장된 것 그대로(시험 연결도 통과)
        r = ph.call("rmSave", copy(e).put("id", id).put("pass", "").put("name", "바뀐 이름").put("test", true));
        assertFalse(r.toString(), r.has("error"));
        // Remote.get shows the stored password was kept, not replaced by the empty string.
        assertEquals(pass, Remote.get(ph.app, id).getString("pass"));

        // src holds local sources, rm is the local folder behind the remote home, and got is the
        // download target. rmrf clears leftovers from earlier runs.
        File st = Phone.storage(), src = new File(st, k + "-src"), rm = new File(st, k + "-rm"), got = new File(st, k + "-got");
        for (File f : new File[] { src, rm, got }) LocalFs.rmrf(f);
        new File(src, "d").mkdirs();
        got.mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(src, "d/b 한글.txt").toPath(), "inner".getBytes(StandardCharsets.UTF_8));
        // ImageIO writes a real JPEG on the JVM, so the thumbnail step has an image to decode.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(src, "p.jpg"));
        String home = Remote.join(root, rm.getName());
        // Creates the home folder through the remote, not locally.
        assertFalse(ph.call("rmMkdir", new JSONObject().put("id", id).put("path", root).put("name", rm.getName())).has("error"));

        r = ph.call("rmPut", new JSONObject().put("id", id).put("dir", home)
            .put("paths", new JSONArray().put(src + "/a.txt").put(src + "/d").put(src + "/p.jpg")));
        // ok counts top-level items: two files and one folder give 3.
        assertEquals(r.toString(), 3, r.optInt("ok"));
        assertTrue(last(ph).contains("\"state\":\"completed\""));
        // 같은 이름은 덮지 않는다
        assertEquals(1, ph.call("rmPut", new JSONObject().put("id", id).put("dir", home)
            .put("paths", new JSONArray().put(src + "/d"))).optInt("ok"));
        // The second upload of d lands as "d (2)", not over d.
        assertEquals("inner", read(new File(rm, "d (2)/b 한글.txt")));

        // The listing is asked with a trailing slash here and without one below; both must resolve
        // to the same folder.
        JSONArray ls = ph.call("rmLs", new JSONObject().put("id", id).put("path", home + "/")).getJSONArray("list");
        assertEquals(Set.of("a.txt", "d", "d (2)", "p.jpg"), names(ls));
        assertFalse(ph.call("rmRename", new JSONObject().put("id", id).put("path", home + "/a.txt").put("name", "c.txt")).has("error"));
        assertFalse(ph.call("rmMkdir", new JSONObject().put("id", id).put("path", home).put("name", "e")).has("error"));
        assertTrue(new File(rm, "e").isDirectory());
        r = ph.call("rmDelete", new JSONObject().put("id", id).put("items", new JSONArray()
            .put(new JSONObject().put("path", home + "/c.txt").put("dir", false))
            .put(new JSONObject().put("path", home + "/d (2)").put("dir", true))));
        // One file and one folder deleted, each flagged with dir, give n 2.
        assertEquals(r.toString(), 2, r.optInt("n"));
        ls = ph.call("rmLs", new JSONObject().put("id", id).put("path", home)).getJSONArray("list");
        assertEquals(Set.of("d", "e", "p.jpg"), names(ls));

        // 원격 폴더 → 폰 폴더
        r = ph.call("rmGet", new JSONObject().put("id", id).put("to", got.getPath()).put("items", new JSONArray().put(find(ls, "d"))));
        assertEquals(r.toString(), 1, r.optInt("ok"));
        assertEquals("inner", read(new File(got, "d/b 한글.txt")));
        assertTrue(last(ph).contains("원격 → 폰 받기") && last(ph).contains("completed"));

        // 썸네일, 그리고 불러오기: 같은 크기·시각이면 캐시, 바뀌면 다시 받는다
        JSONObject p = find(ls, "p.jpg");
        // size and mtime come from the listing and act as the cache key.
        r = ph.call("rmThumb", new JSONObject().put("id", id).put("path", p.getString("path")).put("size", p.getLong("size")).put("mtime", p.getLong("mtime")));
        assertTrue(r.toString(), new File(r.getString("path")).length() > 0);
        JSONObject q = new JSONObject().put("id", id).put("path", p.getString("path")).put("size", p.getLong("size")).put("mtime", p.getLong("mtime"));
        r = ph.call("rmFetch", q);
        assertEquals(new File(src, "p.jpg").length(), new File(r.getString("path")).length());
        // Deletes the remote file. The next fetch with the same key must be served from the cache
        // and return the same path.
        new File(rm, "p.jpg").delete();
        assertEquals(r.getString("path"), ph.call("rmFetch", q).optString("path"));
        // A changed mtime misses the cache and asks the server, which no longer has the file.
        assertTrue(ph.call("rmFetch", q.put("mtime", p.getLong("mtime") + 1000)).optString("error").startsWith("파일이나 폴더를 찾을 수 없"));

        // 올리기 취소: 취소된 파일은 원격에 남지 않는다
        try (RandomAccessFile big = new RandomAccessFile(new File(src, "big.bin"), "rw")) { big.setLength(16 << 20); }
        Field seq = HanaDrivePlugin.class.getDeclaredField("FSEQ");
        seq.setAccessible(true);
        // Reads the private job counter by reflection. The next job id is taken as current plus
        // one, so the cancel can be sent before any reply.
        int job = ((AtomicInteger) seq.get(null)).get() + 1;
        ph.send("rmPut", new JSONObject().put("id", id).put("dir", home).put("paths", new JSONArray().put(src + "/big.bin")));
        // send does not wait for the upload's answer, so the cancel arrives while it runs.
        ph.send("fsCancel", new JSONObject().put("id", job));
        // The comma after the id stops job 1 from matching events of job 12.
        assertTrue(ph.until(30, () -> last(ph).contains("\"id\":" + job + ",") && last(ph).contains("cancelled")));
        assertFalse(new File(rm, "big.bin").exists());

        ph.call("rmRemove", new JSONObject().put("id", id));
        assertEquals(0, ph.call("rmList").getJSONArray("list").length());
    }

    /** rmScan: NsdManager 가 찾았다고 알린 서버들(PC 연결, FTP) */
    @Test public void scan() throws Exception {
        Phone ph = Phone.boot();
        ShadowNsdManager nsd = Shadow.extract(ph.app.getSystemService(NsdManager.class));
        NsdServiceInfo pc = info("HANA Pixel", "_hanadrive._tcp."), ftp = info("FTP Box", "_ftp._tcp.");
        // ph.call waits for rmScan's reply, so the discovery and resolve callbacks have to come
        // from another thread.
        Thread net = new Thread(() -> {
            try {
                found(nsd, pc);
                found(nsd, ftp);
                resolved(nsd, pc, 8457);
                resolved(nsd, ftp, 2121);
            } catch (Exception ignored) {}
        });
        net.start();
        JSONArray l = ph.call("rmScan").getJSONArray("list");
        net.join();
        assertEquals(l.toString(), 2, l.length());
        Set<String> got = new HashSet<>();
        for (int i = 0; i < l.length(); i++) {
            JSONObject o = l.getJSONObject(i);
            got.add(o.getString("name") + "|" + o.getString("host") + "|" + o.getInt("port") + "|" + o.getString("type"));
        }
        // _hanadrive._tcp. maps to type webdav and _ftp._tcp. to ftp, each with the resolved host
        // and port.
        assertEquals(Set.of("HANA Pixel|127.0.0.1|8457|webdav", "FTP Box|127.0.0.1|2121|ftp"), got);
    }

    /**
     * Builds an unresolved service with only a name and a type.
     */
    private static NsdServiceInfo info(String name, String type) {
        NsdServiceInfo s = new NsdServiceInfo();
        s.setServiceName(name);
        s.setServiceType(type);
        return s;
    }

    /** 네트워크 쪽: 찾았다고 알린다 */
    private static void found(ShadowNsdManager nsd, NsdServiceInfo s) throws Exception {
        List<NsdManager.DiscoveryListener> d = null;
        // Polls up to 200 × 20 ms, about 4 s, until the app has registered a discovery listener
        // for this type, then uses the first one.
        for (int i = 0; i < 200 && (d == null || d.isEmpty()); i++) { Thread.sleep(20); d = nsd.getDiscoveryListeners(s.getServiceType()); }
        d.get(0).onServiceFound(s);
    }

    /** 네트워크 쪽: 이름 풀기에 주소로 답한다 */
    private static void resolved(ShadowNsdManager nsd, NsdServiceInfo s, int port) throws Exception {
        List<NsdManager.ResolveListener> r = null;
        // Polls up to 500 × 20 ms, about 10 s, for a resolve listener for this service. It then
        // answers with a fresh info carrying host and port.
        for (int i = 0; i < 500 && (r == null || r.isEmpty()); i++) { Thread.sleep(20); r = nsd.getResolveListeners(s); }
        NsdServiceInfo done = info(s.getServiceName(), s.getServiceType());
        done.setHost(InetAddress.getByName("127.0.0.1"));
        done.setPort(port);
        r.get(0).onServiceResolved(done);
    }

    /** 경로 규칙 */
    @Test public void norm() {
        // An empty path and "/./" both normalise to the root.
        assertEquals("/", Remote.norm(""));
        assertEquals("/", Remote.norm("/./"));
        // Doubled slashes and "." are dropped and the trailing slash removed; spaces are kept.
        assertEquals("/a/b c", Remote.norm("a//./b c/"));
        assertEquals("/a/x", Remote.join("/a/", "x"));
        assertEquals("/a", Remote.parent("/a/b/"));
        // The parent of a top-level entry is "/".
        assertEquals("/", Remote.parent("/a"));
    }

    /**
     * Deep copy through serialisation, so changes to the copy leave the source alone.
     */
    private static JSONObject copy(JSONObject o) throws Exception { return new JSONObject(o.toString()); }

    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    /**
     * Returns an empty string when no events have arrived yet.
     */
    private static String last(Phone ph) { return ph.events.isEmpty() ? "" : ph.events.get(ph.events.size() - 1); }

    /**
     * A set makes the comparison independent of listing order.
     */
    private static Set<String> names(JSONArray a) throws Exception {
        Set<String> s = new HashSet<>();
        for (int i = 0; i < a.length(); i++) s.add(a.getJSONObject(i).getString("name"));
        return s;
    }

    private static JSONObject find(JSONArray a, String name) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("name").equals(name)) return a.getJSONObject(i);
        // Fails with the missing entry's name.
        throw new AssertionError(name);
    }
}
