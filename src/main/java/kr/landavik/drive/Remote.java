package kr.landavik.drive;

import android.content.Context;

import com.getcapacitor.JSArray;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/** 원격 스토리지 — placeholder until issue 7 lands. */
final class Remote {
    interface Fs {
        List<JSONObject> list(String path) throws Exception;
        void mkdir(String path) throws Exception;
        void rename(String from, String to) throws Exception;
        void delete(String path, boolean dir) throws Exception;
        void close() throws Exception;
    }
    interface Op<T> { T run(Fs fs) throws Exception; }
    static Fs connect(Context c, JSONObject entry) throws Exception { throw new UnsupportedOperationException("Remote: issue 7"); }
    static <T> T with(Context c, String id, Op<T> op) throws Exception { throw new UnsupportedOperationException("Remote: issue 7"); }
    static void close(String id) { throw new UnsupportedOperationException("Remote: issue 7"); }
    static JSONObject get(Context c, String id) throws Exception { throw new UnsupportedOperationException("Remote: issue 7"); }
    static JSONObject save(Context c, JSONObject data) throws Exception { throw new UnsupportedOperationException("Remote: issue 7"); }
    static void remove(Context c, String id) throws Exception { throw new UnsupportedOperationException("Remote: issue 7"); }
    static JSArray publicList(Context c) throws Exception { throw new UnsupportedOperationException("Remote: issue 7"); }
    static String norm(String p) { throw new UnsupportedOperationException("Remote: issue 7"); }
    static String join(String dir, String name) { throw new UnsupportedOperationException("Remote: issue 7"); }
    static String parent(String p) { throw new UnsupportedOperationException("Remote: issue 7"); }
    static int download(Context c, Fs fs, List<JSONObject> items, File to, long[] got, boolean[] cancel, Runnable tick, List<String> scan) throws Exception { throw new UnsupportedOperationException("Remote: issue 7"); }
    static int upload(Fs fs, List<File> files, String dir, long[] got, boolean[] cancel, Runnable tick) throws Exception { throw new UnsupportedOperationException("Remote: issue 7"); }
    static File fetch(Context c, Fs fs, String id, String path, long size, long mtime, long[] got, boolean[] cancel, Runnable tick) throws Exception { throw new UnsupportedOperationException("Remote: issue 7"); }
    static JSArray scan(Context c) throws Exception { throw new UnsupportedOperationException("Remote: issue 7"); }
    static String friendly(Throwable e) { throw new UnsupportedOperationException("Remote: issue 7"); }
    static void cleanCache(Context c) { throw new UnsupportedOperationException("Remote: issue 7"); }
}
