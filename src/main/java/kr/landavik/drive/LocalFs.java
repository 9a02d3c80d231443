package kr.landavik.drive;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.util.List;

/** 휴대폰 저장소 — placeholder until issue 4 lands. */
final class LocalFs {
    interface Progress { void on(JSObject js); }
    static final String ROOT = "/storage/emulated/0";
    static File safe(Context c, String path) throws java.io.IOException { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static JSObject entry(File f, boolean detail) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static JSArray list(File dir, boolean hidden) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static JSArray query(Context c, String kind, String bucket, String q, int limit, String order) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static JSArray buckets(Context c, String kind) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static JSArray roots(Context c) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static JSObject stats(Context c) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static boolean canAll(Context c) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static void scan(Context c, List<String> paths) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static void forget(Context c, String path) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static void collect(File f, List<String> paths, int max) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static boolean rmrf(File f) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static File unique(File dir, String name) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static String cleanName(String s) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static String ext(String name) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static String kindOf(String name) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static String mimeOf(String name) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static long sizeOf(File f, int[] counts) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static JSObject readText(File f, int max) throws Exception { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static JSObject transfer(Context c, List<File> files, File to, boolean move, Progress p, int id, boolean[] cancel) throws Exception { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static void zip(Context c, List<File> files, File out, Progress p, int id) throws Exception { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static File unzip(Context c, File zip, Progress p, int id) throws Exception { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static String open(Context c, File f, String mime, boolean chooser) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static boolean share(Activity a, List<File> files) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static File thumb(Context c, File f, int px) throws Exception { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static String b64(File f) throws Exception { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static JSObject apkInfo(Context c, File apk) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static int pdfPages(File f) throws Exception { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static File pdfPage(Context c, File f, int page, int width) throws Exception { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static File fetch(Context c, String url, String name) throws Exception { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static Uri uriOf(Context c, File f) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
    static void cleanCache(Context c) { throw new UnsupportedOperationException("LocalFs: issue 4"); }
}
