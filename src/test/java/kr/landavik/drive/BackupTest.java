/*
 * Robolectric tests for the photo and video backup from the media index into month folders on the
 * drive. Before each test, shared storage and the drive's backup folder are cleared. A camera
 * photo, a camera video and a non-media download are then seeded, and the phone boots, logs in and
 * gets media read permission. The photo is also given a taken date in MediaStore. Runs are started
 * by bridge calls and awaited by polling status. The drive folder tree is then compared with the
 * expected month folders.
 */
package kr.landavik.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kr.landavik.drive.host.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: photo backup from the media index into month folders on the drive. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * CAM holds the seeded camera files on emulated storage. OUT is the drive folder that matches
     * the folder option used by every setBackup call here.
     */
    static final File CAM = new File(Phone.storage(), "DCIM/Camera"), OUT = new File(Phone.drive(), "내 드라이브/백업");
    /**
     * NOW is the month folder expected for files dated by when they were added, which during a
     * test run is the current month.
     */
    static final String NOW = new SimpleDateFormat("yyyy-MM", Locale.KOREA).format(new Date());
    Phone ph;

    /**
     * Deletes depth first because File.delete fails on a non-empty directory. For a missing file,
     * listFiles returns null and delete just returns false.
     */
    static void rm(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) rm(k);
        f.delete();
    }

    static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), s);
    }

    /**
     * Returns paths relative to d, sorted, so the comparison does not depend on walk order. The
     * stream from Files.walk must be closed, hence the try-with-resources.
     */
    static List<String> tree(File d) throws Exception {
        try (Stream<java.nio.file.Path> w = Files.walk(d.toPath())) {
            return w.filter(Files::isRegularFile).map(p -> d.toPath().relativize(p).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    /**
     * Wraps the checked exception so status can be read inside the until lambda.
     */
    static JSONObject status(Phone ph) {
        try { return ph.call("status"); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Before public void phone() throws Exception {
        rm(Phone.storage());
        rm(OUT);
        write(new File(CAM, "p1.jpg"), "photo-1");
        write(new File(CAM, "v1.mp4"), "video-1!");
        // The text file under Download is not media, so it must never be backed up. The totals of
        // 2 below count only the photo and the video.
        write(new File(Phone.storage(), "Download/note.txt"), "not media");
        ph = Phone.boot();
        ph.login();
        ph.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // p1 의 촬영일 2023-05-15 (카메라가 색인에 적는 값), v1 은 촬영일 없음 → 추가일
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATE_TAKEN, 1684144800000L);
        // Only the row whose DISPLAY_NAME is p1.jpg gets the DATE_TAKEN value.
        ph.app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v,
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] {"p1.jpg"});
    }

    /** Makes the call and waits for the backup run it starts; the status after it. */
    JSONObject run(String call, JSONObject opts) throws Exception {
        // The earlier lastRun is read before the call, so a run that finished before it cannot end
        // the wait.
        long before = status(ph).getLong("lastRun");
        ph.call(call, opts);
        assertTrue(ph.until(30, () -> {
            JSONObject s = status(ph);
            // && binds tighter than ||, so the wait ends either when a newer run has stopped or
            // when configured is false. The wrong-token case relies on the second condition.
            return s.optLong("lastRun") > before && !s.optBoolean("running") || !s.optBoolean("configured");
        }));
        return status(ph);
    }

    @Test public void backsUpPhotosAndVideosByMonth() throws Exception {
        JSONObject st = run("setBackup", new JSONObject().put("on", true).put("includeExisting", true).put("folder", "백업"));
        // The photo goes under its taken month, 2023-05, and the video under NOW; note.txt does
        // not appear.
        assertEquals(Arrays.asList("2023-05/p1.jpg", NOW + "/v1.mp4"), tree(OUT));
        assertEquals("photo-1", Files.readString(new File(OUT, "2023-05/p1.jpg").toPath()));
        // Both media items are counted, both were uploaded in this run, none remain, and no error
        // was recorded.
        assertEquals(2, st.getInt("total"));
        assertEquals(2, st.getInt("lastCount"));
        assertEquals(0, st.getInt("remaining"));
        assertEquals("", st.getString("lastError"));
    }

    @Test public void runsAgainWithoutDuplicates() throws Exception {
        run("setBackup", new JSONObject().put("on", true).put("includeExisting", true).put("folder", "백업"));
        // 지금 실행: 새 항목이 없으면 아무것도 올리지 않는다
        assertEquals(0, run("runNow", new JSONObject()).getInt("lastCount"));
        // 다시 훑기: 같은 파일을 다시 보지만 같은 이름+크기는 건너뛴다
        assertEquals(2, run("rescan", new JSONObject()).getInt("lastCount"));
        // After the rescan the tree is unchanged, so no second copy was written.
        assertEquals(Arrays.asList("2023-05/p1.jpg", NOW + "/v1.mp4"), tree(OUT));

        // 틀린 토큰: 실행이 lastError 를 남기고 토큰을 지운다
        run("configure", new JSONObject().put("base", Phone.BASE).put("user", Phone.USER).put("token", "wrong"));
        // The rejected token clears the sign-in during the run, so the wait inside run ends on
        // configured being false.
        JSONObject st = run("rescan", new JSONObject());
        assertFalse(st.getBoolean("configured"));
        assertTrue(st.getString("lastError").contains("로그인 정보"));
    }

    /**
     * Total 102 counts p1, v1 and the hundred new photos. Finding v1 in the output shows the older
     * video is still uploaded after full pages of newer photos.
     */
    @Test public void videoBeforeAFullPageOfNewerPhotos() throws Exception {
        // v1 은 색인에 먼저 있고, 그 뒤에 사진 100장(한 번에 읽는 50장의 두 배)이 들어온다
        String[] paths = new String[100];
        // The assignment inside the File argument fills paths as each file is written, so scanFile
        // receives every path.
        for (int i = 0; i < 100; i++) write(new File(paths[i] = CAM + "/n" + i + ".jpg"), "n" + i);
        // scanFile puts the new photos into the media index that the backup reads.
        MediaScannerConnection.scanFile(ph.app, paths, null, null);
        assertEquals(102, run("setBackup", new JSONObject().put("on", true).put("includeExisting", true).put("folder", "백업")).getInt("total"));
        assertTrue(tree(OUT).contains(NOW + "/v1.mp4"));
    }

    /**
     * Without includeExisting, turning backup on uploads nothing already indexed, so OUT is never
     * created. Only p2, indexed afterwards, is uploaded by runNow.
     */
    @Test public void withoutExistingOnlyNewPhotos() throws Exception {
        run("setBackup", new JSONObject().put("on", true).put("folder", "백업"));
        assertFalse(OUT.exists());
        File p2 = new File(CAM, "p2.jpg");
        write(p2, "photo-2");
        MediaScannerConnection.scanFile(ph.app, new String[] {p2.getPath()}, null, null); // 카메라 앱이 알린다
        run("runNow", new JSONObject());
        assertEquals(Arrays.asList(NOW + "/p2.jpg"), tree(OUT));

        // 스마트갤러리: 기본 폴더로
        assertEquals(BackupWorker.DEF_FOLDER, ph.call("smartGallery", new JSONObject()).getString("folder"));
        // Reading the same folder back from status shows smartGallery stored the default, not just
        // returned it.
        assertEquals(BackupWorker.DEF_FOLDER, status(ph).getString("folder"));
    }
}
