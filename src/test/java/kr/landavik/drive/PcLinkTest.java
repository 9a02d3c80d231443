/*
 * Runs the PC link end to end over real HTTP on the loopback port. The test turns the link on
 * through the plugin's pcLink call and polls a raw socket connect until the server listens. It
 * then sends OkHttp requests to the open ping route, the token-guarded API, the WebDAV tree, and
 * the raw, put and install routes. The token comes from PcLinkServer.token and is sent either as
 * X-HD-Token or as the Basic password. Finally the Off and Boot receivers are called directly to
 * check that the stored pcLink wish decides whether the server comes back.
 */
package kr.landavik.drive;

import static kr.landavik.drive.LocalFsTest.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;

import kr.landavik.drive.host.Phone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PC 연결(job 18): pcLink 로 켜고 127.0.0.1:8457 에 실제 HTTP 로. */
@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {
    /**
     * Base URL of the link. MOVE and COPY need the full absolute URL in Destination, so it is
     * built from this too.
     */
    static final String U = "http://127.0.0.1:8457";
    static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * Sends one request and asserts its status. h holds flat name/value pairs, so ("X-HD-Token",
     * t, "Range", "bytes=2-4") sets two headers. The body is read before the assert so a failure
     * message shows method, path and body. The body is returned for content checks.
     */
    static String go(int code, String method, String path, String body, String... h) throws Exception {
        Request.Builder b = new Request.Builder().url(U + path).method(method, body == null ? null : RequestBody.create(body.getBytes()));
        for (int i = 0; i < h.length; i += 2) b.header(h[i], h[i + 1]);
        // try-with-resources closes the response, which releases the pooled connection after each
        // call.
        try (Response r = HTTP.newCall(b.build()).execute()) {
            String s = r.body().string();
            assertEquals(method + " " + path + " " + s, code, r.code());
            return s;
        }
    }
    /**
     * Returns true only when a plain TCP connect succeeds. It is the polling test both for start
     * and for stop.
     */
    static boolean up() {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", 8457)) { return true; } catch (Exception e) { return false; }
    }

    @Test public void pcLink() throws Exception {
        File d = dir("t18");
        put(d, "a.txt", "0123456789");
        Phone ph = Phone.boot();
        ph.login();
        // want echoes the request at once. on is checked only after the port answers, since it
        // reports the running state.
        assertTrue(ph.call("pcLink", o("on", true)).getBoolean("want"));
        assertTrue(ph.until(10, PcLinkTest::up) && ph.call("pcLink").getBoolean("on"));
        assertTrue(go(200, "GET", "/ping", null).contains("HanaDrive"));
        // Without a token the API answers 401.
        go(401, "GET", "/api/fsList", null);
        String t = PcLinkServer.token(ph.app), v = "/dav/%EB%82%B4%EC%9E%A5%20%EB%A9%94%EB%AA%A8%EB%A6%AC/t18"; // 내장 메모리
        assertTrue(go(207, "PROPFIND", v, null, "X-HD-Token", t).contains("a.txt"));
        // The byte range 2-4 is inclusive, so "0123456789" gives indices 2, 3 and 4, that is
        // "234", with 206 Partial Content.
        assertEquals("234", go(206, "GET", v + "/a.txt", null, "X-HD-Token", t, "Range", "bytes=2-4"));
        go(201, "PUT", v + "/b.txt", "bee", "X-HD-Token", t);
        // 자기 자신으로 옮기기(대소문자만 바꾸는 이름 바꾸기와 같다)와 복사는 원본을 지우지 않는다
        go(201, "MOVE", v + "/a.txt", null, "X-HD-Token", t, "Destination", U + v + "/a.txt");
        go(403, "COPY", v + "/a.txt", null, "X-HD-Token", t, "Destination", U + v + "/a.txt");
        go(201, "MKCOL", v + "/m", null, "X-HD-Token", t);
        // b.txt goes into m, m is copied to m2 and m is deleted. Reading m2/b.txt therefore proves
        // that a folder COPY duplicates its contents.
        go(201, "MOVE", v + "/b.txt", null, "X-HD-Token", t, "Destination", U + v + "/m/b.txt");
        go(201, "COPY", v + "/m", null, "X-HD-Token", t, "Destination", U + v + "/m2");
        go(204, "DELETE", v + "/m", null, "X-HD-Token", t);
        assertEquals("bee", read(new File(d, "m2/b.txt")));
        // 토큰은 Basic 의 비밀번호로도
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString(("pc:" + t).getBytes());
        assertTrue(go(200, "POST", "/api/fsList", "{\"path\":\"" + d + "\"}", "Authorization", basic).contains("\"m2\""));
        assertEquals("0123456789", go(200, "GET", "/raw?path=" + d + "/a.txt", null, "Authorization", basic));
        // a.txt already exists, so the upload is stored as "a (2).txt" and the original is kept.
        go(201, "PUT", "/put?dir=" + d + "&name=a.txt", "new", "X-HD-Token", t);
        assertEquals("new", read(new File(d, "a (2).txt")));
        // Any of the three install states is accepted.
        assertTrue(go(200, "POST", "/install?name=x.apk", "PK", "X-HD-Token", t).matches(".*\"state\":\"(allow|shown|notified)\".*"));
        // 알림의 끄기로 꺼지고, 켜 둔 채 다시 부팅하면 Boot 가 다시 켠다
        new PcLinkService.Off().onReceive(ph.app, new Intent());
        // Both conditions are required: the port is closed and the stored wish is cleared.
        assertTrue(ph.until(10, () -> !up()) && !PcLinkService.wanted(ph.app));
        // Sets the preference directly, as if the link was left on before a reboot.
        Store.p(ph.app).edit().putBoolean("pcLink", true).apply();
        new PcLinkService.Boot().onReceive(ph.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(ph.until(10, PcLinkTest::up));
        // The final off leaves port 8457 closed when the test ends.
        ph.call("pcLink", o("on", false));
        assertTrue(ph.until(10, () -> !up()));
    }
}
