/*
 * Robolectric tests for download jobs started through the download, fsDownload and update bridge
 * calls, managed through dlList and dlAct, and for the Downloads checks called directly. Files are
 * written under Phone.drive so that requests to DL find them. A job id comes back either in the
 * reply or in an event. Progress is read from the recorded "event download" lines, collapsed into
 * distinct consecutive states. The tests cover opening a finished file, saving through the
 * document picker, cancelling a large transfer, saving into a phone folder without overwriting,
 * the update flow, and the URL and sha256 rules.
 */
package kr.landavik.drive;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kr.landavik.drive.host.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The space name is URI-encoded because it contains a space and non-ASCII letters. Paths
     * appended after it are used as given.
     */
    static final String DL = "https://drive.example/dl/" + Uri.encode("내 드라이브") + "/";

    /**
     * Seeding Random with the size gives the same content for the same size. The bytes are
     * returned so the test can compare them with what was downloaded.
     */
    static byte[] put(String path, int size) throws Exception {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        File f = new File(Phone.drive(), "내 드라이브/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return b;
    }

    static JSONObject open(Phone ph, String path) throws Exception {
        // open set to true marks the job to be opened when done. The reply carries its id and, as
        // the cancel test uses, its path.
        return ph.call("download", new JSONObject().put("url", DL + path).put("name", path).put("open", true));
    }

    /** The states the download events reported for job id, in order. */
    static List<String> states(Phone ph, int id) throws Exception {
        List<String> s = new ArrayList<>();
        // Iterates over a copy, so events added while downloads run do not disturb the loop.
        for (String e : new ArrayList<>(ph.events)) {
            if (!e.startsWith("event download ")) continue;
            // substring(15) skips the 15-character "event download " prefix, leaving the JSON
            // body.
            JSONObject o = new JSONObject(e.substring(15));
            // Only changes of state are kept, so a run of progress events counts as one
            // "progressing".
            if (o.getInt("id") == id && (s.isEmpty() || !s.get(s.size() - 1).equals(o.getString("state"))))
                s.add(o.getString("state"));
        }
        return s;
    }

    static JSONObject listed(Phone ph, int id) throws Exception {
        JSONArray l = ph.call("dlList").getJSONArray("list");
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getInt("id") == id) return l.getJSONObject(i);
        // Returns null when dlList has no such id. Callers inside until catch the resulting
        // exception and keep polling.
        return null;
    }

    static boolean ended(Phone ph, int id, String state) {
        // Any exception while reading events counts as not reached yet, so polling goes on for up
        // to 30 seconds.
        return ph.until(30, () -> { try { return states(ph, id).contains(state); } catch (Exception e) { return false; } });
    }

    @Test public void openFromDrive() throws Exception {
        Phone ph = Phone.boot();
        byte[] data = put("a.txt", 300_000);
        int id = open(ph, "a.txt").getInt("id");
        assertTrue(ended(ph, id, "completed"));
        // A job opened straight away shows no pending state, unlike a saved job, which waits for
        // the picker.
        assertEquals(List.of("progressing", "completed"), states(ph, id));
        JSONObject job = listed(ph, id);
        assertEquals(data.length, job.getLong("received"));
        assertArrayEquals(data, Files.readAllBytes(new File(job.getString("path")).toPath()));
        // Opening the completed job must succeed and launch ACTION_VIEW with a content URI from
        // the app's FileProvider authority.
        assertFalse(ph.call("dlAct", new JSONObject().put("id", id).put("act", "open")).has("error"));
        Intent i = ph.started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("kr.landavik.drive.fileprovider", i.getData().getAuthority());
        assertEquals("text/plain", i.getType());
    }

    /** Asks to save path as the page does; the reply waits for the picker, the job's id comes by event. */
    static int save(Phone ph, String path) throws Exception {
        // send does not wait for a reply, because the reply only comes once the picker answers.
        // The half-second wait lets the pending event arrive, and the id is parsed from the JSON
        // after the first brace of the newest event.
        ph.send("download", new JSONObject().put("url", DL + path).put("name", path));
        ph.waitFor(0.5);
        String e = ph.events.get(ph.events.size() - 1);
        return new JSONObject(e.substring(e.indexOf('{'))).getInt("id");
    }

    @Test public void saveAsPicked() throws Exception {
        Phone ph = Phone.boot();
        byte[] data = put("b.bin", 200_000);
        // The second save arrives while the first one's picker is still open.
        int first = save(ph, "b.bin"), id = save(ph, "b.bin");
        // 선택창이 열린 동안 온 두 번째 요청이 첫 요청을 접는다
        assertEquals(List.of("pending", "cancelled"), states(ph, first));
        // 아직 받지 않은 작업은 열 수 없다
        assertTrue(ph.call("dlAct", new JSONObject().put("id", id).put("act", "open")).has("error"));
        File doc = new File(Phone.storage(), "Download/x.bin");
        // The document id primary:Download/x.bin points into Download on the primary volume, so
        // the bytes must land in doc.
        ph.pick(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/x.bin").toString());
        assertTrue(ended(ph, id, "completed"));
        assertArrayEquals(data, Files.readAllBytes(doc.toPath()));
        // The job takes the picked file name, not the requested one.
        assertEquals("x.bin", listed(ph, id).getString("name"));

        int gone = save(ph, "b.bin");
        // A null pick stands for a dismissed picker, which cancels the waiting job.
        ph.pick(null);
        assertEquals(List.of("pending", "cancelled"), states(ph, gone));
    }

    @Test public void cancelAndPhoneFolder() throws Exception {
        Phone ph = Phone.boot();
        // 큰 파일(성긴 1 GB)은 받는 도중에 취소되고 받던 조각은 지워진다
        File big = new File(Phone.drive(), "내 드라이브/big.bin");
        // setLength makes a sparse file of 1L << 30 = 1,073,741,824 bytes. It is large enough that
        // the cancel arrives mid-transfer without first writing a gigabyte.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(1L << 30); }
        JSONObject r = open(ph, "big.bin");
        // Waiting until some bytes have arrived makes sure the cancel hits a running transfer.
        assertTrue(ph.until(10, () -> { try { return listed(ph, r.getInt("id")).getLong("received") > 0; }
            catch (Exception e) { return false; } }));
        ph.call("dlAct", new JSONObject().put("id", r.getInt("id")).put("act", "cancel"));
        assertTrue(ended(ph, r.getInt("id"), "cancelled"));
        assertFalse(states(ph, r.getInt("id")).contains("completed"));
        assertTrue(listed(ph, r.getInt("id")).getLong("received") < big.length());
        // The partial file at the job's path is removed once the job is cancelled.
        assertFalse(new File(r.getString("path")).exists());

        put("c.txt", 1000);
        File dir = new File(Phone.storage(), "Download");
        dir.mkdirs();
        // A one-byte c.txt already in Download forces a different local name, so the existing file
        // is not overwritten.
        Files.write(new File(dir, "c.txt").toPath(), new byte[1]);
        JSONObject l = ph.call("fsDownload", new JSONObject().put("url", DL + "c.txt").put("name", "c.txt")
            .put("dir", dir.getPath()));
        File got = new File(l.getString("local"));
        assertNotEquals("c.txt", got.getName());
        assertTrue(ended(ph, l.getInt("id"), "completed"));
        assertEquals(1000, got.length());
        // The saved file must also appear in MediaStore, looked up by its path.
        assertTrue(ph.until(10, () -> indexed(got)));
        assertEquals("잘못된 주소입니다", ph.call("download", new JSONObject().put("url", "https://downloads.example/x")).getString("error"));
    }

    @Test public void update() throws Exception {
        Phone ph = Phone.boot();
        // 새 버전 APK (versionCode 7) 를 내려받기 서버에 둔다
        File m = new File("target/upd/AndroidManifest.xml"), dl = new File(Phone.drive().getParentFile(), "download");
        m.getParentFile().mkdirs();
        dl.mkdirs();
        Files.writeString(m.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
            + "package=\"kr.landavik.drive\" android:versionCode=\"7\" android:versionName=\"1.7\"/>");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", m.getPath(), "-I", "target/fw", "-F",
            new File(dl, "hana-drive.apk").getPath()).inheritIO().start().waitFor());

        // A bare update call only compares versions: installed 1.0 against the APK's 1.7 gives
        // newer true.
        JSONObject r = ph.call("update");
        assertEquals("1.0", r.getString("current"));
        assertEquals("1.7", r.getString("latest"));
        assertTrue(r.getBoolean("newer"));
        // install true starts a download job, whose id comes under job.
        int id = ph.call("update", new JSONObject().put("install", true)).getJSONObject("job").getInt("id");
        assertTrue(ended(ph, id, "completed"));
        assertFalse(ph.call("dlAct", new JSONObject().put("id", id).put("act", "open")).has("error"));
        // Opening the finished APK hands it on with the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", ph.started().getType());
    }

    @Test public void rules() throws Exception {
        Phone ph = Phone.boot();
        // allowed: https 이고 정확히 drive.example 이거나 그 하위 도메인
        assertTrue(Downloads.allowed("https://drive.example/dl/x") && Downloads.allowed("https://a.drive.example/x"));
        for (String u : new String[] {"http://drive.example/x", "https://evildrive.example/x",
                "https://drive.example.evil/x", "https://downloads.example/x"})
            assertFalse(u, Downloads.allowed(u));
        // sha256 이 맞을 때만 완료, 틀리면 실패하고 파일은 지운다
        byte[] b = put("h.bin", 5000);
        // Signum 1 keeps the BigInteger non-negative, and %064x pads it to the 64 hex digits of a
        // SHA-256 digest, keeping leading zeros.
        String ok = String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
        // The wrong hash replaces every occurrence of the first digit with a different letter, so
        // it always differs from ok in at least the first place.
        for (String h : new String[] {ok, ok.replace(ok.charAt(0), ok.charAt(0) == 'a' ? 'b' : 'a')}) {
            Downloads.Job j = Downloads.newJob(DL + "h.bin", "h.bin", true);
            j.sha256 = h;
            // Each job writes to its own cache file, named by its id.
            j.file = new File(ph.app.getCacheDir(), "h" + j.id);
            // A CopyOnWriteArrayList lets the listener add states from another thread while until
            // reads the list.
            List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
            Downloads.start(ph.app, j, x -> seen.add(x.state));
            // h == ok compares references and is true only for the ok string itself, which selects
            // the expected end state.
            assertTrue(ph.until(20, () -> seen.contains(h == ok ? "completed" : "failed")));
            // The file remains only when the hash matched; on a mismatch it is deleted.
            assertEquals(h == ok, j.file.exists());
        }
    }

    /**
     * Looks the file up in MediaStore by its _data column. A cursor with a first row means the
     * file is indexed.
     */
    static boolean indexed(File f) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_id"}, "_data = ?", new String[] {f.getPath()}, null)) {
            return c != null && c.moveToFirst();
        }
    }
}
