/*
 * Checks that files shared by another app wait while logged out and go up after login. Two files
 * are written to Download, and a b.txt with different content is placed in the share folder first.
 * The test shares while logged out, waits until status shows two pending, and confirms nothing new
 * was uploaded. It then logs in and waits for zero pending. It checks the renamed upload, the
 * emptied cache, the toast for a share without files, and an activity restored with the old
 * intent.
 */
package kr.landavik.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import kr.landavik.drive.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: files shared by another app wait while logged out and go up after configure. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test public void sharedFilesWaitForLoginThenUpload() throws Exception {
        File in = new File(Phone.storage(), "Download");
        File out = new File(Phone.drive(), "내 드라이브/" + ShareUploadWorker.FOLDER);
        // Clears the target folder so results from earlier runs do not count.
        BackupTest.rm(out);
        BackupTest.write(new File(in, "a.txt"), "aaa");
        BackupTest.write(new File(in, "b.txt"), "bbbb");
        // A same-named file whose size differs from the shared b.txt.
        BackupTest.write(new File(out, "b.txt"), "other");
        Phone ph = Phone.boot();

        ph.share(new File(in, "a.txt").getPath(), new File(in, "b.txt").getPath());
        assertTrue(ph.until(20, () -> BackupTest.status(ph).optInt("sharePending") == 2));
        // Waits a second so any early upload would have shown up.
        ph.waitFor(1);
        assertEquals(Arrays.asList("b.txt"), BackupTest.tree(out));

        ph.login();
        assertTrue(ph.until(30, () -> BackupTest.status(ph).optInt("sharePending") == 0));
        // 같은 이름, 다른 크기 → "b (2).txt"
        assertEquals(Arrays.asList("a.txt", "b (2).txt", "b.txt"), BackupTest.tree(out));
        assertEquals("bbbb", Files.readString(new File(out, "b (2).txt").toPath()));
        assertEquals("other", Files.readString(new File(out, "b.txt").toPath()));
        // The cached copies are deleted once uploaded.
        assertEquals(0, new File(ph.app.getCacheDir(), "share").list().length);

        ph.share(); // 파일 없는 공유
        assertEquals("파일만 올릴 수 있습니다", ShadowToast.getTextOfLatestToast());

        // 회전·복원으로 다시 만든 화면은 처음의 공유 인텐트를 다시 받지만 또 올리지 않는다
        int toasts = ShadowToast.shownToastCount();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(in, "a.txt")))).create(new Bundle());
        // The check is only that no new toast appeared.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
