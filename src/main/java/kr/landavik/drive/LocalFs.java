/*
 * Carries out the phone-storage side of the app's file manager: it checks caller paths, lists
 * volumes and folders, and queries the MediaStore index by file type. It also copies, moves, zips
 * and unzips with throttled progress, hands files to other apps, renders cached previews and
 * downloads temporary files. Operations that create, move or delete files end by calling scan or
 * forget, which update the MediaStore index and, through synced, may ask FolderSyncWorker for a
 * sync. The five cache folders named below are also accepted by safe(), so files written there can
 * be passed back in later calls. Cache file names come from key() over path, length and mtime, so
 * an edited file gets a new cache entry, and cleanCache ages old entries out.
 */
package kr.landavik.drive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 휴대폰 저장소 — 파일 관리자(fs* 호출)와 PC 연결이 쓰는 파일 작업.
 * 경로는 전부 safe() 로 저장소 볼륨(또는 앱이 화면에 넘긴 캐시 파일) 안인지 확인한 뒤에만 쓴다.
 */
final class LocalFs {
    /** 진행 이벤트("fsjob") 전달 — PC 연결에서는 null */
    interface Progress { void on(JSObject js); }

    /** 공유 저장소(내장 메모리) 경로 */
    static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * FileProvider authority used by uriOf; it has to match the authority the app declares for its
     * FileProvider, or getUriForFile fails for every file.
     */
    private static final String AUTHORITY = "kr.landavik.drive.fileprovider";
    // 화면에 경로를 넘기는 캐시 폴더들: 썸네일, PDF 페이지, 임시 내려받기, 원격 파일, 복사본
    private static final String THUMBS = "thumbs", PAGES = "pdfpages", FETCHED = "fetch",
        REMOTE = "remote", COPIES = "copies";

    /**
     * Shared client for fetch. The 120-second read timeout limits each wait for data, not the
     * whole download, so a slow but steady large file can still finish.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build();

    // ── 경로 경계 ─────────────────────────────
    /** 볼륨이나 앱이 넘긴 캐시 폴더 안의 경로만 File 로. 그 밖(.. 포함)은 사용자 메시지로 거부 */
    static File safe(Context c, String path) throws IOException {
        // Null and empty paths are rejected before any File is built.
        if (path == null || path.isEmpty()) throw new IOException("경로가 없습니다");
        File f = new File(path);
        // A relative path would resolve against the process working directory, so it is refused
        // outright.
        if (!f.isAbsolute()) throw new IOException("허용되지 않은 위치입니다");
        // 정규 경로로 비교해 ".." 나 심볼릭 링크로 빠져나가는 길을 막는다
        String canon = f.getCanonicalPath();
        // Allowed bases are every volume root reported by roots() plus the five cache folders
        // under getCacheDir().
        List<String> bases = new ArrayList<>();
        JSArray roots = roots(c);
        // optString yields "" for a missing path, and that empty base is skipped below.
        for (int i = 0; i < roots.length(); i++) bases.add(roots.optJSONObject(i).optString("path"));
        for (String d : new String[] { THUMBS, PAGES, FETCHED, REMOTE, COPIES })
            bases.add(new File(c.getCacheDir(), d).getAbsolutePath());
        for (String b : bases) {
            if (b.isEmpty()) continue;
            // The base is canonicalized as well, so a base that is itself reached through a link
            // still compares equal to the canonical target path.
            String bc = new File(b).getCanonicalPath();
            // Adding "/" stops a sibling with the same prefix from matching: with base
            // /storage/emulated/0, the path /storage/emulated/01/x fails the check. The returned
            // File keeps the base's own spelling followed by the canonical remainder.
            if (canon.equals(bc) || canon.startsWith(bc + "/"))
                return new File(new File(b), canon.substring(bc.length()));
        }
        // Reached only when no base contains the canonical path.
        throw new IOException("허용되지 않은 위치입니다");
    }

    /** 저장소 볼륨 목록 {name, path} — 내장 메모리 + 꽂힌 SD 카드·USB */
    static JSArray roots(Context c) {
        // The internal volume is placed first, so index 0 of the result is always the internal
        // memory.
        JSArray a = new JSArray();
        JSObject main = new JSObject();
        main.put("name", "내장 메모리"); main.put("path", ROOT);
        a.put(main);
        // 앱 전용 외부 폴더(…/Android/data/패키지/files)의 앞부분이 각 볼륨의 뿌리. 첫째는 내장 메모리
        File[] dirs = c.getExternalFilesDirs(null);
        // Counts the extra volumes found so far, which is used only to number their labels.
        int n = 0;
        // Index 0 of getExternalFilesDirs is the internal volume and is already added. Entries can
        // be null for a volume that is currently unavailable.
        if (dirs != null) for (int k = 1; k < dirs.length; k++) {
            File d = dirs[k];
            if (d == null) continue;
            String p = d.getAbsolutePath();
            // For /storage/ABCD-1234/Android/data/pkg/files this finds the marker, and the volume
            // root becomes /storage/ABCD-1234.
            int i = p.indexOf("/Android/data/");
            // i <= 0 means either there is no marker or the marker is at the very start, which
            // leaves no volume prefix.
            if (i <= 0) continue;
            String vol = p.substring(0, i);
            // Skips a directory that resolves to the internal root, so the same volume is not
            // listed twice.
            if (vol.equals(ROOT)) continue;
            JSObject o = new JSObject();
            // The first extra volume is labelled "SD 카드", then "SD 카드 2", "SD 카드 3" and so on.
            o.put("name", ++n == 1 ? "SD 카드" : "SD 카드 " + n); o.put("path", vol);
            a.put(o);
        }
        return a;
    }

    /** 모든 파일 접근 권한(Android 11+) 또는 예전 저장소 권한 */
    static boolean canAll(Context c) {
        // From API 30 the all-files-access grant is checked. Below that, the legacy write
        // permission stands in for full access.
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager(new File(ROOT));
        return ContextCompat.checkSelfPermission(c, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** 용량 요약 — 전체/남음/사용 + 미디어 색인으로 센 유형별 {n, size} */
    static JSObject stats(Context c) {
        // Total and free space are measured on the internal volume only. SD cards are not
        // included.
        File root = new File(ROOT);
        JSObject o = new JSObject();
        long total = root.getTotalSpace(), free = root.getUsableSpace();
        // Clamped at zero so that "used" is never negative.
        o.put("total", total); o.put("free", free); o.put("used", Math.max(0, total - free));
        // Every kind kindOf can return has a key here, so by.get below never returns null. The
        // LinkedHashMap keeps the output in this fixed order.
        Map<String, long[]> by = new LinkedHashMap<>();
        for (String k : new String[] { "image", "video", "audio", "doc", "apk", "archive", "other" })
            by.put(k, new long[2]);
        String[] proj = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE };
        // Queries the whole files table with no filter. The cursor may be null, and the loop
        // condition handles that.
        try (Cursor cur = c.getContentResolver().query(files(), proj, null, null, null)) {
            while (cur != null && cur.moveToNext()) {
                String p = cur.getString(0);
                // Skips index rows without a path and rows for folders, because folders would
                // otherwise be counted as "other".
                if (p == null || new File(p).isDirectory()) continue;
                long[] v = by.get(kindOf(p));
                // Slot 0 holds the file count and slot 1 the byte total, taken from the index's
                // SIZE column rather than from disk.
                v[0]++; v[1] += cur.getLong(1);
            }
        }
        JSObject kinds = new JSObject();
        for (Map.Entry<String, long[]> e : by.entrySet()) {
            JSObject k = new JSObject(); k.put("n", e.getValue()[0]); k.put("size", e.getValue()[1]);
            kinds.put(e.getKey(), k);
        }
        o.put("kinds", kinds);
        return o;
    }

    // ── 목록 ─────────────────────────────────
    /** 목록 한 줄 {name, path, dir, size, mtime(ms), kind}. detail 이면 폴더의 항목 수(count)와 hidden */
    static JSObject entry(File f, boolean detail) {
        // Builds one listing row from plain File calls. Nothing here walks into subfolders.
        JSObject o = new JSObject();
        boolean dir = f.isDirectory();
        o.put("name", f.getName());
        o.put("path", f.getAbsolutePath());
        o.put("dir", dir);
        // A folder's size is reported as 0. The recursive total is computed only by sizeOf.
        o.put("size", dir ? 0 : f.length());
        o.put("mtime", f.lastModified());
        o.put("kind", dir ? "folder" : kindOf(f.getName()));
        if (detail) {
            o.put("hidden", f.getName().startsWith("."));
            // count includes dot-named children. An unreadable folder, where list() returns null,
            // reports 0.
            if (dir) { String[] k = f.list(); o.put("count", k == null ? 0 : k.length); }
        }
        return o;
    }

    /** 폴더 내용 — 폴더 먼저, 이름순. 점(.)으로 시작하는 항목은 hidden 일 때만 */
    static JSArray list(File dir, boolean hidden) {
        // A missing path or a plain file is an IllegalArgumentException here, not an IOException
        // as in safe().
        if (!dir.isDirectory()) throw new IllegalArgumentException("폴더가 없습니다");
        File[] kids = dir.listFiles();
        JSArray a = new JSArray();
        // listFiles returns null for an unreadable folder, which gives an empty list rather than
        // an error.
        if (kids == null) return a;
        // Folders sort before files, then names sort case-insensitively, so "b.txt" comes before
        // "C.txt".
        Arrays.sort(kids, (x, y) -> x.isDirectory() != y.isDirectory() ? (x.isDirectory() ? -1 : 1)
            : x.getName().compareToIgnoreCase(y.getName()));
        for (File k : kids) {
            if (!hidden && k.getName().startsWith(".")) continue;
            a.put(entry(k, false));
        }
        return a;
    }

    /**
     * MediaStore files table for the external volume, shared by stats, query, buckets and forget.
     */
    private static Uri files() { return MediaStore.Files.getContentUri("external"); }

    // 유형별 확장자 — kindOf 와 색인 질의가 같이 쓴다
    private static final Map<String, List<String>> EXTS = new LinkedHashMap<>();
    static {
        // Insertion order matters. kindOf returns the first kind whose list holds the extension,
        // and where appends its "other" exclusions in this same order.
        EXTS.put("image", Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp", "dng"));
        EXTS.put("video", Arrays.asList("mp4", "mkv", "mov", "avi", "webm", "3gp", "m4v", "ts", "wmv", "flv"));
        EXTS.put("audio", Arrays.asList("mp3", "m4a", "aac", "wav", "flac", "ogg", "opus", "amr", "wma", "mid"));
        EXTS.put("doc", Arrays.asList("pdf", "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "hwp", "hwpx",
            "rtf", "odt", "ods", "odp", "csv", "md"));
        EXTS.put("apk", Arrays.asList("apk"));
        EXTS.put("archive", Arrays.asList("zip", "7z", "rar", "tar", "gz", "tgz", "bz2", "xz", "alz", "egg"));
    }

    /** 색인 조건: 유형(확장자, other 는 목록에 없는 것) + 앨범(bucket_id) + 이름 검색 */
    private static String where(String kind, String bucket, String q, List<String> args) {
        // Starting with "1=1" lets every condition below be appended with " AND " and no
        // first-item special case.
        StringBuilder w = new StringBuilder("1=1");
        List<String> exts = new ArrayList<>();
        // "media" joins image and video. Any other key outside EXTS, including "other" and null,
        // adds no LIKE group.
        if ("media".equals(kind)) { exts.addAll(EXTS.get("image")); exts.addAll(EXTS.get("video")); }
        else if (EXTS.containsKey(kind)) exts.addAll(EXTS.get(kind));
        // Builds an OR group with one placeholder per extension. For kind "apk" the result is "1=1
        // AND (_display_name LIKE ?)" with the argument "%.apk".
        if (!exts.isEmpty()) {
            w.append(" AND (");
            for (int i = 0; i < exts.size(); i++) {
                w.append(i == 0 ? "" : " OR ").append(MediaStore.MediaColumns.DISPLAY_NAME).append(" LIKE ?");
                args.add("%." + exts.get(i));
            }
            w.append(')');
        }
        // "other" adds one NOT LIKE per known extension. With the six lists above, that is
        // 9+10+10+16+1+10 = 56 extra conditions and arguments.
        if ("other".equals(kind)) for (List<String> l : EXTS.values()) for (String e : l) { // kindOf 의 "other"
            w.append(" AND ").append(MediaStore.MediaColumns.DISPLAY_NAME).append(" NOT LIKE ?"); args.add("%." + e);
        }
        // Limits the result to one album when a bucket id is given.
        if (bucket != null && !bucket.isEmpty()) {
            w.append(" AND ").append(MediaStore.MediaColumns.BUCKET_ID).append(" = ?"); args.add(bucket);
        }
        // Wraps the search text in % for a substring match. args has to stay in the same order as
        // the ? placeholders, which holds because each condition adds its argument as it is
        // appended.
        if (q != null && !q.isEmpty()) {
            w.append(" AND ").append(MediaStore.MediaColumns.DISPLAY_NAME).append(" LIKE ?"); args.add("%" + q + "%");
        }
        return w.toString();
    }

    /**
     * Runs a selection built by where against the files table. The args list is converted to the
     * array the query expects.
     */
    private static Cursor index(Context c, String[] proj, String sel, List<String> args, String sort) {
        return c.getContentResolver().query(files(), proj, sel, args.toArray(new String[0]), sort);
    }

    /** 가상 목록 — 폴더를 타지 않고 색인에서 바로. order: new(기본)|old|name|size */
    static JSArray query(Context c, String kind, String bucket, String q, int limit, String order) {
        List<String> args = new ArrayList<>();
        String sel = where(kind, bucket, q, args);
        String sort;
        // "name" sorts A to Z, "size" largest first, and "old" oldest first. Any other value,
        // including null, sorts newest first.
        if ("name".equals(order)) sort = MediaStore.MediaColumns.DISPLAY_NAME + " ASC";
        else if ("size".equals(order)) sort = MediaStore.MediaColumns.SIZE + " DESC";
        else if ("old".equals(order)) sort = MediaStore.MediaColumns.DATE_MODIFIED + " ASC";
        else sort = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        // A limit of 0 or below still returns up to one row.
        int max = Math.max(1, limit);
        JSArray a = new JSArray();
        // 숨김 파일, 사라진 파일, 폴더 행은 걸러 내며 limit 개까지 읽는다
        try (Cursor cur = index(c, new String[] { MediaStore.MediaColumns.DATA }, sel, args, sort)) {
            // Filtered rows do not count toward the limit, because the loop stops only once max
            // rows have been added.
            while (cur != null && cur.moveToNext() && a.length() < max) {
                String p = cur.getString(0);
                // "/." anywhere in the path marks a hidden file or a file inside a hidden folder.
                if (p == null || p.contains("/.")) continue;
                File f = new File(p);
                // isFile drops index rows whose file is gone and rows for folders.
                if (!f.isFile()) continue;
                a.put(entry(f, false));
            }
        }
        return a;
    }

    /** 유형별 앨범(버킷) {id, name, count, cover} — 최근 항목이 있는 앨범부터 */
    static JSArray buckets(Context c, String kind) {
        // Albums use only the type filter, with no bucket and no search text.
        List<String> args = new ArrayList<>();
        String sel = where(kind, null, null, args);
        String[] proj = { MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA };
        Map<String, JSObject> seen = new LinkedHashMap<>();
        // Rows arrive newest first, so the first row seen for a bucket gives its cover and path.
        // The LinkedHashMap then lists albums in the order of their newest item.
        try (Cursor cur = index(c, proj, sel, args, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (cur != null && cur.moveToNext()) {
                String id = cur.getString(0), p = cur.getString(2);
                // Rows without a bucket id or path, and hidden paths, are left out of both the
                // album list and the counts.
                if (id == null || p == null || p.contains("/.")) continue;
                JSObject b = seen.get(id);
                if (b == null) {
                    b = new JSObject();
                    b.put("id", id);
                    String name = cur.getString(1);
                    // When the index has no display name, the parent folder's name is used
                    // instead.
                    b.put("name", name != null ? name : new File(p).getParentFile().getName());
                    b.put("path", new File(p).getParent());
                    b.put("cover", p);
                    b.put("count", 0);
                    seen.put(id, b);
                }
                // Counts every remaining row of the bucket, with no check that the file still
                // exists on disk.
                b.put("count", b.optInt("count") + 1);
            }
        }
        JSArray a = new JSArray();
        for (JSObject b : seen.values()) a.put(b);
        return a;
    }

    // ── 미디어 색인 알림 ─────────────────────────
    /** 새로 생기거나 바뀐 파일을 색인에 알린다. 동기화 폴더 안이면 잠시 뒤 동기화를 요청 */
    static void scan(Context c, List<String> paths) {
        // Returns at once when there is nothing to report, so no scan starts and no sync is
        // requested.
        if (paths == null || paths.isEmpty()) return;
        // Passing null MIME types lets the scanner infer them. With no callback the scan runs in
        // the background and this call does not wait for it.
        MediaScannerConnection.scanFile(c, paths.toArray(new String[0]), null, null);
        synced(c, paths);
    }

    /** 지워지거나 이름이 바뀐 파일의 색인 행을 지운다 */
    static void forget(Context c, String path) {
        try {
            // Deletes only the row whose DATA equals this exact path. For a folder, transfer
            // passes every collected path one by one.
            c.getContentResolver().delete(files(), MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
        } catch (Exception ignored) {} // 색인이 거부해도 파일 작업은 이미 끝났다
        // Even when the index delete failed, a change inside a sync folder still requests a sync.
        synced(c, Collections.singletonList(path));
    }

    /** 바뀐 경로가 동기화 폴더쌍의 폰 폴더 안이면 FolderSyncWorker.later (20초 안의 변경은 한 번으로) */
    private static void synced(Context c, List<String> paths) {
        // Returns after the first match, so later is called at most once per call, however many
        // paths or pairs match.
        for (FolderSync.Pair p : FolderSync.load(c)) {
            if (!p.on) continue;
            // Pairs whose URI cannot be mapped to a real folder are skipped.
            String dir = folderOf(c, p.uri);
            if (dir == null) continue;
            for (String s : paths) {
                // The same "/" boundary as in safe, so a folder named Sync2 does not match the
                // pair folder Sync.
                if (s.equals(dir) || s.startsWith(dir + "/")) { FolderSyncWorker.later(c); return; }
            }
        }
    }

    /** 외부 저장소 문서 제공자의 트리 URI("primary:폴더") → 실제 폴더 경로 */
    private static String folderOf(Context c, String uri) {
        try {
            // A tree id such as "primary:Download/Sync" splits into the volume "primary" and the
            // relative path "Download/Sync".
            String id = DocumentsContract.getTreeDocumentId(Uri.parse(uri));
            int i = id.indexOf(':');
            if (i < 0) return null;
            String vol = id.substring(0, i), rel = id.substring(i + 1);
            String base = null;
            if ("primary".equals(vol)) base = ROOT;
            else {
                JSArray r = roots(c);
                // Other volumes are matched by their last path segment, so the id
                // "ABCD-1234:Music" maps to the root /storage/ABCD-1234. If several roots match,
                // the last one wins.
                for (int k = 0; k < r.length(); k++) {
                    String p = r.optJSONObject(k).optString("path");
                    if (p.endsWith("/" + vol)) base = p;
                }
            }
            if (base == null) return null;
            // Trailing slashes are stripped. An empty relative part means the volume root itself.
            return rel.isEmpty() ? base : base + "/" + rel.replaceAll("/+$", "");
        } catch (Exception e) { return null; }
    }

    /** f 와 그 아래 전부의 경로(최대 max 개) */
    static void collect(File f, List<String> paths, int max) {
        // Stops once max paths are held, so a huge tree cannot grow the list without limit. Paths
        // are added parent first, then children.
        if (paths.size() >= max) return;
        paths.add(f.getAbsolutePath());
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File k : kids) collect(k, paths, max);
    }

    /** 폴더째 지운다 — 다 지워졌으면 true */
    static boolean rmrf(File f) {
        // Children are deleted first because File.delete fails on a non-empty folder.
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File k : kids) rmrf(k);
        // A file that was already gone counts as deleted.
        return f.delete() || !f.exists();
    }

    // ── 이름 ─────────────────────────────────
    /** 겹치지 않는 이름 — "a.txt" 가 있으면 "a (2).txt", "a (3).txt" … */
    static File unique(File dir, String name) {
        // Only picks a name. Nothing is created, so the caller creates the file or folder itself.
        File f = new File(dir, name);
        if (!f.exists()) return f;
        String stem = name, ext = "";
        int dot = name.lastIndexOf('.');
        // The dot must come after the first character, so ".bashrc" becomes ".bashrc (2)", and
        // "a.tar.gz" becomes "a.tar (2).gz".
        if (dot > 0) { stem = name.substring(0, dot); ext = name.substring(dot); }
        // The loop has no upper bound and runs until a free name is found.
        for (int i = 2; ; i++) {
            f = new File(dir, stem + " (" + i + ")" + ext);
            if (!f.exists()) return f;
        }
    }

    /** 파일 이름 정리 — 경로 구분자·금지 문자·제어 문자는 _ 로. 빈 이름과 "." ".." 은 거부 */
    static String cleanName(String s) {
        // Replaces backslash, slash, colon, * ? " < > |, and control characters 0x00–0x1f with
        // "_", then trims. For example, "a/b" becomes "a_b".
        String v = s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // Rejecting "." and ".." keeps a cleaned name from pointing at the folder itself or its
        // parent.
        if (v.isEmpty() || v.equals(".") || v.equals("..")) throw new IllegalArgumentException("이름이 올바르지 않습니다");
        return v;
    }

    /** 소문자 확장자(점 없이), 없으면 "" */
    static String ext(String name) {
        // The last dot must come after the last slash plus one and must not be the final
        // character.
        int i = name.lastIndexOf('.');
        int s = name.lastIndexOf('/');
        // ".bashrc" gives "", "a." gives "", "dir.d/file" gives "", and "A.JPG" gives "jpg".
        return i > s + 1 && i < name.length() - 1 ? name.substring(i + 1).toLowerCase(Locale.ROOT) : "";
    }

    /** image | video | audio | doc | apk | archive | other */
    static String kindOf(String name) {
        // Extensions found in no EXTS list, including "", fall through to "other".
        String e = ext(name);
        for (Map.Entry<String, List<String>> k : EXTS.entrySet()) if (k.getValue().contains(e)) return k.getKey();
        return "other";
    }

    // MIME 형식, 모르면 "*/*" 그대로(호출 쪽이 바꿔 쓴다)
    static String mimeOf(String name) {
        // APK is set explicitly before the MimeTypeMap lookup.
        String e = ext(name);
        if ("apk".equals(e)) return "application/vnd.android.package-archive";
        String m = e.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
        return m != null ? m : "*/*";
    }

    /** 바이트 합계. counts[0] 파일 수, counts[1] 폴더 수(자기 포함) */
    static long sizeOf(File f, int[] counts) {
        // Anything that is not a directory counts as one file, including a missing path, whose
        // length() is 0.
        if (!f.isDirectory()) { counts[0]++; return f.length(); }
        counts[1]++;
        long sum = 0;
        File[] kids = f.listFiles();
        // Each subfolder adds to counts[1] and each file to counts[0] through the same array.
        if (kids != null) for (File k : kids) sum += sizeOf(k, counts);
        return sum;
    }

    // ── 읽기 ─────────────────────────────────
    /** 앞에서 max 바이트까지 글자로 {text, cut, size} */
    static JSObject readText(File f, int max) throws Exception {
        // Also rejects folders, not only missing paths.
        if (!f.isFile()) throw new Exception("파일이 없습니다");
        long size = f.length();
        // The buffer holds at most max bytes. A smaller file is read whole.
        byte[] b = new byte[(int) Math.min(size, max)];
        int n = 0;
        try (InputStream in = new FileInputStream(f)) {
            int r;
            while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
        }
        // cut is true when the file is longer than what was read.
        boolean cut = size > n;
        // 잘린 자리가 UTF-8 글자 중간이면 그 글자는 뺀다
        int end = n;
        if (cut) {
            // Walks back over up to three continuation bytes (10xxxxxx) to find the lead byte of
            // the last character.
            int i = n - 1;
            while (i >= 0 && i > n - 4 && (b[i] & 0xC0) == 0x80) i--;
            if (i >= 0 && (b[i] & 0x80) != 0) {
                // The lead byte gives the character's length: 110xxxxx means 2 bytes, 1110xxxx
                // means 3 bytes, and anything else means 4.
                int need = (b[i] & 0xE0) == 0xC0 ? 2 : (b[i] & 0xF0) == 0xE0 ? 3 : 4;
                // A 3-byte character whose last byte fell past the cut has its lead at n-2. Then
                // n-i = 2 < 3, so end moves back to before the lead.
                if (n - i < need) end = i;
            }
        }
        JSObject o = new JSObject();
        // Any invalid UTF-8 left after trimming is decoded as replacement characters by the String
        // constructor.
        o.put("text", new String(b, 0, end, StandardCharsets.UTF_8));
        o.put("cut", cut);
        o.put("size", size);
        return o;
    }

    /** in 을 끝까지 out 으로 */
    static void pump(InputStream in, OutputStream out) throws IOException {
        // Uses a 64 KiB buffer. Does not close either stream; the caller owns both.
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /**
     * Loads the whole file into memory, then encodes it without line breaks (NO_WRAP) for passing
     * as a string.
     */
    static String b64(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            // Pre-sizing to the file length avoids the buffer regrowing while the file is copied
            // in.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, f.length()));
            pump(in, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    // ── 복사 / 이동 ──────────────────────────
    /** 진행 이벤트 — 300ms 에 한 번까지 */
    private static final class Tick {
        /**
         * got holds the running byte count. last holds the time of the last event sent, in
         * milliseconds.
         */
        final Progress p; final int id; final String op; final long total;
        long got, last;
        Tick(Progress p, int id, String op, long total) { this.p = p; this.id = id; this.op = op; this.total = total; }
        /**
         * got is updated on every call, even when no event fires, so the next event carries the
         * full count. The first call fires because last starts at 0.
         */
        void add(long n, String name) {
            got += n;
            long t = System.currentTimeMillis();
            // With no listener, as in PC connection, bytes are only counted.
            if (p == null || t - last < 300) return;
            last = t;
            JSObject js = new JSObject();
            js.put("id", id); js.put("op", op); js.put("got", got); js.put("total", total);
            js.put("name", name); js.put("state", "progressing");
            p.on(js);
        }
    }

    /**
     * Only folders are checked. Canonical paths stop a copy or move into the folder itself or into
     * a descendant, which would recurse without end.
     */
    private static void inside(File src, File to, String msg) throws IOException {
        if (!src.isDirectory()) return;
        String s = src.getCanonicalPath(), t = to.getCanonicalPath();
        if (t.equals(s) || t.startsWith(s + "/")) throw new IOException(msg);
    }

    /** to 폴더로 복사(move 면 이동). 같은 이름이 있으면 "(2)" 이름으로 — 덮어쓰지 않는다.
     *  cancel[0] 이 서면 쓰던 파일을 지우고 멈춘다. {ok: 끝난 항목 수} */
    static JSObject transfer(Context c, List<File> files, File to, boolean move, Progress p, int id, boolean[] cancel) throws Exception {
        // The target is checked once, before any work starts.
        if (!to.isDirectory()) throw new Exception("대상 폴더가 없습니다");
        long total = 0;
        // The byte total is measured up front and used as the progress denominator.
        for (File f : files) total += sizeOf(f, new int[2]);
        Tick tick = new Tick(p, id, move ? "move" : "copy", total);
        // gone collects old paths to drop from the index. made collects new paths to scan.
        List<String> gone = new ArrayList<>(), made = new ArrayList<>();
        int ok = 0;
        try {
            for (File f : files) {
                // Cancel is checked between items here and between chunks inside copy.
                if (cancel[0]) break;
                // A missing source ends the loop with an exception, but the finally block still
                // updates the index for the items already done.
                if (!f.exists()) throw new Exception("파일이 없습니다: " + f.getName());
                inside(f, to, move ? "폴더를 자기 안으로 옮길 수 없습니다" : "폴더를 자기 안으로 복사할 수 없습니다");
                // 같은 폴더로 이동은 할 일이 없다
                if (move && to.getCanonicalFile().equals(f.getParentFile().getCanonicalFile())) { ok++; continue; }
                // unique picks a free name in the target, so nothing is overwritten.
                File dst = unique(to, f.getName());
                if (move) {
                    List<String> old = new ArrayList<>();
                    // The old paths are collected before the rename, because afterwards they no
                    // longer exist. The cap is 20000.
                    collect(f, old, 20000);
                    // renameTo works within one volume, and progress then jumps by the whole
                    // item's size at once.
                    if (f.renameTo(dst)) tick.add(sizeOf(dst, new int[2]), f.getName());
                    else {
                        // 다른 볼륨이면 복사 후 원본 삭제
                        if (!copy(f, dst, tick, cancel)) { rmrf(dst); break; }
                        // The source is removed only after a complete copy, and the result of the
                        // delete is not checked.
                        rmrf(f);
                    }
                    // Old paths are recorded whether the item was renamed or copied and deleted.
                    gone.addAll(old);
                } else if (!copy(f, dst, tick, cancel)) { rmrf(dst); break; } // 취소된 항목은 남기지 않는다
                collect(dst, made, 20000);
                // ok also counts items moved into their own folder, which needed no work.
                ok++;
            }
        } finally {
            // Runs in finally, so the index is updated after a cancel or a failure too.
            for (String s : gone) forget(c, s);
            scan(c, made);
        }
        JSObject r = new JSObject();
        r.put("ok", ok);
        return r;
    }

    /** 재귀 복사 — 취소되면 쓰던 것을 지우고 false */
    private static boolean copy(File src, File dst, Tick tick, boolean[] cancel) throws IOException {
        // Top-level destinations come from unique and do not exist yet. Children are created
        // inside them.
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("폴더를 만들 수 없습니다");
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) {
                // A false result travels up through every level. The partial tree is left for the
                // caller's rmrf.
                if (!copy(k, new File(dst, k.getName()), tick, cancel)) return false;
            }
            // Set after the children are written, because writing into a folder changes its
            // modified time.
            dst.setLastModified(src.lastModified());
            return true;
        }
        boolean done = false;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Returning here leaves done false, so the finally block deletes the half-written
                // file.
                if (cancel[0]) return false;
                out.write(buf, 0, n);
                tick.add(n, src.getName());
            }
            done = true;
        } finally {
            if (!done) dst.delete();
        }
        // The copy keeps the source's modified time.
        dst.setLastModified(src.lastModified());
        return true;
    }

    // ── 압축 ─────────────────────────────────
    /** files 를 out(zip) 하나로. 폴더는 안의 구조째 */
    static void zip(Context c, List<File> files, File out, Progress p, int id) throws Exception {
        long total = 0;
        for (File f : files) total += sizeOf(f, new int[2]);
        Tick tick = new Tick(p, id, "zip", total);
        boolean done = false;
        // try-with-resources closes the stream before finally runs, so on an exception the partial
        // zip is closed and then deleted.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            // Each selected item is placed at the top level under its own name. Two selected items
            // with the same name produce a duplicate entry, and ZipOutputStream rejects that with
            // a ZipException.
            for (File f : files) addZip(z, f, f.getName(), out, tick);
            done = true;
        } finally {
            if (!done) out.delete();
        }
        // Only the new archive is reported to the index.
        scan(c, Collections.singletonList(out.getAbsolutePath()));
    }

    private static void addZip(ZipOutputStream z, File f, String name, File out, Tick tick) throws IOException {
        // Skips the archive being written when it lies inside a folder being zipped, which would
        // otherwise read its own growing file.
        if (f.equals(out)) return;
        if (f.isDirectory()) {
            // Folder entries end with "/", which is how zip marks a directory. Empty folders are
            // kept this way.
            ZipEntry e = new ZipEntry(name + "/");
            e.setTime(f.lastModified());
            z.putNextEntry(e);
            z.closeEntry();
            File[] kids = f.listFiles();
            // Child entry names are built from the parent entry name, so the folder's structure is
            // kept inside the archive.
            if (kids != null) for (File k : kids) addZip(z, k, name + "/" + k.getName(), out, tick);
            return;
        }
        ZipEntry e = new ZipEntry(name);
        e.setTime(f.lastModified());
        z.putNextEntry(e);
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            // Progress counts uncompressed bytes, matching the sizeOf total.
            while ((n = in.read(buf)) > 0) { z.write(buf, 0, n); tick.add(n, f.getName()); }
        }
        z.closeEntry();
    }

    /** zip 을 옆의 새 폴더(겹치지 않는 이름)에 푼다 — 그 폴더를 돌려준다 */
    static File unzip(Context c, File zip, Progress p, int id) throws Exception {
        // "photos.zip" gives the folder "photos", and "a.tar.gz" gives "a.tar".
        String stem = zip.getName();
        int dot = stem.lastIndexOf('.');
        if (dot > 0) stem = stem.substring(0, dot);
        File dest = unique(zip.getParentFile(), stem);
        // unique guarantees the folder did not exist, so mkdirs returning false means it could not
        // be created.
        if (!dest.mkdirs()) throw new Exception("폴더를 만들 수 없습니다");
        // base ends in "/" so the prefix check below respects folder boundaries.
        String base = dest.getCanonicalPath() + "/";
        // Progress here is measured against the compressed file size, not the unpacked size.
        Tick tick = new Tick(p, id, "unzip", zip.length());
        long[] read = { 0 };
        boolean done = false;
        // Counts the compressed bytes that ZipInputStream pulls through the array read, so
        // progress follows how far into the archive the reader has got.
        try (ZipInputStream z = new ZipInputStream(new FilterInputStream(new FileInputStream(zip)) {
                @Override public int read(byte[] b, int o, int l) throws IOException {
                    int n = super.read(b, o, l);
                    if (n > 0) read[0] += n;
                    return n;
                }
            })) {
            ZipEntry e;
            byte[] buf = new byte[64 * 1024];
            // Counts entries. An archive with no entries, or a file that is not a zip, ends with
            // an error.
            int n0 = 0;
            while ((e = z.getNextEntry()) != null) {
                n0++;
                File f = new File(dest, e.getName());
                // 압축 안의 "../" 로 폴더 밖에 쓰는 것을 막는다
                if (!(f.getCanonicalPath() + "/").startsWith(base)) throw new Exception("잘못된 압축 파일입니다");
                // The result of mkdirs is not checked for folder entries.
                if (e.isDirectory()) { f.mkdirs(); continue; }
                File parent = f.getParentFile();
                // Parents are created on demand, because an archive may list a file before, or
                // without, its folder entry.
                if (!parent.isDirectory() && !parent.mkdirs()) throw new Exception("폴더를 만들 수 없습니다");
                try (OutputStream out = new FileOutputStream(f)) {
                    int n;
                    while ((n = z.read(buf)) > 0) out.write(buf, 0, n);
                }
                // ZipEntry.getTime returns -1 when no time is stored, and that case leaves the
                // current time in place.
                if (e.getTime() > 0) f.setLastModified(e.getTime());
                // Adds only the bytes read since the last tick, so got tracks read[0].
                tick.add(read[0] - tick.got, f.getName());
            }
            if (n0 == 0) throw new Exception("압축을 풀 수 없습니다");
            done = true;
        } catch (IllegalArgumentException e) {
            throw new Exception("압축 파일의 이름을 읽을 수 없습니다");
        } finally {
            // On any failure the new folder and everything already unpacked into it is removed.
            if (!done) rmrf(dest);
        }
        List<String> made = new ArrayList<>();
        // Unpacked paths are reported to the index, with the same 20000 cap as transfer.
        collect(dest, made, 20000);
        scan(c, made);
        return dest;
    }

    // ── 다른 앱으로 ──────────────────────────
    /** content URI 로 다른 앱에서 연다. opened | chooser | none(열 앱 없음) */
    static String open(Context c, File f, String mime, boolean chooser) {
        String m = mime == null || mime.isEmpty() ? mimeOf(f.getName()) : mime;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uriOf(c, f), m);
        // The receiving app gets temporary read access to the content URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent go = chooser ? Intent.createChooser(i, "다음으로 열기") : i;
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(c instanceof Activity)) go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(go);
            return chooser ? "chooser" : "opened";
        } catch (ActivityNotFoundException e) {
            return "none";
        }
    }

    /** 보내기(공유) 선택 창 — 받을 앱이 없으면 false */
    static boolean share(Activity a, List<File> files) {
        // Collects one content URI per file and merges their MIME types into a single intent type.
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (File f : files) {
            // A folder ends the call before any intent is built.
            if (f.isDirectory()) throw new IllegalArgumentException("폴더는 보낼 수 없습니다");
            uris.add(uriOf(a, f));
            String m = mimeOf(f.getName());
            if (type == null) type = m;
            else if (!type.equals(m)) {
                // 유형이 섞이면 image/* 처럼 앞부분만, 그것도 다르면 */*
                String t1 = type.split("/")[0], t2 = m.split("/")[0];
                type = t1.equals(t2) && !"*".equals(t1) ? t1 + "/*" : "*/*";
            }
        }
        // ACTION_SEND takes a single stream and ACTION_SEND_MULTIPLE takes a list.
        Intent i = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        i.setType(type);
        if (uris.size() == 1) i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // 선택 창을 거쳐도 읽기 권한이 넘어가도록 ClipData 에도 싣는다
        ClipData clip = ClipData.newRawUri("", uris.get(0));
        for (int k = 1; k < uris.size(); k++) clip.addItem(new ClipData.Item(uris.get(k)));
        i.setClipData(clip);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            a.startActivity(Intent.createChooser(i, "보내기"));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** FileProvider URI. 제공 범위 밖(SD 카드 등)이면 캐시에 복사해 그 URI */
    static Uri uriOf(Context c, File f) {
        try {
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // paths, which leads into the copy path below.
            return FileProvider.getUriForFile(c, AUTHORITY, f);
        } catch (IllegalArgumentException e) {
            try {
                // The copy folder is named by a hash of path, length and mtime. An unchanged file
                // reuses its copy, and an edited one gets a fresh copy.
                File d = new File(new File(c.getCacheDir(), COPIES), key(f.getAbsolutePath(), f.length(), f.lastModified()));
                File out = new File(d, f.getName());
                // An existing copy is reused when its length matches.
                if (!out.isFile() || out.length() != f.length()) {
                    d.mkdirs();
                    // The copy is written to ".part" and then renamed, so a half-written copy
                    // never sits under the real name.
                    File tmp = new File(d, ".part");
                    try (InputStream in = new FileInputStream(f); OutputStream o = new FileOutputStream(tmp)) {
                        pump(in, o);
                    }
                    if (!tmp.renameTo(out)) throw new IOException("복사 실패");
                }
                return FileProvider.getUriForFile(c, AUTHORITY, out);
            } catch (IOException io) {
                // Copy failures are turned into the same exception type as a FileProvider refusal,
                // so callers catch one type.
                throw new IllegalArgumentException("파일을 넘길 수 없습니다");
            }
        }
    }

    // ── 미리보기 ─────────────────────────────
    private static String key(Object... parts) {
        // Hex SHA-1 (40 characters) of the parts joined with newlines. The separator keeps
        // ("a","bc") and ("ab","c") distinct.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuilder s = new StringBuilder();
            for (Object o : parts) s.append(o).append('\n');
            StringBuilder h = new StringBuilder();
            for (byte b : md.digest(s.toString().getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", b));
            return h.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** 캐시된 썸네일(긴 변 px 이하) — 사진, 동영상, APK 아이콘(png) */
    static File thumb(Context c, File f, int px) throws Exception {
        if (!f.isFile()) throw new Exception("파일이 없습니다");
        String kind = kindOf(f.getName());
        File dir = new File(c.getCacheDir(), THUMBS);
        // px is part of the key, so each size is cached separately. APK icons are saved as PNG to
        // keep transparency, and everything else as JPEG.
        File out = new File(dir, key(f.getAbsolutePath(), f.length(), f.lastModified(), px)
            + ("apk".equals(kind) ? ".png" : ".jpg"));
        // A non-empty cached file is returned without decoding anything.
        if (out.isFile() && out.length() > 0) return out;
        int size = Math.max(1, px);
        Bitmap bm = null;
        if ("image".equals(kind)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the dimensions are read and no pixels are decoded.
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            int s = 1;
            while (Math.max(o.outWidth, o.outHeight) / (s * 2) >= size) s *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = s;
            // A file that cannot be decoded gives null, which becomes the error below.
            bm = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        } else if ("video".equals(kind)) {
            try {
                // API 29 and later use the File overload with a target size. Older versions use
                // the path overload with MINI_KIND.
                if (Build.VERSION.SDK_INT >= 29) bm = ThumbnailUtils.createVideoThumbnail(f, new Size(size, size), null);
                else bm = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (IOException e) { bm = null; }
        } else if ("apk".equals(kind)) {
            try { bm = apkIcon(c, f, size); } catch (Exception e) { bm = null; }
        }
        // Kinds with no preview here, such as audio or documents, end in this error.
        if (bm == null) throw new Exception("미리보기를 만들 수 없습니다");
        int w = bm.getWidth(), h = bm.getHeight();
        if (Math.max(w, h) > size) {
            float r = size / (float) Math.max(w, h);
            // Scales keeping the aspect ratio: 500×375 at 256 gives r = 0.512 and a 256×192
            // result. Both sides stay at least 1.
            bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(w * r)), Math.max(1, Math.round(h * r)), true);
        }
        dir.mkdirs();
        // Written to a ".part" file and then renamed, so a failed write never leaves a truncated
        // file under the cached name.
        File tmp = new File(dir, out.getName() + ".part");
        try (OutputStream o = new FileOutputStream(tmp)) {
            if ("apk".equals(kind)) bm.compress(Bitmap.CompressFormat.PNG, 100, o);
            else bm.compress(Bitmap.CompressFormat.JPEG, 82, o);
        }
        if (!tmp.renameTo(out)) throw new IOException("미리보기를 저장하지 못했습니다");
        return out;
    }

    private static PackageInfo archive(Context c, File apk) {
        // Reads package data from the file itself. Flags 0 request only the basic fields.
        PackageInfo pi = c.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (pi != null && pi.applicationInfo != null) {
            // 설치 전 APK 의 리소스(이름·아이콘)를 읽으려면 경로를 직접 알려줘야 한다
            pi.applicationInfo.sourceDir = apk.getAbsolutePath();
            pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        }
        return pi;
    }

    /**
     * The icon is drawn at its intrinsic size. Drawables without one use size, and thumb() scales
     * the bitmap afterwards.
     */
    private static Bitmap apkIcon(Context c, File apk, int size) {
        PackageInfo pi = archive(c, apk);
        if (pi == null || pi.applicationInfo == null) return null;
        Drawable d = pi.applicationInfo.loadIcon(c.getPackageManager());
        if (d == null) return null;
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : size;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : size;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        d.setBounds(0, 0, w, h);
        d.draw(cv);
        return bm;
    }

    /** APK 정보 {label, pkg, version, versionCode, installed} — 읽지 못하면 빈 객체 */
    static JSObject apkInfo(Context c, File apk) {
        JSObject o = new JSObject();
        PackageInfo pi;
        // Any failure reading the archive gives an empty object instead of an exception.
        try { pi = archive(c, apk); } catch (Exception e) { return o; }
        if (pi == null) return o;
        PackageManager pm = c.getPackageManager();
        try {
            ApplicationInfo ai = pi.applicationInfo;
            // If the label cannot be loaded, the label key is left out and the other fields are
            // still filled.
            if (ai != null) o.put("label", String.valueOf(ai.loadLabel(pm)));
        } catch (Exception ignored) {}
        o.put("pkg", pi.packageName);
        o.put("version", pi.versionName == null ? "" : pi.versionName);
        // getLongVersionCode exists from API 28. Older versions use the int versionCode.
        o.put("versionCode", Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
        boolean installed;
        // Only the package name is checked, so an installed app of any version counts as
        // installed.
        try { pm.getPackageInfo(pi.packageName, 0); installed = true; }
        catch (PackageManager.NameNotFoundException e) { installed = false; }
        o.put("installed", installed);
        return o;
    }

    /** PdfRenderer 를 연다 — 열지 못하면 사용자 메시지 */
    private static PdfRenderer pdf(File f, ParcelFileDescriptor[] fd) throws Exception {
        if (!f.isFile()) throw new Exception("파일이 없습니다");
        // The descriptor goes into the caller's array so the caller's finally can close it once
        // rendering ends.
        fd[0] = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            return new PdfRenderer(fd[0]);
        } catch (SecurityException e) {
            fd[0].close();
            throw new Exception("암호가 걸린 PDF 는 열 수 없습니다");
        } catch (Exception | LinkageError e) {
            // The descriptor is closed here because the caller never receives a renderer to close.
            fd[0].close();
            throw new Exception("PDF 를 열 수 없습니다");
        }
    }

    static int pdfPages(File f) throws Exception {
        ParcelFileDescriptor[] fd = new ParcelFileDescriptor[1];
        try (PdfRenderer r = pdf(f, fd)) {
            // The renderer closes through try-with-resources, and then the descriptor closes in
            // finally.
            return r.getPageCount();
        } finally { if (fd[0] != null) fd[0].close(); }
    }

    /** PDF 한 쪽을 폭 width 의 JPEG 로(캐시) */
    static File pdfPage(Context c, File f, int page, int width) throws Exception {
        // Width is clamped to 100–4096 px, so an extreme request cannot allocate a huge bitmap.
        int w = Math.max(100, Math.min(4096, width));
        File dir = new File(c.getCacheDir(), PAGES);
        // Page and width are part of the key, so each page at each width is cached separately.
        File out = new File(dir, key(f.getAbsolutePath(), f.length(), f.lastModified(), page, w) + ".jpg");
        if (out.isFile() && out.length() > 0) return out;
        ParcelFileDescriptor[] fd = new ParcelFileDescriptor[1];
        try (PdfRenderer r = pdf(f, fd)) {
            // Pages are numbered from 0, and out-of-range numbers are rejected before any page is
            // opened.
            if (page < 0 || page >= r.getPageCount()) throw new Exception("페이지가 없습니다");
            Bitmap bm;
            // The page is closed by try-with-resources, since PdfRenderer allows only one open
            // page at a time.
            try (PdfRenderer.Page pg = r.openPage(page)) {
                // Height follows the page's aspect ratio: a 612×792 page at w = 1000 gives h =
                // 1294.
                int h = Math.max(1, Math.round(w * pg.getHeight() / (float) pg.getWidth()));
                bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bm.eraseColor(Color.WHITE); // PDF 바탕은 투명 — JPEG 에서 검게 나오지 않게
                pg.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
            dir.mkdirs();
            File tmp = new File(dir, out.getName() + ".part");
            // JPEG at quality 85, written to ".part" and then renamed, as for thumbnails.
            try (OutputStream o = new FileOutputStream(tmp)) { bm.compress(Bitmap.CompressFormat.JPEG, 85, o); }
            if (!tmp.renameTo(out)) throw new IOException("페이지를 저장하지 못했습니다");
            return out;
        } finally { if (fd[0] != null) fd[0].close(); }
    }

    // ── 임시 내려받기 ───────────────────────
    /** 허용된 드라이브 주소를 화면의 로그인 쿠키로 받아 캐시에 둔다(fetchTemp) */
    static File fetch(Context c, String url, String name) throws Exception {
        // The URL is checked with Downloads.allowed before any request is made.
        if (!Downloads.allowed(url)) throw new Exception("잘못된 주소입니다");
        Request.Builder b = new Request.Builder().url(url);
        String cookie = CookieManager.getInstance().getCookie(url);
        // Attaches the WebView's cookies for this URL, so the request carries the screen's
        // logged-in session.
        if (cookie != null) b.header("Cookie", cookie);
        // A per-call folder named from the time in base 36 plus the low 24 bits of nanoTime, so
        // two downloads with the same file name do not collide.
        File dir = new File(new File(c.getCacheDir(), FETCHED), Long.toString(System.currentTimeMillis(), 36)
            + "_" + Long.toString(System.nanoTime() & 0xffffff, 36));
        // cleanName rejects names such as ".." and strips separators, so the file stays directly
        // inside the per-call folder.
        File out = new File(dir, cleanName(name == null || name.isEmpty() ? "file" : name));
        try (Response r = HTTP.newCall(b.build()).execute()) {
            // A non-success status fails with its code before the folder is created.
            if (!r.isSuccessful() || r.body() == null) throw new IOException("파일을 받지 못했습니다 (" + r.code() + ")");
            if (!dir.mkdirs()) throw new IOException("임시 폴더를 만들 수 없습니다");
            boolean done = false;
            try (InputStream in = r.body().byteStream(); OutputStream o = new FileOutputStream(out)) {
                pump(in, o);
                done = true;
            } finally {
                // A broken download removes its whole per-call folder.
                if (!done) rmrf(dir);
            }
        }
        return out;
    }

    /** 오래된 캐시 조각 정리 — 받은 파일·복사본은 하루, 썸네일·PDF 페이지는 일주일 */
    static void cleanCache(Context c) {
        long now = System.currentTimeMillis();
        // Received files and copies are kept for one day, and thumbnails and PDF pages for seven
        // days.
        clean(new File(c.getCacheDir(), FETCHED), now - TimeUnit.DAYS.toMillis(1));
        clean(new File(c.getCacheDir(), COPIES), now - TimeUnit.DAYS.toMillis(1));
        clean(new File(c.getCacheDir(), THUMBS), now - TimeUnit.DAYS.toMillis(7));
        clean(new File(c.getCacheDir(), PAGES), now - TimeUnit.DAYS.toMillis(7));
    }

    /** before 보다 오래된 파일과 그래서 빈 폴더를 지운다 */
    private static void clean(File dir, long before) {
        // A missing or unreadable folder gives null and is skipped.
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) {
                clean(k, before);
                String[] left = k.list();
                // A folder is removed whenever it is empty after cleaning, whatever its own age.
                if (left != null && left.length == 0) k.delete();
            } else if (k.lastModified() < before) k.delete();
        }
    }
}
