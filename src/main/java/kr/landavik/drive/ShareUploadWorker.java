/*
 * Uploads files queued under cacheDir/share, one subdirectory per batch, to the Dav folder FOLDER,
 * and deletes each file once its upload succeeds. kick() enqueues the unique "share-upload" work,
 * which runs doWork once a network is connected; pending() counts what is still queued. A rejected
 * login stops the run and clears the stored token. Other failures leave files in place for a retry
 * with exponential backoff, and a toast and a running total report each run.
 */
package kr.landavik.drive;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

/** 공유 큐를 비우는 단일 지점 — 네트워크가 연결됐을 때만 돈다. */
public class ShareUploadWorker extends Worker {

    public ShareUploadWorker(Context c, WorkerParameters p) { super(c, p); }

    static final String FOLDER = "휴대폰에서 보낸 파일";

    /** 공유 큐 업로드 작업을 이 한 곳에서 예약한다. */
    static void kick(Context c) {
        // Backoff starts at 30 seconds and doubles on each retry; APPEND_OR_REPLACE chains this
        // request after any pending one, or replaces a chain that has failed or been cancelled.
        OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(ShareUploadWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS).build();
        // 이미 예약된 작업이 있으면 그 뒤에 잇는다
        androidx.work.WorkManager.getInstance(c).enqueueUniqueWork("share-upload",
                androidx.work.ExistingWorkPolicy.APPEND_OR_REPLACE, r);
    }

    /**
     * Counts files one level down in each batch directory; a missing directory gives 0, and a file
     * lying directly in share is not counted because listFiles returns null for it.
     */
    static int pending(Context c) {
        int n = 0;
        File root = new File(c.getCacheDir(), "share");
        File[] fs = root.listFiles();
        if (fs != null) for (File d : fs) {
            File[] ff = d.listFiles();
            if (ff != null) n += ff.length;
        }
        return n;
    }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        // Without a complete login nothing can upload, so the run ends as success and the queue
        // stays for a later kick.
        if (!Store.configured(c)) return Result.success();
        File root = new File(c.getCacheDir(), "share");
        File[] batches = root.listFiles();
        if (batches == null) return Result.success();

        Dav dav = new Dav(c);
        int done = 0, failed = 0;
        for (File b : batches) {
            File[] files = b.listFiles();
            if (files != null) {
                for (File f : files) {
                    // 파일명 확장자로 MIME 형식을 잡는다. 공백은 _ 로 바꿔 확장자를 뽑는다.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(f.getName().replace(' ', '_'));
                    // A name with no recognizable extension leaves mime null.
                    String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
                    try {
                        dav.upload(FOLDER, f.getName(), f.length(), mime, () -> new FileInputStream(f));
                        // Deletion happens only after a successful upload, so a failed file stays
                        // queued.
                        f.delete();
                        done++;
                    } catch (Dav.AuthException ae) {
                        // 인증 실패 — 재시도로는 회복되지 않는다.
                        Store.error(c, "로그인 정보가 맞지 않습니다. 앱을 열어 다시 로그인해 주세요");
                        // Removing the token makes configured() false, so later runs return at
                        // once until the user logs in again.
                        Store.p(c).edit().remove("token").apply();
                        return Result.failure();
                    } catch (Exception e) {
                        // Other errors are counted per file, and the loop moves on to the next
                        // file.
                        failed++;
                        // 진단용으로 마지막 오류를 남긴다.
                        Store.error(c, "보낸 파일 올리기 실패: " + e.getMessage());
                    }
                }
            }
            File[] left = b.listFiles();
            // A batch directory is removed only once it is empty; files left over keep it for the
            // next run.
            if (left == null || left.length == 0) b.delete();
        }

        // 결과를 토스트로 알린다.
        String msg = failed == 0
                ? "HANA 드라이브에 " + done + "개 올렸습니다"
                : done + "개 올림, " + failed + "개는 다시 시도합니다";
        // The toast is posted to the main looper because doWork runs off the main thread, and it
        // is skipped when no file was tried; for example, done 3 and failed 1 give "3개 올림, 1개는 다시
        // 시도합니다".
        if (done > 0 || failed > 0) {
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .post(() -> Toast.makeText(c, msg, Toast.LENGTH_LONG).show());
        }

        // 누적 업로드 수
        if (done > 0) Store.p(c).edit()
                .putInt("shareTotal", Store.p(c).getInt("shareTotal", 0) + done).apply();

        // 실패가 있으면 다시 시도한다(최대 8회).
        if (failed > 0) {
            // getRunAttemptCount is 0 on the first run, so runs 0 through 7 retry and the run at
            // count 8 ends as success, leaving failed files for a later kick.
            if (getRunAttemptCount() >= 8) return Result.success(); // 실패한 파일은 큐에 남는다
            return Result.retry();
        }
        return Result.success();
    }
}
