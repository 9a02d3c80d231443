/*
 * Robolectric tests that boot the app through the Phone harness and drive it with bridge calls.
 * They cover sign-in state, WebView downloads handed to DownloadManager, fullscreen video with
 * back handling and orientation, and the openUrl filter. Each test boots its own Phone. ph.call
 * sends a named call, with optional JSON arguments, and returns the reply object. ph.started
 * yields the intent the app launched, or null when nothing was launched.
 */
package kr.landavik.drive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kr.landavik.drive.host.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2, 9, 10 and 11: the start, sign-in state, WebView downloads, fullscreen video, openUrl. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A fresh boot reports not configured. configure must refuse a bad base and an empty token
     * before login succeeds, and the status must not echo the token back.
     */
    @Test public void startsAndKeepsSignInState() throws Exception {
        Phone ph = Phone.boot();
        assertFalse(ph.call("status").getBoolean("configured"));
        // An http base, unlike Phone.BASE, is refused with this exact error string.
        assertEquals("잘못된 값", ph.call("configure", new JSONObject().put("base", "http://drive.example")
                .put("user", Phone.USER).put("token", Phone.TOKEN)).optString("error"));
        // For the empty token only the presence of an error is checked, not its wording.
        assertTrue(ph.call("configure", new JSONObject().put("base", Phone.BASE).put("user", Phone.USER)
                .put("token", "")).has("error"));
        JSONObject st = ph.login();
        assertTrue(st.getBoolean("configured"));
        assertEquals(Phone.USER, st.getString("user"));
        // Searching the whole serialised status catches the token leaking under any key, not just
        // a known one.
        assertFalse(st.toString().contains(Phone.TOKEN));
        ph.call("logout");
        st = ph.call("status");
        assertFalse(st.getBoolean("configured"));
        // The user key is still present after logout and holds an empty string; getString would
        // throw if the key were gone.
        assertEquals("", st.getString("user"));
    }

    /**
     * The download listener must queue exactly one request for the https drive link. That request
     * needs a file-name title, the session header and a destination inside the app's download
     * folder.
     */
    @Test public void webViewDownloadsGoToDownloadManager() throws Exception {
        Phone ph = Phone.boot();
        WebView wv = ph.activity.getBridge().getWebView();
        DownloadManager dm = ph.app.getSystemService(DownloadManager.class);
        shadowOf(wv).getDownloadListener().onDownloadStart("https://drive.example/dl/1", "UA",
                "attachment; filename*=UTF-8''%EB%B3%B4%EA%B3%A0%3Aa.pdf", "application/pdf", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        // The expected title is the filename* value percent-decoded, with the encoded colon turned
        // into an underscore.
        assertEquals("보고_a.pdf", shadowOf(r).getTitle().toString());
        // The session value must travel as an hd_session entry in the request headers.
        assertTrue(shadowOf(r).getRequestHeaders().toString().contains("hd_session=" + Phone.SESSION));
        assertTrue(shadowOf(r).getDestination().getPath().endsWith("HANA드라이브/보고_a.pdf"));
        // These three URLs cover plain http, a host that only ends with the drive name, and a host
        // that only starts with it.
        for (String u : new String[] {"http://drive.example/x", "https://evildrive.example/x", "https://drive.example.evil/x"})
            shadowOf(wv).getDownloadListener().onDownloadStart(u, "UA", null, "text/plain", 1);
        // The count staying at 1 shows that none of the rejected URLs reached DownloadManager.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    /**
     * Showing a custom view attaches it to the decor view and enables a back callback. Back must
     * detach the view, run the hide callback and disable the callback again, so a later back press
     * gets normal handling.
     */
    @Test public void fullscreenVideoBackAndOrientation() throws Exception {
        Phone ph = Phone.boot();
        ViewGroup decor = (ViewGroup) ph.activity.getWindow().getDecorView();
        WebChromeClient chrome = shadowOf(ph.activity.getBridge().getWebView()).getWebChromeClient();
        View video = new View(ph.activity);
        // A one-element array lets the lambda record the hide call, since captured locals must be
        // effectively final.
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        assertTrue(ph.activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        ph.activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertFalse(ph.activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        // Each mode maps by index to a requested orientation; sideways gives UNSPECIFIED.
        String[] modes = {"landscape", "portrait", "sideways"};
        int[] want = {ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED};
        for (int i = 0; i < modes.length; i++) {
            ph.call("orient", new JSONObject().put("mode", modes[i]));
            // The short wait lets the change reach the activity before getRequestedOrientation is
            // read.
            ph.waitFor(0.05);
            assertEquals(want[i], ph.activity.getRequestedOrientation());
        }
    }

    /**
     * openUrl refuses an https link without launching anything. It passes a rustdesk: link on
     * unchanged as an ACTION_VIEW intent.
     */
    @Test public void openUrlHandsOnlyRustdeskLinks() throws Exception {
        Phone ph = Phone.boot();
        assertFalse(ph.call("openUrl", new JSONObject().put("url", "https://drive.example")).getBoolean("ok"));
        assertNull(ph.started());
        assertTrue(ph.call("openUrl", new JSONObject().put("url", "rustdesk://123456789")).getBoolean("ok"));
        Intent i = ph.started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("rustdesk://123456789", i.getDataString());
    }
}
