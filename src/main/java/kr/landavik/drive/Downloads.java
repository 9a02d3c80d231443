package kr.landavik.drive;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** 인앱 내려받기 — placeholder until issue 5 lands. */
final class Downloads {
    static final class Job {
        int id; String url, name, mime, kind, sha256; long total, got; boolean est;
        File file; Uri dest; volatile String state; volatile boolean cancel;
    }
    interface Sink { void emit(Job job); }
    static final Map<Integer, Job> JOBS = new ConcurrentHashMap<>();
    static Job newJob(String url, String name, boolean open) { throw new UnsupportedOperationException("Downloads: issue 5"); }
    static void start(Context c, Job job, Sink sink) { throw new UnsupportedOperationException("Downloads: issue 5"); }
    static JSObject js(Job job) { throw new UnsupportedOperationException("Downloads: issue 5"); }
    static List<JSObject> list() { throw new UnsupportedOperationException("Downloads: issue 5"); }
    static boolean allowed(String url) { throw new UnsupportedOperationException("Downloads: issue 5"); }
    static boolean open(Activity a, Job job) { throw new UnsupportedOperationException("Downloads: issue 5"); }
    static String docName(Context c, Uri uri) { throw new UnsupportedOperationException("Downloads: issue 5"); }
    static String mimeOf(String name) { throw new UnsupportedOperationException("Downloads: issue 5"); }
    static JSONObject updateInfo() throws Exception { throw new UnsupportedOperationException("Downloads: issue 5"); }
    static long versionCode(Context c) { throw new UnsupportedOperationException("Downloads: issue 5"); }
    static void cleanOld(Context c) { throw new UnsupportedOperationException("Downloads: issue 5"); }
}
