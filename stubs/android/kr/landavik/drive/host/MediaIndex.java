/*
 * Host stand-in for the phone's media index: MediaStore (authority "media") of external storage.
 * One SQLite table "files" of the storage folder's real files with MediaStore's column names;
 * content://media/{external,external_primary}/{images,video,audio}/media[/ID] are its image, video
 * and audio rows (media_type 1, 3, 2), .../file[/ID] all of them. Queries honour projection,
 * selection + args, sort order and the Bundle arguments (SQL selection, args, sort order); insert,
 * update and delete change rows; openFile opens an item's _data file. The scan call ("scan_file", as
 * MediaStore.scanFile makes it) indexes a file or a folder's files and drops rows whose files are
 * gone. Phone.boot installs it and indexes the files already in the storage folder.
 */
package kr.landavik.drive.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;

public final class MediaIndex extends ContentProvider {
    private static final Uri FILES = MediaStore.Files.getContentUri("external");
    private static MediaIndex live;
    private SQLiteDatabase db;
    private File root;

    /** Registers the index as the phone's "media" provider over storage and indexes its files. */
    public static void install(Context c, File storage) {
        if (live != null) live.db.close(); // the last phone's index
        MediaIndex m = live = Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        m.root = storage.getAbsoluteFile();
        m.scan(m.root);
    }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, is_pending INTEGER DEFAULT 0,"
                + " media_type INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT,"
                + " relative_path TEXT, title TEXT, duration INTEGER)");
        return true;
    }

    // images 1, audio 2, video 3, file 0 (모두)
    private static int type(Uri u) {
        switch (u.getPathSegments().get(1)) {
            case "images": return 1;
            case "audio": return 2;
            case "video": return 3;
            case "file": return 0;
            default: throw new IllegalArgumentException("Unknown URL " + u);
        }
    }

    // 주소의 유형과 ID 는 ? 인자로, 그 뒤에 sel 의 인자를 all 에 모은다
    private static String where(Uri u, String sel, String[] args, List<String> all) {
        int t = type(u);
        int n = u.getPathSegments().size();
        String w = "1";
        if (t != 0) { w += " AND media_type = ?"; all.add(String.valueOf(t)); }
        if (n > (t == 0 ? 2 : 3)) { w += " AND _id = ?"; all.add(String.valueOf(Long.parseLong(u.getLastPathSegment()))); }
        if (args != null) all.addAll(Arrays.asList(args));
        return TextUtils.isEmpty(sel) ? w : w + " AND (" + sel + ")";
    }

    @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
        List<String> all = new ArrayList<>();
        return db.query("files", proj, where(u, sel, args, all), all.toArray(new String[0]), null, null, sort);
    }

    @Override public Cursor query(Uri u, String[] proj, Bundle q, CancellationSignal cancel) {
        if (q == null) q = Bundle.EMPTY;
        return query(u, proj, q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), q.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER));
    }

    @Override public String getType(Uri u) {
        try (Cursor c = query(u, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A new row: _data, or relative_path + _display_name under the storage folder. */
    @Override public Uri insert(Uri u, ContentValues v) {
        v = new ContentValues(v);
        if (!v.containsKey("_data")) {
            File dir = new File(root, v.containsKey("relative_path") ? v.getAsString("relative_path") : "");
            dir.mkdirs();
            v.put("_data", new File(dir, v.getAsString("_display_name")).getPath());
        }
        fill(v, type(u));
        if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(u, db.insertOrThrow("files", null, v));
    }

    @Override public int update(Uri u, ContentValues v, String sel, String[] args) {
        v = new ContentValues(v);
        if (v.containsKey("_data")) fill(v, type(u));
        List<String> all = new ArrayList<>();
        return db.update("files", v, where(u, sel, args, all), all.toArray(new String[0]));
    }

    @Override public int delete(Uri u, String sel, String[] args) {
        List<String> all = new ArrayList<>();
        return db.delete("files", where(u, sel, args, all), all.toArray(new String[0]));
    }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        try (Cursor c = query(u, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(u.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return super.call(method, arg, extras);
        Bundle b = new Bundle();
        b.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg).getAbsoluteFile()));
        return b;
    }

    /** Drops rows of f (and under it) whose files are gone, then indexes f's files; f's row or null. */
    private Uri scan(File f) {
        String p = f.getPath();
        try (Cursor c = db.query("files", new String[] {"_id", "_data"}, "_data = ? OR _data LIKE ?",
                new String[] {p, p + "/%"}, null, null, null)) {
            while (c.moveToNext()) if (!new File(c.getString(1)).isFile()) db.delete("files", "_id = ?", new String[] {c.getString(0)});
        }
        if (!(p + "/").startsWith(root.getPath() + "/")) return null;
        walk(f);
        try (Cursor c = db.query("files", new String[] {"_id"}, "_data = ?", new String[] {p}, null, null, null)) {
            return c.moveToFirst() ? ContentUris.withAppendedId(FILES, c.getLong(0)) : null;
        }
    }

    private void walk(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) walk(k);
        if (!f.isFile()) return;
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        if (update(FILES, v, "_data = ?", new String[] {f.getPath()}) == 0) insert(FILES, v);
    }

    // _data 파일에서 나머지 열을 채운다 (주어진 값은 그대로)
    private void fill(ContentValues v, int type) {
        File f = new File(v.getAsString("_data")), dir = f.getParentFile();
        String name = f.getName();
        if (!v.containsKey("_display_name")) v.put("_display_name", name);
        if (!v.containsKey("title")) v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        if (!v.containsKey("mime_type")) v.put("mime_type", mimeOf(name));
        if (!v.containsKey("media_type")) v.put("media_type", mediaType(v.getAsString("mime_type"), type));
        String rel = root.toPath().relativize(dir.toPath()).toString();
        v.put("relative_path", rel.isEmpty() ? "/" : rel + "/");
        v.put("bucket_id", dir.getPath().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", dir.getName());
        if (f.exists()) {
            v.put("_size", f.length());
            v.put("date_modified", f.lastModified() / 1000);
        }
    }

    static String mimeOf(String name) {
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return m == null ? "application/octet-stream" : m;
    }

    private static int mediaType(String mime, int type) {
        if (mime.startsWith("image/")) return 1;
        if (mime.startsWith("audio/")) return 2;
        if (mime.startsWith("video/")) return 3;
        return type;
    }
}
