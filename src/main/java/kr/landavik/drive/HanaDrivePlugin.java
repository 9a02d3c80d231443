/*
 * Bridges the web screen's calls to the app's native features: photo auto-upload, folder sync,
 * downloads, the on-device file browser, remote storage, PC link and the built-in FTP server. Each
 * plugin method reads its call options and then does one of two things. Quick changes update the
 * shared preferences in Store.p and answer with status(). Longer file and network jobs run on the
 * FS or RMX thread pools, which resolve or reject the call later. Long jobs take ids from one
 * counter, FSEQ, and cancel flags from FSCANCEL, and report progress as "download" and "fsjob"
 * events. Folder picking, save location and all-files access need an activity result, so they
 * complete in a named callback method instead of the calling method.
 */
package kr.landavik.drive;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;

import org.json.JSONObject;

/**
 * window.Capacitor.Plugins.HanaDrive — 사진 자동 올리기, 폴더 동기화, 다운로드, 휴대폰 내 파일,
 * 원격 스토리지, PC링크, 내장 FTP 를 웹 화면에 잇는 브리지.
 * 토큰 등 자격증명은 네이티브 SharedPreferences 에만 보관하고 status 로는 돌려주지 않는다.
 */
@CapacitorPlugin(name = "HanaDrive", permissions = {
        @Permission(alias = "media33", strings = { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO }),
        @Permission(alias = "media34", strings = { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }),
        @Permission(alias = "mediaOld", strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
        // 휴대폰 내 파일(로컬 브라우저) 전용 — 수동 "권한 허용" 때만 쓰임
        @Permission(alias = "storageOld", strings = { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE })
})
public class HanaDrivePlugin extends Plugin {
    // Main-thread handler that drives the repeating registration heartbeat; postDelayed on it
    // keeps the loop on the UI thread while register() moves the network work onto its own thread.
    private final Handler handler = new Handler(Looper.getMainLooper());

    // The application context outlives the activity, so background threads and workers that
    // capture it keep working after the screen is destroyed.
    private Context ctx() {
        return getContext().getApplicationContext();
    }

    // Runs once when the bridge loads the plugin, so every app start re-ensures background work
    // that may have been dropped since the last run.
    @Override
    public void load() {
        // Store.configured is checked before each worker is scheduled: without saved login data
        // none of backup, share upload or folder sync has an account to send to.
        Context c = ctx();
        // 기기에 저장된 설정이 있으면 앱 켜짐 때 백그라운드 백업 작업을 보장
        if (Store.configured(c) && Store.p(c).getBoolean("backup", false)) BackupWorker.runOnce(c);
        // 담아둔 공유 파일이 남았으면 다시 예약
        if (Store.configured(c) && ShareUploadWorker.pending(c) > 0) ShareUploadWorker.kick(c);
        // 동기화 예약을 보장하고, 앱이 켜진 김에 한 번 스캔
        if (Store.configured(c)) { FolderSyncWorker.schedule(c); FolderSyncWorker.now(c); }
        // Old download leftovers are pruned on each start, before any new job can be created in
        // this session.
        Downloads.cleanOld(c);
        // Re-applies the saved PC link on/off choice, so the link service matches the preference
        // after the process restarts.
        PcLinkService.apply(c);
        // 쌓인 캐시 조각은 백그라운드에서 치운다
        new Thread(() -> { LocalFs.cleanCache(c); Remote.cleanCache(c); }).start();
    }

    // "연결됨" 유지 — 앱 화면이 보이는 동안만 60초마다 기기 등록을 다시 보낸다
    private final Runnable beat = new Runnable() {
        // Sends one registration, then reposts itself 60,000 ms later, so the loop keeps running
        // until handleOnPause removes it.
        @Override public void run() {
            register(ctx());
            handler.postDelayed(this, 60_000);
        }
    };
    // The visible flag is set before the first beat, so PcLinkService already sees the app as
    // visible when that registration goes out.
    @Override protected void handleOnResume() {
        PcLinkService.appVisible = true;
        // Removing pending beats before posting keeps at most one chain alive; two resumes without
        // a pause would otherwise run two 60-second loops side by side.
        handler.removeCallbacks(beat);
        handler.post(beat);
    }
    // Stopping the beat here means the device is only re-registered while the screen is visible.
    @Override protected void handleOnPause() {
        PcLinkService.appVisible = false;
        handler.removeCallbacks(beat);
    }

    // ── 디바이스 등록(내 기기 목록 + 원격지원 ID 교환) ─────────────────
    /** 이 기기의 고유 id — 처음 한 번 무작위로 만들어 prefs 에 고정 보관한다. */
    static synchronized String devId(Context c) {
        // The method is synchronized, so status() and the register thread cannot both see an empty
        // id and store two different ones.
        android.content.SharedPreferences p = Store.p(c);
        String id = p.getString("devId", "");
        if (id.isEmpty()) {
            // Nine random bytes become exactly 12 URL-safe Base64 characters (72 bits / 6 bits per
            // character), so an id is always "and-" plus 12 characters, 16 in total.
            byte[] r = new byte[9];
            new java.security.SecureRandom().nextBytes(r);
            id = "and-" + Base64.encodeToString(r, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // apply() writes asynchronously, but the in-memory preferences already hold the new
            // id, so the next call in this process reads the same value.
            p.edit().putString("devId", id).apply();
        }
        return id;
    }
    // Returns the installed versionName, or an empty string if the package lookup throws, so
    // callers can put it straight into JSON.
    static String appVersion(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }
    /** 등록 핑 — 화면이 보이는 동안 주기적으로, 로그인 직후에도 1회. 실패 사유는 devError 에 남긴다.
     *  네트워크 호출이라 메인에서 부르지 않도록 내부에서 스레드. */
    static void register(Context c) {
        // Without login data there is nothing to register, so the call returns before a thread is
        // started.
        if (!Store.configured(c)) return;
        new Thread(() -> {
            android.content.SharedPreferences p = Store.p(c);
            try {
                // The display name prefers the user-set devName and otherwise falls back to
                // manufacturer plus model, trimmed; the folders list is always sent empty.
                JSONObject b = new JSONObject()
                    .put("id", devId(c)).put("kind", "android")
                    .put("name", p.getString("devName",
                        (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim()))
                    .put("model", android.os.Build.MODEL)
                    .put("os", "Android " + android.os.Build.VERSION.RELEASE)
                    .put("version", appVersion(c))
                    .put("family", p.getBoolean("devFamily", true))
                    .put("folders", new org.json.JSONArray())
                    // PC링크 주소
                    .put("lan", PcLinkService.lan(c));
                // With a remote-support id saved, the id and a non-empty password are sent; with
                // no id, rd_clear asks the server to drop what it had, so clearing the field in
                // setRd removes it remotely.
                String rid = p.getString("rdId", "");
                if (!rid.isEmpty()) {
                    b.put("rd_id", rid);
                    String rpw = p.getString("rdPw", "");
                    if (!rpw.isEmpty()) b.put("rd_pw", rpw);
                } else b.put("rd_clear", true);
                // Dav.api throws on a failed request, so the devError reset on the next line only
                // runs after a successful registration.
                new Dav(c).api("/api/dev/register", b);
                p.edit().putString("devError", "").apply();
            } catch (Exception e) {
                // 다른 사용자의 기기로 잡힌 id 면 버려서 다음 등록 때 새 id 로 신청, 사유는 상태로 올림
                String m = String.valueOf(e.getMessage());
                // String.valueOf turns a null message into "null", so the contains check cannot
                // throw; when the server says the id belongs to another user, devId is removed and
                // devId() makes a new one on the next beat.
                if (m.contains("다른 사용자")) p.edit().remove("devId").apply();
                p.edit().putString("devError", m).apply();
            }
        }).start();
    }
    /** 원격지원 ID/비밀번호 저장 + 즉시 재등록해 설정창에 반영 */
    @PluginMethod public void setRd(PluginCall call) {
        // The id defaults to an empty string, which register() then turns into an rd_clear
        // request.
        String rid = call.getString("id", "");
        // Example: "345 678 901" becomes "345678901", and "abc" becomes "", which clears the id.
        rid = rid.replaceAll("[^0-9]", ""); // 사용자가 표기(345 678 901) 그대로 붙여도 숫자만
        Store.p(ctx()).edit()
            .putString("rdId", rid)
            .putString("rdPw", call.getString("pw", ""))
            .apply();
        // register() only starts a thread, so the status() returned next still shows the previous
        // devError rather than the result of this attempt.
        register(ctx());
        status(call);
    }

    /** "이 기기로 연결" — rustdesk:// URI 를 설치된 RustDesk 로 넘긴다. 스킴 검사로 임의 intent 차단 */
    @PluginMethod public void openUrl(PluginCall call) {
        // A missing url defaults to "", which fails the scheme check below and resolves with
        // ok=false instead of rejecting.
        String url = call.getString("url", "");
        JSObject r = new JSObject();
        // Only the one URI scheme is passed on; any other string resolves ok=false without
        // building an intent.
        if (!url.startsWith("rustdesk://")) { r.put("ok", false); call.resolve(r); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK starts the handler app in its own task instead of stacking it inside this
            // app's task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
            r.put("ok", true);
        } catch (Exception e) {
            // 연결 URI 를 받을 핸들러가 없음 — 그래도 RustDesk 가 깔려 있으면 앱만이라도 연다.
            // 둘 다 실패면 ok=false
            try {
                // The fallback looks up the launcher intent of the package named here; a null
                // result means the app is not installed.
                Intent li = getContext().getPackageManager()
                    .getLaunchIntentForPackage("com.carriez.flutter_hbb");
                if (li != null) {
                    getActivity().startActivity(li);
                    // appOnly tells the web side that the app opened without the connection
                    // target, so the user still has to pick the peer by hand.
                    r.put("ok", true); r.put("appOnly", true);
                } else r.put("ok", false);
            } catch (Exception e2) { r.put("ok", false); }
        }
        call.resolve(r);
    }

    // ── 백그라운드 폴더 동기화(폴더 ↔ 헤나) ─────────────────────────────
    // 예약은 네이티브가 직접(WorkManager). UI 는 SAF 폴더 선택과 상태 조회만 맡는다.
    // 폴더를 추가하면 예약 + 즉시 1회 스캔.

    /** 폴더를 새로 연결: 시스템 디렉터리 선택기(읽기/쓰기 장기 권한 포함) */
    @PluginMethod public void syncPick(PluginCall call) {
        // The tree picker returns a directory URI; the prefix flag extends the grant to every
        // document under the chosen folder.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // Capacitor saves the call and later hands it to the method named "pickDone" together with
        // the picker result.
        startActivityForResult(call, i, "pickDone");
    }
    @ActivityCallback private void pickDone(PluginCall call, ActivityResult r) {
        // The call can be null when the bridge no longer holds the saved call, for example after
        // the activity was recreated; there is then nothing to answer.
        if (call == null) return;
        if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null || r.getData().getData() == null) {
            call.reject("취소"); return;
        }
        Uri uri = r.getData().getData();
        try {
            // Taking the persistable grant keeps read and write access after a restart, which the
            // background FolderSyncWorker relies on; a provider that refuses the grant makes the
            // folder unusable, so the pick is rejected.
            ctx().getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) { call.reject("이 폴더는 쓸 수 없습니다. 다른 폴더를 골라 주세요."); return; }
        JSObject o = new JSObject(); o.put("uri", uri.toString());
        // Only the URI and the display name go back; the pair is not stored until the web side
        // calls syncAdd with them.
        o.put("name", FolderSync.displayName(ctx(), uri));
        call.resolve(o);
    }

    /** 페어 추가 — 폴더 선택 후 호출. uri/클라우드 경로/서버 id/공간을 저장하고 예약+즉시 스캔 */
    @PluginMethod public void syncAdd(PluginCall call) {
        java.util.List<FolderSync.Pair> ps = FolderSync.load(ctx());
        FolderSync.Pair p = new FolderSync.Pair();
        // Five random bytes become a 10-character lowercase hex id; for example bytes 0a ff 00 7c
        // 31 give "0aff007c31".
        byte[] r = new byte[5];
        new java.security.SecureRandom().nextBytes(r);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(String.format("%02x", r[i]));
        p.id = sb.toString();
        p.uri = call.getString("uri", "");
        p.name = call.getString("name", "폴더");
        // Leading and trailing slashes are stripped: "/Photos/Trip/" becomes "Photos/Trip", and
        // "/" becomes "", which the check below rejects.
        p.prefix = call.getString("prefix", "").replaceAll("^/+|/+$", "");
        // The sid is read straight from the raw call data; a missing or non-numeric value gives 0,
        // which is treated as invalid.
        p.sid = call.getData().optLong("sid", 0L);
        p.space = call.getString("space", "내 드라이브");
        // A pair needs a folder URI, a non-empty cloud path without "..", and a nonzero server id;
        // anything else is rejected before the list is touched.
        if (p.uri.isEmpty() || p.prefix.isEmpty() || p.sid == 0 || p.prefix.contains("..")) {
            call.reject("잘못된 값"); return;
        }
        ps.add(p);
        // The new list is saved before scheduling, so the worker that starts right away already
        // sees the pair.
        FolderSync.save(ctx(), ps);
        FolderSyncWorker.schedule(ctx());
        FolderSyncWorker.now(ctx());
        status(call);
    }

    /** 페어 편집/삭제 — on:bool 토글, remove:true 삭제, confirm:"restore"|"delete" 확정 */
    @PluginMethod public void syncEdit(PluginCall call) {
        String id = call.getString("id", "");
        java.util.List<FolderSync.Pair> ps = FolderSync.load(ctx());
        // Pairs are matched by id; if no pair matches, the loop ends without changes, and the
        // unchanged list is still saved and the work rescheduled.
        for (int i = 0; i < ps.size(); i++) {
            FolderSync.Pair p = ps.get(i);
            if (!p.id.equals(id)) continue;
            // remove takes priority over on; a call with both deletes the pair and ignores the
            // toggle.
            if (Boolean.TRUE.equals(call.getBoolean("remove", false))) {
                ps.remove(i);
                // Releasing the persisted grant returns the folder access the picker gave; a
                // failure (for example a grant that is already gone) is ignored so the removal
                // still finishes.
                try { ctx().getContentResolver().releasePersistableUriPermission(Uri.parse(p.uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
                catch (Exception ignored) {}
                // The pair's state file is deleted too, so a later pair can never pick up the old
                // pair's sync state.
                FolderSync.stateFile(ctx(), p.id).delete();
            } else if (call.hasOption("on")) p.on = Boolean.TRUE.equals(call.getBoolean("on", true));
            // confirm is applied even to a pair removed just above, because patch works by id;
            // "delete" sets allowDelete and any other value sets restore.
            String confirm = call.getString("confirm");
            if (confirm != null) FolderSync.patch(ctx(), p.id,
                "delete".equals(confirm) ? "allowDelete" : "restore", true);
            // The loop stops after the first match, so i stays valid even though remove(i) shrank
            // the list.
            break;
        }
        FolderSync.save(ctx(), ps);
        FolderSyncWorker.schedule(ctx());
        FolderSyncWorker.now(ctx());
        status(call);
    }

    /** 지금 동기화 — 등록된 페어 전체 */
    @PluginMethod public void syncNow(PluginCall call) {
        // Only triggers an immediate FolderSyncWorker run; the returned status reflects the state
        // before that run has done anything.
        FolderSyncWorker.now(ctx());
        status(call);
    }

    // ── 로그인 결과 저장(비밀번호는 들어오지 않음, 토큰만) ──────────────
    @PluginMethod public void configure(PluginCall call) {
        // 계정이 바뀌면 옛 기기 신원을 버려 새 id 로 등록받기
        if (!call.getString("user", "").equals(Store.p(ctx()).getString("user", "")))
            Store.p(ctx()).edit().remove("devId").apply();
        String base = call.getString("base", "");
        String user = call.getString("user", "");
        String token = call.getString("token", "");
        if (!base.startsWith("https://") || user.isEmpty() || token.isEmpty()) { call.reject("잘못된 값"); return; }
        // who defaults to the user name, and the old lastError is cleared so a past failure does
        // not outlive a fresh login.
        Store.p(ctx()).edit()
            .putString("base", base).putString("user", user).putString("token", token)
            .putString("who", call.getString("who", user))
            .putString("lastError", "").apply();
        Context c = ctx();
        // 로그인 직후 — 담아둔 공유 파일이 있으면 바로 업로드 시작
        if (ShareUploadWorker.pending(c) > 0) ShareUploadWorker.kick(c);
        // Backup is only rescheduled if it was left switched on; a fresh install with backup off
        // schedules nothing.
        if (Store.p(c).getBoolean("backup", false)) BackupWorker.schedule(c, true);
        // 디바이스 등록도 로그인 직후 선제로 — 목록에 뜨기까지의 공백을 줄임
        register(c);
        // 저장된 폴더 동기화 페어도 다시 예약
        FolderSyncWorker.schedule(c);
        // The reply is the same object status() builds, so the web screen can refresh from it
        // directly.
        status(call);
    }

    // ── 상태 조회 —————————————————————————
    @PluginMethod public void status(PluginCall call) {
        Context c = ctx();
        android.content.SharedPreferences p = Store.p(c);
        JSObject o = new JSObject();
        // configured comes from Store rather than a stored flag, so it follows the actual login
        // data.
        o.put("configured", Store.configured(c));
        o.put("user", p.getString("user", ""));
        o.put("base", p.getString("base", ""));
        o.put("backup", p.getBoolean("backup", false));
        // wifiOnly defaults to true, so an install that never set it reports Wi-Fi-only uploads.
        o.put("wifiOnly", p.getBoolean("wifiOnly", true));
        o.put("folder", p.getString("folder", BackupWorker.DEF_FOLDER));
        o.put("running", p.getBoolean("running", false));
        o.put("total", p.getInt("total", 0));
        o.put("lastRun", p.getLong("lastRun", 0));
        o.put("lastCount", p.getInt("lastCount", 0));
        o.put("lastUpload", p.getLong("lastUpload", 0));
        o.put("lastError", p.getString("lastError", ""));
        // 권한 상태 — Android 14+ 사용자가 "선택한 사진만" 허용한 경우 partial 로 알려줌
        o.put("perm", BackupWorker.canRead(c) ? (partial(c) ? "partial" : "granted") : "denied");
        // remaining is -1 while backup is off, which separates "not counted" from a real count of
        // zero.
        o.put("remaining", p.getBoolean("backup", false) ? BackupWorker.remaining(c) : -1);
        // 공유 메뉴 대기열 — 로그인된 동안에만 자동 업로드
        o.put("sharePending", ShareUploadWorker.pending(c));
        o.put("shareFolder", ShareUploadWorker.FOLDER);
        o.put("version", appVersion(c));
        // Reading devId here also creates and stores an id the first time status is called.
        o.put("devId", devId(c));
        o.put("devName", p.getString("devName", (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim()));
        o.put("devError", p.getString("devError", ""));
        // 원격지원 ID — 설정 화면 표시용
        o.put("rdId", p.getString("rdId", ""));
        // Only whether a password is stored is sent, as a boolean; an empty stored password gives
        // false.
        o.put("rdPw", !p.getString("rdPw", "").isEmpty()); // 비밀번호는 '저장됨' 여부만 — 값은 안 넘김
        JSArray pairs = new JSArray();
        for (FolderSync.Pair pr : FolderSync.load(c)) {
            JSObject po = new JSObject();
            po.put("id", pr.id); po.put("name", pr.name); po.put("prefix", pr.prefix);
            po.put("space", pr.space); po.put("on", pr.on);
            // The state is a per-pair JSON object; the "e" key is dropped before it goes to the
            // web side.
            JSONObject st = FolderSync.state(c, pr.id);
            st.remove("e"); // 오류 원문은 설정 화면에 안 보냄
            // A conversion failure only leaves out that pair's status field; the pair itself is
            // still listed.
            try { po.put("status", JSObject.fromJSONObject(st)); } catch (Exception ignored) {}
            pairs.put(po);
        }
        o.put("pairs", pairs);
        // 기기 모델명
        o.put("device", (android.os.Build.MODEL != null ? android.os.Build.MODEL : "").trim());
        // pcInfo gives the same PC-link object that the pcLink call returns.
        o.put("pcLink", pcInfo(c));
        o.put("sgAsked", p.getBoolean("sgAsked", false));
        o.put("sgFolder", BackupWorker.DEF_FOLDER);
        call.resolve(o);
    }
    // This is only consulted after canRead succeeded: on SDK 34+, read access without full
    // READ_MEDIA_IMAGES means the user allowed only selected photos, which status reports as
    // "partial".
    private static boolean partial(Context c) {
        return android.os.Build.VERSION.SDK_INT >= 34 &&
            !BackupWorker.granted(c, Manifest.permission.READ_MEDIA_IMAGES);
    }

    // ── 백업 켜기/끄기 + 옵션 ———————————————
    private String mediaAlias() {
        // SDK 34+ also asks for the selected-photos permission, 33 asks for the split image and
        // video permissions, and older versions fall back to READ_EXTERNAL_STORAGE, matching the
        // aliases declared on the class.
        if (android.os.Build.VERSION.SDK_INT >= 34) return "media34";
        if (android.os.Build.VERSION.SDK_INT >= 33) return "media33";
        return "mediaOld";
    }
    // wifiOnly and folder are saved first, even when the call then turns backup off or fails for a
    // missing login or permission.
    @PluginMethod public void setBackup(PluginCall call) {
        boolean on = call.getBoolean("on", false);
        android.content.SharedPreferences.Editor e = Store.p(ctx()).edit();
        if (call.hasOption("wifiOnly")) e.putBoolean("wifiOnly", call.getBoolean("wifiOnly", true));
        String f = call.getString("folder");
        if (f != null) {
            // 클라이언트는 명백히 잘못된 문자만 막는다
            f = f.replaceAll("[\\\\:*?\"<>|]", "_").replaceAll("^/+|/+$", "").trim();
            // A folder that ends up empty falls back to BackupWorker.DEF_FOLDER rather than being
            // stored as "".
            e.putString("folder", f.isEmpty() ? BackupWorker.DEF_FOLDER : f);
        }
        e.apply();
        // Switching off needs neither a login nor a permission; it clears the flag and cancels the
        // scheduled work.
        if (!on) {
            Store.p(ctx()).edit().putBoolean("backup", false).apply();
            BackupWorker.cancel(ctx());
            status(call); return;
        }
        if (!Store.configured(ctx())) { call.reject("먼저 로그인해 주세요"); return; }
        // 켤 때만 권한 팝업. 이미 허용돼 있으면 곧바로 통과.
        if (!BackupWorker.canRead(ctx())) {
            // The call stays open while the system dialog shows; Capacitor then calls mediaDone
            // with the same call.
            requestPermissionForAlias(mediaAlias(), call, "mediaDone");
            return;
        }
        enable(call);
    }
    // Permission is checked again after the dialog, because the user may have denied it; the
    // DENIED code lets the web side tell a refusal apart from other errors.
    @PermissionCallback private void mediaDone(PluginCall call) {
        if (!BackupWorker.canRead(ctx())) {
            call.reject("사진 접근을 허용해야 자동 올리기를 쓸 수 있습니다", "DENIED"); return;
        }
        enable(call);
    }
    private void enable(PluginCall call) {
        Context c = ctx();
        android.content.SharedPreferences p = Store.p(c);
        // 처음 켤 때만 기준점을 미리 찍어(지금 이후 것만) 과거 사진을 한꺼번에 쏟지 않음.
        // "예전 사진도 올릴까요?" 물어 yes 면 과거부터(0).
        boolean wasOn = p.getBoolean("backup", false);
        android.content.SharedPreferences.Editor e = p.edit().putBoolean("backup", true);
        if (!wasOn) {
            boolean existing = call.getBoolean("includeExisting", false);
            // since and sinceId at 0 make the next scan start from the oldest media, which uploads
            // the whole existing library.
            if (existing) e.putLong("since", 0).putLong("sinceId", 0);
            else {
                // latest returns a pair, index 0 stored as since and index 1 as sinceId, so only
                // media newer than the moment of switching on is uploaded.
                long[] hw = BackupWorker.latest(c);
                e.putLong("since", hw[0]).putLong("sinceId", hw[1]);
            }
        }
        e.apply();
        // Rescheduling picks up a changed wifiOnly or folder even when backup was already on.
        BackupWorker.schedule(c, true);  // 옵션이 바뀌었을 수 있어 재예약
        status(call);
    }

    /** 지금 바로 스캔+업로드(설정 화면 '지금 실행') */
    @PluginMethod public void runNow(PluginCall call) {
        Context c = ctx();
        // Each kind of work only starts if it has something to do: backup must be on, and the
        // share queue must have pending files.
        if (Store.p(c).getBoolean("backup", false)) BackupWorker.runOnce(c);
        if (ShareUploadWorker.pending(c) > 0) ShareUploadWorker.kick(c);
        status(call);
    }

    /** 과거 사진까지 다시 훑기 — 커서를 처음으로 되돌린다. 백업이 켜져 있을 때만 바로 실행. */
    @PluginMethod public void rescan(PluginCall call) {
        Context c = ctx();
        // The cursor is reset even with backup off, so the next switch-on (which keeps the cursor
        // when wasOn is true only) or smartGallery run sees the reset.
        Store.p(c).edit().putLong("since", 0).putLong("sinceId", 0).apply();
        if (Store.p(c).getBoolean("backup", false)) BackupWorker.runOnce(c);
        status(call);
    }

    // ── 다운로드(신뢰 경로) ———————————————————
    // URL 은 반드시 Downloads.allowed 를 통과해야 한다. 실제 파일 I/O 는 Downloads 가 전담하고,
    // 여기서는 작업 큐 관리만.
    private final Downloads.Sink dlSink = job -> notifyListeners("download", Downloads.js(job));
    // Only one save picker can be open at a time; this field links the download call to the
    // saveDone result.
    private Downloads.Job pendingSave; // 저장 위치 파일 선택기가 열린 동안 보유(액티비티 왕복)

    @PluginMethod public void download(PluginCall call) {
        String url = call.getString("url", "");
        // Every URL must pass Downloads.allowed before any job is created or any file is opened.
        if (!Downloads.allowed(url)) { call.reject("잘못된 주소입니다"); return; }
        boolean open = Boolean.TRUE.equals(call.getBoolean("open", false));
        // open=true marks a job that goes to the app cache and is opened after it finishes,
        // instead of being saved where the user chooses.
        Downloads.Job job = Downloads.newJob(url, call.getString("name", "file"), open);
        // Only a positive size is used, and est marks it as the caller's
        // estimate.
        long claimed = call.getData().optLong("size", 0L);
        // A zero or negative claimed size is ignored, and total is left to Downloads.
        if (claimed > 0) { job.total = claimed; job.est = true; }
        if (open) {
            // 열기용은 앱 캐시에 임시 저장
            File d = new File(new File(ctx().getCacheDir(), "open"),
                Long.toString(System.currentTimeMillis(), 36) + "_" + job.id);
            // Each open download gets its own folder under cache/open, named by the base-36 time
            // plus the job id; for example time 1000 and id 7 give "rs_7", so equal file names
            // never collide.
            d.mkdirs();
            job.file = new File(d, job.name);
            Downloads.start(ctx(), job, dlSink);
            // The job is already running when the call resolves, so the web side gets the job id
            // at once and can follow the events.
            call.resolve(Downloads.js(job)); // 배너는 여기서 즉시 — 파일 선택창을 기다리지 않음
            return;
        }
        // 저장 위치 지정 — 사용자가 고른 위치로
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // The job's MIME type and name prefill the create-document picker.
        i.setType(job.mime);
        i.putExtra(Intent.EXTRA_TITLE, job.name);
        String last = Store.p(ctx()).getString("lastSaveUri", "");
        // EXTRA_INITIAL_URI exists from API 26, so older versions open the picker in its default
        // place.
        if (!last.isEmpty() && android.os.Build.VERSION.SDK_INT >= 26)
            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(last));
        // 이미 선택창이 열려 있는데 새 요청이 오면 대기 중이던 요청을 접는다(가장 최근 것만 처리)
        if (pendingSave != null) {
            // The older job was never started; marking it cancelled and emitting it clears its
            // banner, and removing it keeps JOBS from holding a job that can never finish.
            pendingSave.state = "cancelled";
            dlSink.emit(pendingSave); Downloads.JOBS.remove(pendingSave.id);
        }
        pendingSave = job;
        // The job is emitted before the picker opens, so the banner shows while the user is still
        // choosing a place.
        dlSink.emit(job); // 선택창이 열린 동안 "저장 위치를 고르는 중" 배너가 보이게
        startActivityForResult(call, i, "saveDone");
    }
    @ActivityCallback private void saveDone(PluginCall call, ActivityResult r) {
        // The field is cleared at once, so a later download does not see this job as still
        // waiting.
        Downloads.Job job = pendingSave; pendingSave = null;
        // A null job means the pick was already superseded or handled; the call, if any, is
        // rejected so the web side stops waiting.
        if (job == null) { if (call != null) call.reject("취소"); return; }
        // A cancelled picker resolves with cancelled=true instead of rejecting, and the job is
        // removed from JOBS like a superseded one.
        if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null || r.getData().getData() == null) {
            // 취소는 실패가 아니라 조용한 취소
            job.state = "cancelled"; dlSink.emit(job); Downloads.JOBS.remove(job.id);
            if (call != null) { JSObject o = Downloads.js(job); o.put("cancelled", true); call.resolve(o); }
            return;
        }
        Uri out = r.getData().getData();
        int flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // The write grant is taken as persistable where the provider allows; refusal is ignored
        // because the current session's grant still covers this download.
        try { ctx().getContentResolver().takePersistableUriPermission(out, flags); } catch (Exception ignored) {}
        job.dest = out;
        // If the user renamed the file in the picker, the provider's name wins, and the MIME type
        // is recomputed from its extension.
        String docName = Downloads.docName(ctx(), out); // 사용자가 이름을 바꿨으면 그 이름이 우선
        if (docName != null && !docName.isEmpty()) { job.name = docName; job.mime = Downloads.mimeOf(docName); }
        // The chosen URI is remembered so the next save picker opens in the same place.
        Store.p(ctx()).edit().putString("lastSaveUri", out.toString()).apply();
        Downloads.start(ctx(), job, dlSink);
        if (call != null) call.resolve(Downloads.js(job));
    }

    @PluginMethod public void dlList(PluginCall call) {
        JSArray arr = new JSArray();
        // The list is built from Downloads.list at call time, so it is a snapshot and not a live
        // view.
        for (JSObject o : Downloads.list()) arr.put(o);
        JSObject r = new JSObject(); r.put("list", arr);
        call.resolve(r);
    }

    /** act: cancel | open(완료분) — 그 외 값은 무시 */
    @PluginMethod public void dlAct(PluginCall call) {
        // A missing id defaults to -1, which finds no job and gives the "not found" rejection.
        Downloads.Job job = Downloads.JOBS.get(call.getInt("id", -1));
        if (job == null) { call.reject("내려받기를 찾을 수 없습니다"); return; }
        String act = call.getString("act", "");
        // Cancel only sets a flag; the download loop in Downloads has to notice it, so the job
        // ends some time after this call resolves.
        if ("cancel".equals(act)) job.cancel = true;
        else if ("open".equals(act)) {
            // Opening is only tried for completed jobs; a job still running or a failed open
            // rejects with the same message.
            if (!"completed".equals(job.state) || !Downloads.open(getActivity(), job)) {
                call.reject("열 수 없습니다"); return;
            }
        }
        call.resolve();
    }

    // ── 설치형(APK) 자체 업데이트 ————————————————
    // 새 버전 확인, install:true 이고 더 새 버전이면 백그라운드 다운로드 작업을 시작한다.
    @PluginMethod public void update(PluginCall call) {
        // The version check runs on its own thread because Downloads.updateInfo needs the network.
        boolean install = Boolean.TRUE.equals(call.getBoolean("install", false));
        new Thread(() -> {
            try {
                JSONObject m = Downloads.updateInfo();
                // Both codes default to 0 when missing, so a reply without a code is never
                // reported as newer.
                long code = m.optLong("code", 0), cur = Downloads.versionCode(ctx());
                JSObject r = new JSObject();
                r.put("current", appVersion(ctx())); r.put("currentCode", cur);
                r.put("latest", m.optString("version", "")); r.put("code", code);
                r.put("newer", code > cur); r.put("size", m.optLong("size", 0));
                if (install && code > cur) {
                    String url = m.optString("url", "/download/hana-drive.apk");
                    // 서버의 /download/ 경로만 허용
                    if (!url.startsWith("/download/")) throw new Exception("잘못된 새 버전 정보");
                    // The path is joined to a fixed https host, so the server can only pick a file
                    // under that host's /download/ folder.
                    Downloads.Job job = Downloads.newJob("https://downloads.example" + url,
                        "hana-drive-" + m.optString("version", "new") + ".apk", true);
                    job.kind = "update";
                    // The hash is passed to the job as given, or as an empty string if the reply
                    // has none.
                    job.sha256 = m.optString("sha256", ""); // 받은 파일 검증용 해시
                    job.total = m.optLong("size", 0);
                    // Update packages go to their own cache folder, apart from the per-download
                    // folders under cache/open.
                    File d = new File(ctx().getCacheDir(), "update");
                    d.mkdirs();
                    job.file = new File(d, job.name);
                    Downloads.start(ctx(), job, dlSink);
                    r.put("job", Downloads.js(job));
                }
                // When no install happens, the reply still carries the version fields, and newer
                // tells the web side whether to offer one.
                call.resolve(r);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "새 버전을 확인하지 못했습니다" : e.getMessage());
            }
        }).start();
    }

    /** 화면 방향 — mode 를 MainActivity 에 그대로 넘긴다(기본 "auto") */
    @PluginMethod public void orient(PluginCall call) {
        // The mode is only passed on when the host activity is MainActivity; otherwise the call
        // resolves without doing anything.
        Activity a = getActivity();
        if (a instanceof MainActivity)
            ((MainActivity) a).orient(call.getString("mode", "auto"));
        call.resolve();
    }

    // ── 로그아웃: 네이티브 자격증명 파기 + 백업/폴더동기화 전부 정지 ——
    @PluginMethod public void logout(PluginCall call) {
        Context c = ctx();
        // Scheduled work is cancelled before the preferences are cleared, so a worker cannot start
        // with half-removed login data.
        BackupWorker.cancel(c);
        // Folder sync is stopped by its unique work name "folder-sync".
        WorkManager.getInstance(c).cancelUniqueWork("folder-sync");
        // 폴더 동기화 페어의 SAF 장기 권한 해제 + 상태 파일 제거
        for (FolderSync.Pair p : FolderSync.load(c)) {
            try { c.getContentResolver().releasePersistableUriPermission(Uri.parse(p.uri),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
            catch (Exception ignored) {}
            // Each pair's state file is deleted along with its folder grant, leaving no sync state
            // on the device.
            FolderSync.stateFile(c, p.id).delete();
        }
        // clear() wipes every key in this preferences file, including token, devId, remote-support
        // fields and backup cursors.
        Store.p(c).edit().clear().apply();
        call.resolve();
    }

    // ── 휴대폰 내 파일(로컬 브라우저) ─────────────────────────────
    // 전부 LocalFs.safe() 로 검증한 경로만 통과. 작업·탐색·썸네일·목록 전부 백그라운드 스레드에서
    // 수행(UI 가 버벅이지 않게).
    private static final java.util.concurrent.ExecutorService FS = java.util.concurrent.Executors.newFixedThreadPool(3);
    // One counter gives ids to every long job here (copy, zip, unzip, upload, remote transfers),
    // so ids in "fsjob" events never repeat within a process.
    private static final java.util.concurrent.atomic.AtomicInteger FSEQ = new java.util.concurrent.atomic.AtomicInteger();
    // Each running job that can be cancelled maps its id to a one-element array; fsCancel sets
    // element 0, and the job polls it.
    private static final java.util.concurrent.ConcurrentHashMap<Integer, boolean[]> FSCANCEL = new java.util.concurrent.ConcurrentHashMap<>();
    // Progress, completion and failure events of local and remote jobs all go to the web side as
    // "fsjob".
    private final LocalFs.Progress fsProgress = js -> notifyListeners("fsjob", js);
    /** 백그라운드에서 돌아 결과 JSObject 를 돌려주는 작업 */
    private interface FsWork { JSObject run() throws Exception; }
    // The work runs on the three-thread FS pool; its result resolves the call, and any exception
    // rejects it with its message or a fallback text when the message is null.
    private void fsAsync(PluginCall call, FsWork w) {
        FS.execute(() -> {
            try { call.resolve(w.run()); }
            catch (Exception e) { call.reject(e.getMessage() == null ? "오류가 났습니다" : e.getMessage()); }
        });
    }
    /** paths 배열을 검증된 File 들로 — 하나라도 벗어나면 통째로 거부 */
    private java.util.List<File> fsFiles(PluginCall call) throws Exception {
        // Paths are checked in order; the first one LocalFs.safe rejects aborts the whole call, so
        // no file is touched.
        java.util.List<File> out = new java.util.ArrayList<>();
        JSArray a = call.getArray("paths", new JSArray());
        for (int i = 0; i < a.length(); i++) out.add(LocalFs.safe(ctx(), a.getString(i)));
        // An empty or missing paths array is an error rather than a no-op success.
        if (out.isEmpty()) throw new Exception("고른 파일이 없습니다");
        return out;
    }
    // 상태 한 방: 권한 여부 + 루트 목록 + (요청하고 권한 있으면) 용량 요약
    @PluginMethod public void fsInfo(PluginCall call) {
        // Stats are only gathered when asked for and when full access is granted, since
        // LocalFs.stats walks storage.
        fsAsync(call, () -> {
            JSObject o = new JSObject();
            o.put("perm", LocalFs.canAll(ctx()));
            o.put("roots", LocalFs.roots(ctx()));
            o.put("home", LocalFs.ROOT);
            if (Boolean.TRUE.equals(call.getBoolean("stats", false)) && LocalFs.canAll(ctx()))
                o.put("stats", LocalFs.stats(ctx()));
            return o;
        });
    }
    // 설정 → "권한 허용" — 저장소 전체 접근 권한을 받는다. Android 11+ 는 설정 화면으로 보내고,
    // 11 미만은 일반 저장소 권한으로 처리.
    @PluginMethod public void fsPerm(PluginCall call) {
        // With access already granted, the call resolves at once without opening settings.
        if (LocalFs.canAll(ctx())) {
            JSObject o = new JSObject(); o.put("perm", true); call.resolve(o); return;
        }
        // From API 30 all-files access is only granted in system settings: the per-app screen is
        // tried first and the general list is the fallback when no activity handles the first
        // intent.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + ctx().getPackageName()));
            try { startActivityForResult(call, i, "fsPermDone"); }
            catch (Exception e) {
                startActivityForResult(call,
                    new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), "fsPermDone");
            }
        } else requestPermissionForAlias("storageOld", call, "fsPermDone2");
    }
    // The result code is ignored; access is checked again, because the settings screen reports
    // nothing about what the user changed.
    @ActivityCallback private void fsPermDone(PluginCall call, ActivityResult r) {
        if (call == null) return;
        JSObject o = new JSObject(); o.put("perm", LocalFs.canAll(ctx())); call.resolve(o);
    }
    // Called after the runtime permission dialog for "storageOld"; the reply has the same shape as
    // fsPermDone.
    @PermissionCallback private void fsPermDone2(PluginCall call) {
        JSObject o = new JSObject(); o.put("perm", LocalFs.canAll(ctx())); call.resolve(o);
    }
    @PluginMethod public void fsList(PluginCall call) {
        fsAsync(call, () -> {
            // The path defaults to LocalFs.ROOT and always passes through LocalFs.safe before
            // listing.
            File d = LocalFs.safe(ctx(), call.getString("path", LocalFs.ROOT));
            JSObject o = new JSObject();
            o.put("path", d.getAbsolutePath());
            o.put("list", LocalFs.list(d, Boolean.TRUE.equals(call.getBoolean("hidden", false))));
            return o;
        });
    }
    // 가상 목록 — 디렉터리를 타고 내려가지 않고 유형(사진·동영상·앱 등)이나 검색어로 바로 필터.
    @PluginMethod public void fsQuery(PluginCall call) {
        fsAsync(call, () -> {
            JSObject o = new JSObject();
            String kind = call.getString("kind", "all");
            // The limit defaults to 3000 entries; order is passed as given and may be null.
            JSArray arr = LocalFs.query(ctx(), kind,
                call.getString("bucket", ""), call.getString("q", ""), call.getInt("limit", 3000),
                call.getString("order"));
            // APK 질의는 앱 정보를 붙인다 — 잘린 파일명 대신 "카카오톡 · 설치 파일"처럼 보여야
            // 뭔지 알 수 있다(300개 이하일 때만).
            if ("apk".equals(kind) && arr.length() <= 300) {
                // Each entry gains the keys from apkInfo, and keys with the same name overwrite
                // the entry's own; this only happens for lists of at most 300 entries, since each
                // entry means opening a package file.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject e = arr.getJSONObject(i);
                    JSObject ai = LocalFs.apkInfo(ctx(), new File(e.getString("path")));
                    java.util.Iterator<String> ks = ai.keys();
                    while (ks.hasNext()) { String k = ks.next(); e.put(k, ai.get(k)); }
                }
            }
            o.put("list", arr);
            return o;
        });
    }
    @PluginMethod public void fsBuckets(PluginCall call) {
        fsAsync(call, () -> {
            JSObject o = new JSObject();
            // kind defaults to "media" when the call does not name one.
            o.put("list", LocalFs.buckets(ctx(), call.getString("kind", "media")));
            return o;
        });
    }
    @PluginMethod public void fsStat(PluginCall call) {
        fsAsync(call, () -> {
            File f = LocalFs.safe(ctx(), call.getString("path", ""));
            // LocalFs.safe only checks the path, so a missing file is rejected here.
            if (!f.exists()) throw new Exception("파일이 없습니다");
            JSObject o = LocalFs.entry(f, true);
            if (f.isDirectory()) {
                // sizeOf fills c[0] with a file count and c[1] with a folder count; c[1] minus
                // one, floored at 0, is reported, e.g. c = {12, 4} gives files 12 and dirs 3.
                int[] c = new int[2];
                o.put("total", LocalFs.sizeOf(f, c));
                o.put("files", c[0]);
                o.put("dirs", Math.max(0, c[1] - 1));
            } else if ("apk".equals(LocalFs.kindOf(f.getName()))) {
                // 정보 시트 전용 — 목록엔 안 싣는다(행마다 파일을 열면 버벅임)
                JSObject ai = LocalFs.apkInfo(ctx(), f);
                java.util.Iterator<String> ks = ai.keys();
                while (ks.hasNext()) { String k = ks.next(); o.put(k, ai.get(k)); }
            }
            o.put("mime", LocalFs.mimeOf(f.getName()));
            o.put("canWrite", f.canWrite());
            return o;
        });
    }
    @PluginMethod public void fsMkdir(PluginCall call) {
        fsAsync(call, () -> {
            File parent = LocalFs.safe(ctx(), call.getString("path", ""));
            // The new name is cleaned by LocalFs.cleanName and joined to the checked parent
            // folder.
            File nd = new File(parent, LocalFs.cleanName(call.getString("name", "")));
            if (nd.exists()) throw new Exception("같은 이름이 이미 있습니다");
            if (!nd.mkdirs()) throw new Exception("폴더를 만들 수 없습니다");
            // The new folder is passed to LocalFs.scan so the media index knows about it.
            LocalFs.scan(ctx(), java.util.Collections.singletonList(nd.getAbsolutePath()));
            return LocalFs.entry(nd, true);
        });
    }

    /** 기기 안에 텍스트 파일을 저장한다(UTF-8). create:true 면 이미 있는 파일은 덮어쓰지 않는다.
     *  경로 경계 검사는 LocalFs.safe 가 맡는다. */
    @PluginMethod public void fsWrite(PluginCall call) {
        fsAsync(call, () -> {
            File f = LocalFs.safe(ctx(), call.getString("path", ""));
            // Folders are rejected before any stream is opened.
            if (f.isDirectory()) throw new Exception("폴더에는 쓸 수 없습니다");
            // With create=true an existing file is an error; without it, FileOutputStream
            // truncates and overwrites the existing file.
            if (Boolean.TRUE.equals(call.getBoolean("create", false)) && f.exists())
                throw new Exception("같은 이름이 이미 있습니다");
            try (java.io.OutputStream out = new java.io.FileOutputStream(f)) {
                out.write(call.getString("text", "").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // The file is rescanned after writing so indexes show the new size and content.
            LocalFs.scan(ctx(), java.util.Collections.singletonList(f.getAbsolutePath()));
            return LocalFs.entry(f, false);
        });
    }
    @PluginMethod public void fsRename(PluginCall call) {
        fsAsync(call, () -> {
            File f = LocalFs.safe(ctx(), call.getString("path", ""));
            // The target stays in the same parent folder; only the cleaned name changes.
            File to = new File(f.getParentFile(), LocalFs.cleanName(call.getString("name", "")));
            if (to.exists()) throw new Exception("같은 이름이 이미 있습니다");
            java.util.List<String> paths = new java.util.ArrayList<>();
            // Old paths have to be gathered before renameTo, because afterwards they no longer
            // exist on disk; collection stops at 20000 entries.
            LocalFs.collect(f, paths, 20000); // rename 전에 옛 경로 스냅샷
            if (!f.renameTo(to)) throw new Exception("이름을 바꿀 수 없습니다");
            // Old paths are removed from the index and the new tree is scanned, so the gallery
            // does not show both.
            for (String p : paths) LocalFs.forget(ctx(), p); // 옛 경로는 색인에서 지움
            java.util.List<String> after = new java.util.ArrayList<>();
            LocalFs.collect(to, after, 20000);
            LocalFs.scan(ctx(), after);
            return LocalFs.entry(to, true);
        });
    }
    @PluginMethod public void fsDelete(PluginCall call) {
        fsAsync(call, () -> {
            int ok = 0;
            // Each file is deleted on its own; n counts those for which rmrf returned true.
            for (File f : fsFiles(call)) {
                java.util.List<String> paths = new java.util.ArrayList<>();
                LocalFs.collect(f, paths, 20000); // 삭제 전에 스냅샷
                if (LocalFs.rmrf(f)) ok++;
                for (String p : paths) LocalFs.forget(ctx(), p); // 지워진 파일의 색인도 함께
            }
            JSObject o = new JSObject(); o.put("n", ok); return o;
        });
    }
    @PluginMethod public void fsCopy(PluginCall call) {
        // The id and cancel flag are set up on the calling thread, before the job is queued, so
        // fsCancel works even while the job still waits for a pool thread.
        int id = FSEQ.incrementAndGet();
        boolean[] cancel = new boolean[] { false };
        FSCANCEL.put(id, cancel);
        boolean move = Boolean.TRUE.equals(call.getBoolean("move", false));
        fsAsync(call, () -> {
            try {
                File to = LocalFs.safe(ctx(), call.getString("to", ""));
                // transfer does the copy or move and reports progress through fsProgress with this
                // id; r.ok is the number of items it handled.
                JSObject r = LocalFs.transfer(ctx(), fsFiles(call), to, move, fsProgress, id, cancel);
                JSObject done = new JSObject();
                done.put("id", id); done.put("op", move ? "move" : "copy");
                // A cancelled job still sends a final event, with state "cancelled" and the ok
                // count reached so far.
                done.put("state", cancel[0] ? "cancelled" : "completed"); done.put("ok", r.optInt("ok"));
                fsProgress.on(done);
                return done;
            } catch (Exception e) {
                JSObject bad = new JSObject();
                bad.put("id", id); bad.put("op", move ? "move" : "copy");
                bad.put("state", "failed"); bad.put("error", String.valueOf(e.getMessage()));
                // The failure event closes the job's progress on the web side before the rethrow
                // makes fsAsync reject the call.
                fsProgress.on(bad);
                throw e;
            } finally { FSCANCEL.remove(id); }
        });
    }
    @PluginMethod public void fsCancel(PluginCall call) {
        // An unknown or finished id finds no flag; the call still resolves, so cancelling twice is
        // harmless.
        boolean[] f = FSCANCEL.get(call.getInt("id", -1));
        if (f != null) f[0] = true;
        call.resolve();
    }
    @PluginMethod public void fsZip(PluginCall call) {
        int id = FSEQ.incrementAndGet();
        fsAsync(call, () -> {
            java.util.List<File> files = fsFiles(call);
            String name = call.getString("name", "");
            // Without a name, one file gives "<name>.zip" and several give a fixed base word plus
            // ".zip"; "a.txt" alone becomes "a.txt.zip".
            if (name == null || name.isEmpty())
                name = (files.size() == 1 ? files.get(0).getName() : "압축") + ".zip";
            // The extension check ignores case, so "Pack.ZIP" is kept as is while "Pack" becomes
            // "Pack.zip".
            if (!name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) name += ".zip";
            // The archive goes next to the first selected file, and LocalFs.unique picks a name
            // that does not overwrite an existing file.
            File out = LocalFs.unique(files.get(0).getParentFile(), LocalFs.cleanName(name));
            LocalFs.zip(ctx(), files, out, fsProgress, id);
            JSObject o = LocalFs.entry(out, false);
            JSObject done = new JSObject();
            done.put("id", id); done.put("op", "zip"); done.put("state", "completed");
            fsProgress.on(done);
            return o;
        });
    }
    @PluginMethod public void fsUnzip(PluginCall call) {
        int id = FSEQ.incrementAndGet();
        fsAsync(call, () -> {
            File zip = LocalFs.safe(ctx(), call.getString("path", ""));
            // Only the .zip extension is accepted; other archive types get an error pointing to
            // opening them with another app.
            if (!"zip".equals(LocalFs.ext(zip.getName())))
                throw new Exception("zip 파일만 풀 수 있습니다 (다른 압축 형식은 '다른 앱으로 열기')");
            // unzip chooses the output folder itself and returns it, and that folder is what the
            // call resolves with.
            File out = LocalFs.unzip(ctx(), zip, fsProgress, id);
            JSObject done = new JSObject();
            done.put("id", id); done.put("op", "unzip"); done.put("state", "completed");
            fsProgress.on(done);
            return LocalFs.entry(out, true);
        });
    }
    // Runs on the calling thread rather than the pool, since it starts an activity; result holds
    // the string LocalFs.open returns.
    @PluginMethod public void fsOpen(PluginCall call) {
        try {
            File f = LocalFs.safe(ctx(), call.getString("path", ""));
            if (!f.isFile()) { call.reject("파일이 없습니다"); return; }
            String result = LocalFs.open(getActivity(), f, call.getString("mime", ""),
                Boolean.TRUE.equals(call.getBoolean("chooser", false)));
            JSObject o = new JSObject();
            o.put("result", result);
            call.resolve(o);
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }
    @PluginMethod public void fsShare(PluginCall call) {
        try {
            // A false return from LocalFs.share means no app accepted the send.
            if (!LocalFs.share(getActivity(), fsFiles(call))) {
                call.reject("보낼 수 있는 앱이 없습니다"); return;
            }
            call.resolve();
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }
    @PluginMethod public void fsThumb(PluginCall call) {
        fsAsync(call, () -> {
            File f = LocalFs.safe(ctx(), call.getString("path", ""));
            // The size is clamped to 96–1600 px, default 320: 50 becomes 96 and 2000 becomes 1600.
            int px = Math.max(96, Math.min(1600, call.getInt("size", 320)));
            File t = LocalFs.thumb(ctx(), f, px);
            JSObject o = new JSObject();
            o.put("path", t.getAbsolutePath());
            // A .png thumbnail is labelled image/png and any other as image/jpeg in the data URI.
            if (Boolean.TRUE.equals(call.getBoolean("b64", false)))
                o.put("data", "data:image/" + (t.getName().endsWith(".png") ? "png" : "jpeg")
                    + ";base64," + LocalFs.b64(t));
            return o;
        });
    }
    /** 인앱 미리보기용 데이터 URI. base64 로 부풀기 때문에 40MB 를 넘는 파일은 막는다. */
    @PluginMethod public void fsData(PluginCall call) {
        fsAsync(call, () -> {
            File f = LocalFs.safe(ctx(), call.getString("path", ""));
            // The limit is 41,943,040 bytes; Base64 makes four characters for every three bytes,
            // so the largest allowed file gives about 56 MB of text.
            if (f.length() > 40 * 1024 * 1024L) throw new Exception("파일이 너무 커서 여기서 볼 수 없습니다");
            JSObject o = new JSObject();
            o.put("data", "data:" + LocalFs.mimeOf(f.getName()).replace("*/*", "application/octet-stream")
                + ";base64," + LocalFs.b64(f));
            return o;
        });
    }
    @PluginMethod public void fsRead(PluginCall call) {
        // The read limit is clamped to 1 KB–4 MB, default 1 MB: max=100 becomes 1024 and max=10 MB
        // becomes 4,194,304.
        fsAsync(call, () -> LocalFs.readText(LocalFs.safe(ctx(), call.getString("path", "")),
            Math.max(1024, Math.min(4 * 1024 * 1024, call.getInt("max", 1024 * 1024)))));
    }
    @PluginMethod public void pdfInfo(PluginCall call) {
        fsAsync(call, () -> {
            JSObject o = new JSObject();
            // The page count comes from LocalFs.pdfPages on the checked path.
            o.put("pages", LocalFs.pdfPages(LocalFs.safe(ctx(), call.getString("path", ""))));
            return o;
        });
    }
    @PluginMethod public void pdfPage(PluginCall call) {
        fsAsync(call, () -> {
            File f = LocalFs.safe(ctx(), call.getString("path", ""));
            // page defaults to 0 and width to 1080; the rendered page is a file whose path is
            // returned, plus a JPEG data URI when b64 is set.
            File page = LocalFs.pdfPage(ctx(), f, call.getInt("page", 0),
                call.getInt("width", 1080));
            JSObject o = new JSObject();
            o.put("path", page.getAbsolutePath());
            if (Boolean.TRUE.equals(call.getBoolean("b64", false)))
                o.put("data", "data:image/jpeg;base64," + LocalFs.b64(page));
            return o;
        });
    }
    /** 인앱 미리보기용 임시 내려받기 — 받은 파일의 경로와 크기를 돌려준다. */
    @PluginMethod public void fetchTemp(PluginCall call) {
        fsAsync(call, () -> {
            // LocalFs.fetch takes both the URL and the name; the reply reports the local path and
            // the byte length on disk.
            File f = LocalFs.fetch(ctx(), call.getString("url", ""), call.getString("name", "file"));
            JSObject o = new JSObject();
            o.put("path", f.getAbsolutePath());
            o.put("size", f.length());
            return o;
        });
    }

    @PluginMethod public void fsDownload(PluginCall call) {
        String url = call.getString("url", "");
        // The same allow check as download() guards downloads into device folders.
        if (!Downloads.allowed(url)) { call.reject("잘못된 주소입니다"); return; }
        try {
            // The target folder defaults to the Download folder under LocalFs.ROOT and is checked
            // by LocalFs.safe before mkdirs.
            File d = LocalFs.safe(ctx(), call.getString("dir", LocalFs.ROOT + "/Download"));
            d.mkdirs();
            Downloads.Job job = Downloads.newJob(url, call.getString("name", "file"), false);
            long claimed = call.getData().optLong("size", 0L);
            if (claimed > 0) { job.total = claimed; job.est = true; }
            job.kind = "local";
            // 검증된 폴더 안에 겹치지 않는 이름으로 저장
            job.file = LocalFs.unique(d, job.name);
            job.name = job.file.getName();
            // This sink wraps dlSink: every update still reaches the web side, and only a
            // completed job with a file triggers a media scan.
            Downloads.start(ctx(), job, done -> {
                dlSink.emit(done); // 별도 콜백을 받아야 성공한 파일만 스캔할 수 있다.
                if ("completed".equals(done.state) && done.file != null)
                    LocalFs.scan(ctx(), java.util.Collections.singletonList(done.file.getAbsolutePath()));
            });
            JSObject o = Downloads.js(job);
            // local gives the web side the absolute path on the device, next to the usual job
            // fields.
            o.put("local", job.file.getAbsolutePath());
            call.resolve(o);
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }
    /** 휴대폰 파일을 헤나 드라이브 위치로 올린다. 기기 쪽은 경로 검증(LocalFs.safe)과 스트리밍 업로드를 맡는다. */
    @PluginMethod public void fsUpload(PluginCall call) {
        // Uploading needs the login data that Dav uses, so it is checked before an id is taken.
        if (!Store.configured(ctx())) { call.reject("먼저 로그인해 주세요"); return; }
        int id = FSEQ.incrementAndGet();
        boolean[] cancel = new boolean[] { false };
        FSCANCEL.put(id, cancel);
        fsAsync(call, () -> { try {
            String space = call.getString("space", "내 드라이브");
            // Outer slashes are stripped from the target folder and any ".." is rejected, so
            // "/Docs/" becomes "Docs".
            String dir = call.getString("dir", "").replaceAll("^/+|/+$", "");
            if (dir.contains("..")) throw new Exception("잘못된 폴더");
            java.util.List<File> files = fsFiles(call);
            // 트리를 (절대경로, 원격 경로) 쌍으로 편다 — 폴더 구조 보존. 숨김(점)은 건너뜀
            java.util.List<String[]> plan = new java.util.ArrayList<>();
            long total = 0;
            // planUp fills plan and returns the byte sum, so grand is known before the first byte
            // is sent and progress can show got/total.
            for (File f : files) total += planUp(f, dir, plan);
            long grand = total; // 진행 이벤트에서 쓰는 고정 총량
            Dav dav = new Dav(ctx(), space);
            // One-element arrays let the stream subclass below change the counters from inside its
            // method.
            long[] done = { 0 }, last = { 0 };
            int ok = 0, fail = 0; String err = "";
            for (String[] e : plan) {
                if (cancel[0]) break;
                File f = new File(e[0]);
                String name = f.getName();
                try {
                    // Dav.upload gets a stream supplier; the stream wrapper counts each read,
                    // sends progress at most every 300 ms, and throws on cancel, which aborts the
                    // file being sent.
                    dav.upload(e[1], name, f.length(), LocalFs.mimeOf(name).replace("*/*", "application/octet-stream"),
                        () -> new java.io.FilterInputStream(new java.io.FileInputStream(f)) {
                            @Override public int read(byte[] b, int o, int l) throws java.io.IOException {
                                if (cancel[0]) throw new java.io.IOException("취소");
                                int n = super.read(b, o, l);
                                if (n > 0) { done[0] += n;
                                    long t = System.currentTimeMillis();
                                    if (t - last[0] > 300) { last[0] = t;
                                        JSObject p = new JSObject();
                                        p.put("id", id); p.put("op", "upload"); p.put("got", done[0]);
                                        p.put("total", grand); p.put("name", name); p.put("state", "progressing");
                                        fsProgress.on(p); } }
                                return n;
                            }
                        });
                    ok++;
                } catch (Dav.AuthException ae) {
                    throw new Exception("앱 로그인 정보가 맞지 않습니다. 설정에서 다시 연결해 주세요");
                } catch (Exception ue) { fail++; err = String.valueOf(ue.getMessage()); }
            }
            JSObject done2 = new JSObject();
            done2.put("id", id); done2.put("op", "upload");
            // Cancel wins, then "failed" only when nothing succeeded; e.g. ok=3 and fail=1 gives
            // "completed" with fail 1.
            done2.put("state", cancel[0] ? "cancelled" : (fail > 0 && ok == 0 ? "failed" : "completed"));
            done2.put("ok", ok); done2.put("fail", fail); done2.put("error", err);
            fsProgress.on(done2);
            return done2;
        } catch (Exception e) {
            // As in fsCopy: a failure event ends the job's progress, then fsAsync rejects the call.
            JSObject bad = new JSObject();
            bad.put("id", id); bad.put("op", "upload");
            bad.put("state", "failed"); bad.put("error", String.valueOf(e.getMessage()));
            fsProgress.on(bad);
            throw e;
        } finally { FSCANCEL.remove(id); } });
    }
    /** 업로드 평탄화 — 파일이면 (경로, 부모디렉터리) 기록, 폴더면 하위 트리를 재귀로 편다 */
    private long planUp(File f, String dir, java.util.List<String[]> plan) {
        // Folders turn into remote subpaths with Dav.clean on their names, and names starting with
        // "." inside them are skipped; files chosen directly at the top level are always planned.
        if (f.isDirectory()) {
            // Example: dir "Backup" and folder "Trip" holding a.jpg and .nomedia add one entry
            // [a.jpg path, "Backup/Trip"] and return a.jpg's length.
            String sub = (dir.isEmpty() ? "" : dir + "/") + Dav.clean(f.getName());
            File[] kids = f.listFiles();
            long sum = 0;
            // listFiles can return null for an unreadable folder; such a folder then adds 0 bytes
            // and no entries.
            if (kids != null) for (File k : kids) {
                if (k.getName().startsWith(".")) continue;
                sum += planUp(k, sub, plan);
            }
            return sum;
        }
        plan.add(new String[] { f.getAbsolutePath(), dir });
        return f.length();
    }

    // ── Phone Link: 기기 제어 + LAN 컴패니언(PcLinkServer) ───────────────
    static JSObject pcInfo(Context c) {
        JSObject o = new JSObject();
        o.put("want", PcLinkService.wanted(c));
        o.put("on", PcLinkService.running());
        // ip is null when there is no Wi-Fi address, which makes wifi false and ip an empty
        // string.
        String ip = PcLinkServer.wifiIp(c);
        o.put("ip", ip == null ? "" : ip);
        o.put("wifi", ip != null);
        o.put("port", PcLinkServer.PORT);
        o.put("error", Store.p(c).getString("pcLinkError", ""));
        return o;
    }
    /** PC링크 on/off. on 옵션이 없으면 상태만 돌려준다 */
    @PluginMethod public void pcLink(PluginCall call) {
        Context c = ctx();
        // Without an on option the call changes nothing and reports the current state right away.
        boolean hasOn = call.hasOption("on");
        if (hasOn) {
            boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
            // Switching on needs login data; switching off is always allowed.
            if (on && !Store.configured(c)) { call.reject("먼저 로그인해 주세요"); return; }
            Store.p(c).edit().putBoolean("pcLink", on).apply();
            // On Android 13+ the notification permission is requested when the link is switched
            // on, presumably for the service's notification; request code 8457 is not handled in
            // this class.
            if (on && android.os.Build.VERSION.SDK_INT >= 33 && getActivity() != null
                    && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        != android.content.pm.PackageManager.PERMISSION_GRANTED)
                getActivity().requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 8457);
            // apply reads the pcLink flag just written and starts or stops the service to match.
            PcLinkService.apply(c);
        }
        // 기동은 비동기 — 결과(on/오류)는 잠깐 뒤 확정. resolve 를 조금 미룬다
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Re-registering after a change sends the new LAN address to the server; the 900 ms
            // delay gives the service time to start or fail before the state is read.
            if (hasOn) register(c);
            call.resolve(pcInfo(c));
        }, hasOn ? 900 : 0);
    }

    /** 스마트 갤러리 — 최초 안내 응답. skip:true 면 물어본 표시만 남기고, 아니면 백업 폴더를 기본값으로
     *  맞춘다. existing:true 면 커서를 0 으로 두어 과거 사진까지 올린다. */
    @PluginMethod public void smartGallery(PluginCall call) {
        Context c = ctx();
        // skip only records that the question was asked; it changes neither the folder nor the
        // cursor.
        if (Boolean.TRUE.equals(call.getBoolean("skip", false))) {
            Store.p(c).edit().putBoolean("sgAsked", true).apply();
            call.resolve(new JSObject()); return;
        }
        // Answering sets the backup folder back to DEF_FOLDER and marks the question as asked.
        android.content.SharedPreferences.Editor e = Store.p(c).edit()
            .putString("folder", BackupWorker.DEF_FOLDER).putBoolean("sgAsked", true);
        // existing=true resets both cursor values so the next run starts with the oldest media.
        if (Boolean.TRUE.equals(call.getBoolean("existing", false)))
            e.putLong("since", 0).putLong("sinceId", 0);
        e.apply();
        // A run starts only if backup is already on; otherwise the settings wait until backup is
        // enabled.
        if (Store.p(c).getBoolean("backup", false)) BackupWorker.runOnce(c);
        JSObject o = new JSObject();
        o.put("folder", BackupWorker.DEF_FOLDER);
        o.put("backup", Store.p(c).getBoolean("backup", false));
        call.resolve(o);
    }

    // ── Phone Link: 원격 스토리지 ↔ 폰 ───────────────────
    // 원격 작업은 별도 스레드 풀에서 돌고, 오류는 Remote.friendly 로 다듬어 돌려준다.
    private static final java.util.concurrent.ExecutorService RMX = java.util.concurrent.Executors.newFixedThreadPool(4);
    // Remote jobs use their own four-thread pool so slow servers do not block local file work; any
    // Throwable, errors included, rejects the call with the text from Remote.friendly.
    private void remoteAsync(PluginCall call, FsWork w) {
        RMX.execute(() -> {
            try { call.resolve(w.run()); }
            catch (Throwable e) { call.reject(Remote.friendly(e)); }
        });
    }
    private static JSObject JS(JSONObject o) throws Exception { return JSObject.fromJSONObject(o); }
    // Wraps a Java list of JSON objects in a JSArray for the bridge.
    private static JSArray arr(java.util.List<JSONObject> l) {
        JSArray a = new JSArray();
        for (JSONObject o : l) a.put(o);
        return a;
    }
    @PluginMethod public void rmList(PluginCall call) { remoteAsync(call, () -> {
        // Returns the list from Remote.publicList after each change, so the web side never needs a
        // second call.
        JSObject o = new JSObject(); o.put("list", Remote.publicList(ctx())); return o; }); }
    @PluginMethod public void rmSave(PluginCall call) { remoteAsync(call, () -> {
        // test:true 면 저장 전에 연결부터 확인
        JSONObject data = call.getData();
        boolean test = Boolean.TRUE.equals(call.getBoolean("test", false));
        // The probe is a copy, so the password changes made for the test never reach the data that
        // is saved.
        if (test) { JSONObject probe = new JSONObject(data.toString());
            // 빈 비번 + 기존 id = "비밀번호 바꾸지 않음" → 저장된 비번으로 검사
            if (probe.optString("pass").isEmpty() && !probe.optString("id").isEmpty())
                probe.put("pass", Remote.get(ctx(), probe.optString("id")).optString("pass"));
            else probe.put("passPlain", probe.optString("pass"));
            // A new connection without an id is tested under the placeholder id "test".
            if (probe.optString("id").isEmpty()) probe.put("id", "test");
            Remote.Fs fs = Remote.connect(ctx(), probe);
            // Listing the configured path shows the login and path both work; the connection is
            // closed whether or not listing threw.
            try { fs.list(Remote.norm(probe.optString("path", "/"))); } finally { try { fs.close(); } catch (Exception ignored) {} }
        }
        // save gets the original data, not the probe, and returns the stored entry with its id.
        JSONObject saved = Remote.save(ctx(), data);
        // Any connection still open under this id is closed so the next use connects with the new
        // settings.
        Remote.close(saved.optString("id")); // 설정이 바뀌었으니 열린 연결 정리
        JSObject o = new JSObject(); o.put("id", saved.optString("id"));
        o.put("list", Remote.publicList(ctx())); return o; }); }
    @PluginMethod public void rmRemove(PluginCall call) { remoteAsync(call, () -> {
        // Removes the saved connection by id, defaulting to "" when the call gives none.
        Remote.remove(ctx(), call.getString("id", ""));
        JSObject o = new JSObject(); o.put("list", Remote.publicList(ctx())); return o; }); }
    @PluginMethod public void rmLs(PluginCall call) { remoteAsync(call, () -> {
        // Paths are normalised by Remote.norm before use, defaulting to "/".
        String id = call.getString("id", ""), path = Remote.norm(call.getString("path", "/"));
        // Remote.with supplies a connection for the id and returns the lambda's result.
        java.util.List<JSONObject> items = Remote.with(ctx(), id, fs -> fs.list(path));
        JSObject o = new JSObject(); o.put("path", path); o.put("list", arr(items)); return o; }); }
    @PluginMethod public void rmMkdir(PluginCall call) { remoteAsync(call, () -> {
        // The folder name is cleaned the same way as local names and joined to the parent path.
        String id = call.getString("id", ""), path = Remote.join(call.getString("path", "/"),
            LocalFs.cleanName(call.getString("name", "")));
        Remote.with(ctx(), id, fs -> { fs.mkdir(path); return null; });
        return new JSObject(); }); }
    @PluginMethod public void rmRename(PluginCall call) { remoteAsync(call, () -> {
        String id = call.getString("id", ""), path = Remote.norm(call.getString("path", ""));
        // A rename stays inside the same parent folder; only the last path part changes.
        String to = Remote.join(Remote.parent(path), LocalFs.cleanName(call.getString("name", "")));
        Remote.with(ctx(), id, fs -> { fs.rename(path, to); return null; });
        return new JSObject(); }); }
    @PluginMethod public void rmDelete(PluginCall call) { remoteAsync(call, () -> {
        String id = call.getString("id", ""); JSArray items = call.getArray("items", new JSArray());
        // Items are deleted in order; the first failure throws out of the lambda, so the call
        // rejects and the count reached so far is not returned.
        int n = Remote.with(ctx(), id, fs -> {
            int ok = 0; for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                fs.delete(Remote.norm(it.getString("path")), it.optBoolean("dir")); ok++; }
            return ok; });
        JSObject o = new JSObject(); o.put("n", n); return o; }); }

    // The returned tick reads got[0] and name[0] live from the caller's arrays and sends at most
    // one progress event per 300 ms.
    private Runnable rmTick(int id, String op, long[] got, long total, String[] name) {
        long[] last = { 0 };
        return () -> { long t = System.currentTimeMillis(); if (t - last[0] < 300) return; last[0] = t;
            JSObject p = new JSObject(); p.put("id", id); p.put("op", op); p.put("got", got[0]);
            p.put("total", total); p.put("name", name[0]); p.put("state", "progressing");
            fsProgress.on(p); };
    }
    // Sends the final event for a remote job; a null error becomes "".
    private void rmEnd(int id, String op, String state, String err) {
        JSObject p = new JSObject(); p.put("id", id); p.put("op", op); p.put("state", state);
        p.put("error", err == null ? "" : err); fsProgress.on(p);
    }
    /** 원격 항목 총량(폴더면 하위 재귀 합, 깊이 30까지). 진행률 총량 계산용 */
    private static long rmSize(Remote.Fs fs, JSONObject e, int depth) throws Exception {
        // Files give their listed size; folders are listed again on the server and summed, and
        // below depth 30 a folder counts as 0 bytes.
        if (!e.optBoolean("dir")) return e.optLong("size");
        if (depth > 30) return 0;
        long sum = 0;
        for (JSONObject c : fs.list(e.getString("path"))) sum += rmSize(fs, c, depth + 1);
        return sum;
    }
    @PluginMethod public void rmGet(PluginCall call) {
        // As in fsCopy, the id and cancel flag exist before the job is queued, so it can be
        // cancelled while it waits.
        int id = FSEQ.incrementAndGet(); boolean[] cancel = new boolean[] { false };
        FSCANCEL.put(id, cancel);
        remoteAsync(call, () -> {
            Remote.Fs fs = null;
            try {
                // rmGet opens its own connection instead of using Remote.with and closes it in the
                // finally block.
                fs = Remote.connect(ctx(), Remote.get(ctx(), call.getString("id", "")));
                File to = LocalFs.safe(ctx(), call.getString("to", ""));
                JSArray items = call.getArray("items", new JSArray());
                java.util.List<JSONObject> list = new java.util.ArrayList<>(); long total = 0;
                for (int i = 0; i < items.length(); i++) { list.add(items.getJSONObject(i));
                    // Totals are measured on the server before any transfer, which costs one
                    // listing per folder level.
                    total += rmSize(fs, items.getJSONObject(i), 0); }
                // The progress name starts as the first item's name; Remote.download can replace
                // name[0] as it goes.
                long[] got = { 0 }; String[] name = { list.isEmpty() ? "" : list.get(0).optString("name") };
                java.util.ArrayList<String> scan = new java.util.ArrayList<>();
                int ok = Remote.download(ctx(), fs, list, to, got, cancel, rmTick(id, "원격 → 폰 받기", got, total, name), scan);
                // Downloaded paths are scanned so the files show up in the device gallery and file
                // apps.
                LocalFs.scan(ctx(), scan); // 받은 파일을 폰 갤러리/내 파일에 노출
                rmEnd(id, "원격 → 폰 받기", cancel[0] ? "cancelled" : "completed", null);
                JSObject o = new JSObject(); o.put("ok", ok); return o;
            } catch (Throwable e) { rmEnd(id, "원격 → 폰 받기", "failed", Remote.friendly(e)); throw e; }
            finally { FSCANCEL.remove(id); if (fs != null) try { fs.close(); } catch (Exception ignored) {} }
        });
    }
    @PluginMethod public void rmPut(PluginCall call) {
        int id = FSEQ.incrementAndGet(); boolean[] cancel = new boolean[] { false };
        FSCANCEL.put(id, cancel);
        remoteAsync(call, () -> {
            Remote.Fs fs = null;
            try {
                java.util.List<File> files = fsFiles(call);
                // Local sizes are added up before connecting, so a path LocalFs.safe rejects fails
                // before any network work.
                long total = 0; for (File f : files) total += LocalFs.sizeOf(f, new int[2]);
                fs = Remote.connect(ctx(), Remote.get(ctx(), call.getString("id", "")));
                long[] got = { 0 }; String[] name = { files.get(0).getName() };
                String dir = Remote.norm(call.getString("dir", "/"));
                // upload sends the local files to the normalised remote folder and returns how
                // many succeeded.
                int ok = Remote.upload(fs, files, dir, got, cancel, rmTick(id, "폰 → 원격 올리기", got, total, name));
                rmEnd(id, "폰 → 원격 올리기", cancel[0] ? "cancelled" : "completed", null);
                JSObject o = new JSObject(); o.put("ok", ok); return o;
            } catch (Throwable e) { rmEnd(id, "폰 → 원격 올리기", "failed", Remote.friendly(e)); throw e; }
            finally { FSCANCEL.remove(id); if (fs != null) try { fs.close(); } catch (Exception ignored) {} }
        });
    }
    /** 단일 원격 파일을 앱 캐시에 내려받아 경로로 돌려준다 */
    @PluginMethod public void rmFetch(PluginCall call) {
        int id = FSEQ.incrementAndGet(); boolean[] cancel = new boolean[] { false };
        FSCANCEL.put(id, cancel);
        remoteAsync(call, () -> {
            try {
                String cid = call.getString("id", ""), path = Remote.norm(call.getString("path", ""));
                // A size of -1 means the caller did not know it; size and mtime are passed to
                // Remote.fetch with the connection id and path.
                long size = call.getData().optLong("size", -1L), mtime = call.getData().optLong("mtime", 0);
                long[] got = { 0 }; String[] name = { path.substring(path.lastIndexOf('/') + 1) };
                Remote.Fs fs = Remote.connect(ctx(), Remote.get(ctx(), cid));
                File out;
                try {
                    // Only files over 4,194,304 bytes get progress ticks; smaller ones get a tick
                    // that does nothing.
                    out = Remote.fetch(ctx(), fs, cid, path, size, mtime, got, cancel,
                        // 작은 파일(이미지/텍스트)은 즉시 끝나 진행바가 안 떠야 하므로 4MB 초과부터 틱
                        size > 4 * 1024 * 1024 ? rmTick(id, "원격 파일 불러오기", got, size, name) : () -> {});
                } finally { try { fs.close(); } catch (Exception ignored) {} }
                // The completion event is only sent for files that had ticks, so small fetches
                // send no "fsjob" events unless they fail.
                if (size > 4 * 1024 * 1024) rmEnd(id, "원격 파일 불러오기", "completed", null);
                JSObject o = new JSObject(); o.put("path", out.getAbsolutePath());
                o.put("name", out.getName()); return o;
            } catch (Throwable e) {
                rmEnd(id, "원격 파일 불러오기", "failed", Remote.friendly(e)); throw e;
            } finally { FSCANCEL.remove(id); }
        });
    }
    /** 원격 이미지 썸네일 — 캐시 경로만 돌려준다. 20MB 초과는 만들지 않는다 */
    @PluginMethod public void rmThumb(PluginCall call) { remoteAsync(call, () -> {
        String id = call.getString("id", ""), path = Remote.norm(call.getString("path", ""));
        long size = call.getData().optLong("size", -1L), mtime = call.getData().optLong("mtime", 0);
        // Files over 20,971,520 bytes are refused; an unknown size of -1 passes the check.
        if (size > 20 * 1024 * 1024) throw new Exception("큼"); // 과대 원격 이미지는 썸네일 생략
        // The source image goes through the same Remote.fetch as rmFetch, with a fresh counter, a
        // cancel flag never set and no progress.
        File src = Remote.with(ctx(), id, fs -> Remote.fetch(ctx(), fs, id, path, size, mtime,
            new long[] { 0 }, new boolean[] { false }, () -> {}));
        // Remote thumbnails are clamped to 96–800 px, default 240: 1000 becomes 800.
        int px = Math.max(96, Math.min(800, call.getInt("px", 240)));
        File t = LocalFs.thumb(ctx(), src, px);
        JSObject o = new JSObject(); o.put("path", t.getAbsolutePath()); return o;
    }); }
    @PluginMethod public void rmScan(PluginCall call) { remoteAsync(call, () -> {
        // Remote.scan's list goes back as it is.
        JSObject o = new JSObject(); o.put("list", Remote.scan(ctx())); return o; }); }

    // ── Phone Link: 내장 FTP 서버 제어 ────────────────────────────
    // 네이티브 prefs 에 직접 기록하고 commit() 으로 동기 확정한 뒤 서비스를 적용한다.
    @PluginMethod public void ftpState(PluginCall call) {
        // The reply is FtpService.state as it is.
        call.resolve(FtpService.state(ctx()));
    }
    @PluginMethod public void ftpSet(PluginCall call) {
        Context c = ctx();
        JSONObject in = call.getData();
        android.content.SharedPreferences.Editor ed = Store.p(c).edit();
        // Only keys present in the call are written, so a call with just regen keeps the on,
        // anonymous and read-only settings.
        if (in.has("on")) ed.putBoolean("ftpOn", in.optBoolean("on"));
        if (in.has("anon")) ed.putBoolean("ftpAnon", in.optBoolean("anon"));
        if (in.has("ro")) ed.putBoolean("ftpRo", in.optBoolean("ro"));
        ed.commit();
        // 켤 때 알림 권한(Android 13+) — PcLink 와 동일 규칙
        if (in.optBoolean("on") && android.os.Build.VERSION.SDK_INT >= 33 && getActivity() != null
                && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != android.content.pm.PackageManager.PERMISSION_GRANTED)
            getActivity().requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 2121);
        // With regen set, a new password is made before apply, so a running server takes the new
        // one.
        if (in.optBoolean("regen")) FtpService.newPass(c);
        FtpService.apply(c);
        // 바인딩은 비동기 — 결과(on/error)는 잠깐 뒤 확정
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> call.resolve(FtpService.state(c)), 800);
    }
}
