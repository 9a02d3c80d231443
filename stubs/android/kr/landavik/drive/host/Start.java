/*
 * The start: builds the phone (Phone, under Robolectric), launches the app and plays a calls file
 * (-Dcalls=FILE), one JSON object a line:
 *   {"call":NAME,"options":{...}}  a plugin call as the page makes it; prints "NAME -> reply"
 *                                  ("nowait":true: goes on at once, the reply prints when it comes)
 *   {"wait":SECONDS}               lets the phone run that long
 *   {"share":[paths]}              another app shares these files with the app
 *   {"pick":URI} / {"pick":null}   answers the screen the app opened for a result, or cancels it
 *   {"grant":[permissions]}        the user grants these permissions
 *   {"webDownload":{"url","disposition","mime","size"}}  the page starts a file download in the WebView
 *   {"fullscreen":true}            the page's video goes fullscreen; {"back":true} the back key
 * An option value "@a/0/b" takes that field of the previous reply, as the page reuses what it was told.
 * Plugin events print as "event NAME {data}", screens handed to Android as "started {intent}", toasts
 * as "toast TEXT", the system's downloads as "queued TITLE URL headers", the window as "window ...".
 */
package kr.landavik.drive.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Phone ph = Phone.boot();
        JSONObject last = new JSONObject();
        String k;
        int queued = 0, toasts = 0;
        ph.echo = true;
        System.out.println("started " + ph.activity.getClass().getSimpleName());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) continue;
            JSONObject c = new JSONObject(line), o = c.optJSONObject("options") == null ? new JSONObject() : c.getJSONObject("options");
            for (Iterator<String> it = o.keys(); it.hasNext(); )
                if (o.optString(k = it.next()).startsWith("@")) o.put(k, pick(last, o.getString(k).substring(1)));
            if (c.optBoolean("nowait")) ph.send(c.getString("call"), o);
            else if (c.has("call")) {
                last = ph.call(c.getString("call"), o);
                System.out.println(c.getString("call") + " -> " + Phone.text(last));
            } else if (c.has("wait")) ph.waitFor(c.getDouble("wait"));
            else if (c.has("share")) ph.share(strings(c.getJSONArray("share")));
            else if (c.has("pick")) ph.pick(c.isNull("pick") ? null : c.getString("pick"));
            else if (c.has("grant")) ph.grant(strings(c.getJSONArray("grant")));
            else if (c.has("webDownload")) {
                JSONObject d = c.getJSONObject("webDownload");
                shadowOf(ph.activity.getBridge().getWebView()).getDownloadListener().onDownloadStart(d.getString("url"),
                        "Mozilla/5.0", d.optString("disposition", null), d.optString("mime", "application/octet-stream"), d.optLong("size"));
                DownloadManager dm = ph.app.getSystemService(DownloadManager.class);
                for (; queued < shadowOf(dm).getRequestCount(); queued++) {
                    DownloadManager.Request r = shadowOf(dm).getRequest(queued);
                    System.out.println("queued " + shadowOf(r).getTitle() + " " + shadowOf(r).getUri() + " " + shadowOf(r).getRequestHeaders());
                }
            } else if (c.has("fullscreen")) shadowOf(ph.activity.getBridge().getWebView()).getWebChromeClient()
                    .onShowCustomView(new View(ph.activity), () -> System.out.println("video closed"));
            else if (c.has("back")) ph.activity.getOnBackPressedDispatcher().onBackPressed();
            if (c.has("fullscreen") || c.has("back") || c.has("call") && c.getString("call").equals("orient")) {
                ph.waitFor(0.1);
                ViewGroup decor = (ViewGroup) ph.activity.getWindow().getDecorView();
                System.out.println("window views " + decor.getChildCount() + ", orientation " + ph.activity.getRequestedOrientation()
                        + ", back closes video " + ph.activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            }
            for (Intent i; (i = ph.started()) != null; ) System.out.println("started " + i.toUri(0));
        }
    }

    private static Object pick(Object v, String path) throws Exception {
        for (String k : path.split("/"))
            v = v instanceof JSONArray ? ((JSONArray) v).get(Integer.parseInt(k)) : ((JSONObject) v).get(k);
        return v;
    }

    private static String[] strings(JSONArray a) throws Exception {
        String[] s = new String[a.length()];
        for (int i = 0; i < s.length; i++) s[i] = a.getString(i);
        return s;
    }
}
