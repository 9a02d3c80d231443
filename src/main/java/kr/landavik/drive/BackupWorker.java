/*
 * Backs up new photos and videos from MediaStore to a WebDAV server through WorkManager. schedule
 * registers a periodic request and can add a one-time run; both run doWork. doWork pages through
 * images and videos with after(), oldest first by (date_added, id). It starts from the cursor
 * saved as "since"/"sinceId" in shared preferences, uploads each item through Dav into a month
 * subfolder, and saves the cursor after every item. A process-wide flag keeps runs from
 * overlapping, and a time budget cuts long runs short and enqueues the rest. remaining() and
 * latest() query the same two tables for status.
 */
package kr.landavik.drive;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupWorker extends Worker {

  /**
   * Evaluated once when the class loads; doWork uses it only when no "folder" preference is
   * stored.
   */
  static final String DEF_FOLDER = "스마트갤러리/" + deviceFolderName();

  // 안드로이드 기기명을 폴더명으로 (앞뒤 공백 제거 + 경로구분자 방어)
  private static String deviceFolderName() {
    String m = Build.MODEL;
    if (m == null || m.trim().isEmpty()) return "휴대폰";
    // Trims, then turns each of \ / : * ? " < > | into an underscore, e.g. " A/B:C " gives
    // "A_B_C", so the model stays one path segment.
    return m.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
  }

  /**
   * Shared by every instance in the process, so the periodic and one-time requests never upload at
   * the same time; doWork claims it with compareAndSet and releases it in finally.
   */
  private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
  /**
   * 8 × 60 × 1000 = 480,000 ms, checked before each item, so a run can overshoot by one upload.
   */
  private static final long BUDGET_MS = 8 * 60 * 1000L; // 1회 실행 최대 8분

  public BackupWorker(@NonNull Context c, @NonNull WorkerParameters p) {
    super(c, p);
  }

  private static Constraints cons(Context c) {
    // Defaults to true, so work waits for an unmetered network unless turned off; the value is
    // read only when a request is built.
    boolean wifiOnly = Store.p(c).getBoolean("wifiOnly", true);
    return new Constraints.Builder()
        .setRequiredNetworkType(wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
        // 용량 부족 상태여도 실행
        .setRequiresStorageNotLow(false)
        .build();
  }

  // ===== 스케줄 =====
  static void schedule(Context c, boolean immediate) {
    WorkManager wm = WorkManager.getInstance(c);
    PeriodicWorkRequest pr = new PeriodicWorkRequest.Builder(BackupWorker.class,
        15, TimeUnit.MINUTES).setConstraints(cons(c)).build();
    // UPDATE keeps the existing periodic job under this name but applies the new request, so
    // calling schedule again refreshes the network constraint.
    wm.enqueueUniquePeriodicWork("photo-backup", ExistingPeriodicWorkPolicy.UPDATE, pr);
    if (immediate) runOnce(c);
  }

  static void runOnce(Context c) {
    OneTimeWorkRequest ow = new OneTimeWorkRequest.Builder(BackupWorker.class)
        .setConstraints(cons(c))
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
        .build();
    // APPEND_OR_REPLACE queues this run after an unfinished one with the same name, or replaces
    // the chain if that one failed or was cancelled, so repeated calls queue runs instead of
    // dropping them.
    WorkManager.getInstance(c).enqueueUniqueWork("photo-backup-now",
        ExistingWorkPolicy.APPEND_OR_REPLACE, ow);
  }

  static void cancel(Context c) {
    WorkManager wm = WorkManager.getInstance(c);
    wm.cancelUniqueWork("photo-backup");
    wm.cancelUniqueWork("photo-backup-now");
  }

  // ===== 권한 =====
  static boolean canRead(Context c) {
    if (Build.VERSION.SDK_INT >= 33) {
      return granted(c, Manifest.permission.READ_MEDIA_IMAGES)
          || granted(c, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }
    return granted(c, Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  static boolean granted(Context c, String p) {
    return ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED;
  }

  // ===== 미디어 스캔 =====
  static final class Item {
    long id;
    Uri uri;
    String name;
    String mime;
    long size;     // -1 모름
    long added;    // date_added (초)
    long taken;    // DATE_TAKEN (ms) — 월 폴더 기준 (촬영일 없으면 0)
    boolean pending;
  }

  /* since 이후 항목을 (날짜, id) 오름차순으로 limit 만큼.
   * 정렬·페이징 키가 같아야 커서가 다음 행으로 정확히 이어진다 (같은 초 파일 누락 방지). */
  static List<Item> after(Context c, long sinceSec, long sinceId, int limit) {
    List<Item> out = new ArrayList<>();
    Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
    for (Uri base : uris) {
      List<String> projList = new ArrayList<>();
      projList.add(MediaStore.MediaColumns._ID);
      projList.add(MediaStore.MediaColumns.DISPLAY_NAME);
      projList.add(MediaStore.MediaColumns.MIME_TYPE);
      projList.add(MediaStore.MediaColumns.SIZE);
      projList.add(MediaStore.MediaColumns.DATE_ADDED);
      projList.add(MediaStore.MediaColumns.DATE_TAKEN);
      // IS_PENDING exists only from API 29, so the projection has seven columns there; the pending
      // read below relies on that count.
      if (Build.VERSION.SDK_INT >= 29) projList.add(MediaStore.MediaColumns.IS_PENDING);
      String[] proj = projList.toArray(new String[0]);
      // (date_added > sinceSec) OR (date_added == sinceSec AND _id > sinceId)
      String sel = "(" + MediaStore.MediaColumns.DATE_ADDED + " > ? OR ("
          + MediaStore.MediaColumns.DATE_ADDED + " = ? AND "
          + MediaStore.MediaColumns._ID + " > ?))";
      // sinceSec fills both placeholders; e.g. cursor (100, 7) selects (100, 8) and (101, 1) but
      // not (100, 7) itself.
      String[] args = {String.valueOf(sinceSec), String.valueOf(sinceSec), String.valueOf(sinceId)};
      String order = MediaStore.MediaColumns.DATE_ADDED + " ASC, "
          + MediaStore.MediaColumns._ID + " ASC";
      try (Cursor cur = c.getContentResolver().query(base, proj, sel, args, order)) {
        if (cur == null) continue;
        // With limit <= 0 every row is read (remaining() relies on this). Otherwise each source
        // gives at most the limit, so older videos still reach the page after a full one of images.
        int from = out.size();
        while (cur.moveToNext() && (limit <= 0 || out.size() - from < limit)) {
          Item it = new Item();
          it.id = cur.getLong(0);
          it.uri = ContentUris.withAppendedId(base, it.id);
          it.name = cur.getString(1);
          it.mime = cur.getString(2);
          it.size = cur.isNull(3) ? -1 : cur.getLong(3);
          it.added = cur.getLong(4);
          it.taken = cur.isNull(5) ? 0 : cur.getLong(5);
          it.pending = projList.size() > 6 && cur.getInt(6) == 1;
          out.add(it);
        }
      } catch (Exception e) { /* 이 경로만 건너뜀 */ }
    }
    /* 이미지·동영상 결과를 합쳐 (date_added, id) 순으로 재정렬 */
    out.sort((x, y) -> x.added != y.added
        ? Long.compare(x.added, y.added) : Long.compare(x.id, y.id));
    // Each table gave up to limit rows, so the merged list can hold twice that; after sorting only
    // the earliest limit remain, e.g. 50 images plus 50 videos give the first 50 by (date_added,
    // id).
    if (limit > 0 && out.size() > limit) return new ArrayList<>(out.subList(0, limit));
    return out;
  }

  // 현재 최신 항목의 (date_added, id)
  static long[] latest(Context c) {
    long bestA = 0, bestI = 0;
    Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
    for (Uri base : uris) {
      try (Cursor cur = c.getContentResolver().query(base,
          new String[]{MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns._ID},
          null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC, "
              + MediaStore.MediaColumns._ID + " DESC")) {
        if (cur != null && cur.moveToFirst()) {
          long a = cur.getLong(0), i = cur.getLong(1);
          // Same tie-break as after(): the larger id wins within one second, so the pair has the
          // form of a since/sinceId cursor; {0, 0} if both tables are empty or fail.
          if (a > bestA || (a == bestA && i > bestI)) { bestA = a; bestI = i; }
        }
      } catch (Exception ignored) {}
    }
    return new long[]{bestA, bestI};
  }

  /* 백업 대기 중인 항목 수 (권한 없으면 -1).
   * since 이후를 센다 — 사진첩 전체가 아님(이미 백업 완료된 사진은 since 이전에 있음). */
  static int remaining(Context c) {
    SharedPreferences P = Store.p(c);
    if (!canRead(c)) return -1;
    // limit 0 makes after() read every matching row, so this counts everything past the saved
    // cursor, not one page.
    return after(c, P.getLong("since", 0), P.getLong("sinceId", 0), 0).size();
  }

  // ===== 실행 =====
  @NonNull
  @Override
  public Result doWork() {
    Context c = getApplicationContext();
    SharedPreferences P = Store.p(c);
    if (!P.getBoolean("backup", false) || !Store.configured(c)) return Result.success();
    if (!canRead(c)) {
      Store.error(c, "사진 접근 권한이 없습니다. 앱 설정에서 '사진 및 동영상'을 허용해 주세요");
      return Result.success();
    }
    // A second run returns here before the try, so it touches neither the cursor nor the "running"
    // flag.
    if (!RUNNING.compareAndSet(false, true)) return Result.success(); // 중복 실행 방지

    long start = System.currentTimeMillis();
    int done = 0;
    try {
      String folder = P.getString("folder", DEF_FOLDER);
      SimpleDateFormat monFmt = new SimpleDateFormat("yyyy-MM", Locale.KOREA);
      Dav dav = new Dav(c);
      boolean stopped = false;
      boolean pendingSeen = false;
      P.edit().putBoolean("running", true).apply();

      outer:
      for (;;) {
        long since = P.getLong("since", 0), sinceId = P.getLong("sinceId", 0);
        List<Item> batch = after(c, since, sinceId, 50);
        if (batch.isEmpty()) break;
        for (Item it : batch) {
          if (isStopped() || System.currentTimeMillis() - start > BUDGET_MS) { stopped = true; break outer; }
          if (it.pending) {
            // 아직 쓰기 중인 파일 — 이번 실행은 여기서 멈춤
            pendingSeen = true;
            // The cursor stays before the pending item, so the next run starts with it; no
            // follow-up is enqueued for this case.
            break outer;
          }
          // DATE_TAKEN is in ms and date_added in seconds, so the fallback multiplies by 1000;
          // e.g. added 1,000 gives 1,000,000 ms.
          long takenMs = it.taken > 0 ? it.taken : it.added * 1000L;
          String path = folder + "/" + monFmt.format(new Date(takenMs));
          try { dav.upload(path, it.name == null ? "IMG_" + it.id : it.name,
              it.size, it.mime, () -> c.getContentResolver().openInputStream(it.uri)); }
          catch (FileNotFoundException fnf) { /* 사라진 항목 건너뜀 */ }
          // Counted even when Dav skipped a duplicate or the file had vanished, because both cases
          // still advance the cursor.
          done++;
          // Saving (added, id) after each item lets an interrupted run resume at the next item;
          // apply() writes later, but the next getLong already sees the new value.
          P.edit().putLong("since", it.added).putLong("sinceId", it.id)
              .putInt("total", P.getInt("total", 0) + 1)
              .putLong("lastUpload", System.currentTimeMillis()).apply();
        }
      }
      P.edit().putLong("lastRun", System.currentTimeMillis())
          .putInt("lastCount", done).putString("lastError", "").apply();
      // The flag is cleared before enqueuing so a follow-up that starts at once is not turned away
      // by the guard above.
      if (stopped) { RUNNING.set(false); runOnce(c); } // 남은 분량 즉시 이어서
      return Result.success();
    } catch (Dav.AuthException ae) {
      Store.error(c, "로그인 정보가 맞지 않습니다. 앱을 열어 다시 로그인해 주세요");
      P.edit().remove("token").apply();
      return Result.failure();
    } catch (Exception e) {
      Store.error(c, "올리기 중단 (" + done + "개 올림): " + e.getMessage() + " — 잠시 뒤 다시 시도합니다");
      P.edit().putLong("lastRun", System.currentTimeMillis()).putInt("lastCount", done).apply();
      // The first five attempts are retried with backoff; after that the run reports success.
      return getRunAttemptCount() < 5 ? Result.retry() : Result.success();
    } finally {
      P.edit().putBoolean("running", false).apply();
      RUNNING.set(false);
    }
  }
}
