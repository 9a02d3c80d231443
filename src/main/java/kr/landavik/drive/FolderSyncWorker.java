/*
 * Runs folder-pair synchronization as background work that always requires a connected network.
 * schedule keeps one unique periodic job named folder-sync while FolderSync.load returns any pairs
 * and cancels it otherwise; now and later queue one-shot runs under their own unique names. doWork
 * walks the loaded pairs in order and syncs each enabled one. A static flag makes an overlapping
 * run in the same process return at once, so two passes never sync concurrently there.
 */
package kr.landavik.drive;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 폴더 동기화 실행기. 15분마다(네트워크 연결일 때만) 설정된 전체 폴더쌍을 처리한다.
 */
public class FolderSyncWorker extends Worker {

    // 한 번에 하나만 돌린다.
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    public FolderSyncWorker(Context c, WorkerParameters p) {
        super(c, p);
    }

    /**
     * Built fresh for each request and shared so all three entry points carry the same
     * connected-network constraint.
     */
    private static Constraints net() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /** 폴더쌍이 있으면 주기 동기화 예약, 없으면 해제 */
    static void schedule(Context c) {
        WorkManager wm = WorkManager.getInstance(c);
        // An empty pair list cancels the periodic job instead of letting it fire with nothing to
        // do, so this should be called again whenever pairs change.
        if (FolderSync.load(c).isEmpty()) {
            wm.cancelUniqueWork("folder-sync");
            return;
        }
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(FolderSyncWorker.class,
                15, TimeUnit.MINUTES)
                .setConstraints(net())
                .build();
        // KEEP leaves an already scheduled periodic job untouched, so repeated calls neither reset
        // its 15-minute timer nor replace its constraints.
        wm.enqueueUniquePeriodicWork("folder-sync", ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** 즉시 한 번 */
    static void now(Context c) {
        OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(FolderSyncWorker.class)
                .setConstraints(net()).build();
        // APPEND_OR_REPLACE chains this run after pending folder-sync-now work instead of dropping
        // it, so a request made during a run still gets a later pass.
        WorkManager.getInstance(c).enqueueUniqueWork("folder-sync-now",
                ExistingWorkPolicy.APPEND_OR_REPLACE, r);
    }

    /** 단발 (20초 뒤) */
    static void later(Context c) {
        OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(FolderSyncWorker.class)
                .setConstraints(net()).setInitialDelay(20, TimeUnit.SECONDS).build();
        // KEEP ignores further calls while a delayed run is pending, so a burst of calls within
        // the 20 seconds collapses into one run.
        WorkManager.getInstance(c).enqueueUniqueWork("folder-sync-later",
                ExistingWorkPolicy.KEEP, r);
    }

    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        if (!Store.configured(c)) return Result.success();
        // Only the first concurrent doWork wins the compareAndSet; a second one reports success
        // and does nothing, leaving the work to the pass already running.
        if (!RUNNING.compareAndSet(false, true)) return Result.success();
        try {
            for (FolderSync.Pair p : FolderSync.load(c)) {
                // Once the worker is stopped, the remaining pairs are skipped rather than the loop
                // breaking, and success is still returned.
                if (!p.on || isStopped()) continue;
                try {
                    FolderSync.run(c, p);
                } catch (Dav.AuthException e) {
                    // 인증 실패: 오류를 알리고 토큰을 지운 뒤 중단
                    Store.error(c, "로그인 정보가 맞지 않습니다. 앱을 열어 다시 로그인해 주세요");
                    Store.p(c).edit().remove("token").apply();
                    // Returning here ends the loop early, so pairs after the failing one are not
                    // attempted in this run.
                    return Result.failure();
                } catch (Exception e) {
                    // 이 폴더쌍만 실패 표시하고 다음 폴더쌍은 계속 처리
                    FolderSync.patch(c, p.id, "state", "error");
                    // String.valueOf turns a null message into the text "null" instead of
                    // throwing.
                    FolderSync.patch(c, p.id, "error", String.valueOf(e.getMessage()));
                }
            }
            return Result.success();
        } finally {
            // Cleared in finally so the auth-failure return or any exception can never leave the
            // flag set and block every later run.
            RUNNING.set(false);
        }
    }
}
