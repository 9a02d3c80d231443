/*
 * Hosts the web app in a Capacitor bridge and adds native behaviour around its WebView. File
 * downloads go through the system DownloadManager with the WebView's cookies, and HTML5 fullscreen
 * video is shown in a view laid over the window with the system bars hidden. Files shared from
 * other apps are copied into the cache and handed to an upload worker. Share intents are handled
 * both at launch and in onNewIntent. Fullscreen state lives in fsView and fsCb and is torn down
 * only through hideFull, which both the back callback and onHideCustomView call.
 */
package kr.landavik.drive;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    // Content-Disposition의 RFC 5987 filename* 값
    private static final Pattern STAR = Pattern.compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 플러그인 등록은 super.onCreate 안에서 일어나므로 그 전에 둔다
        registerPlugin(HanaDrivePlugin.class);
        // A recreated activity (saved state) is handed its first intent again, whose share was
        // already handled; it is replaced as handleShare does.
        if (savedInstanceState != null) setIntent(new Intent(Intent.ACTION_MAIN));
        super.onCreate(savedInstanceState);
        // Without a bridge or WebView, none of the native handlers are attached, including the
        // back callback.
        if (getBridge() != null && getBridge().getWebView() != null) {
            // 다운로드는 시스템 DownloadManager로 OS 다운로드 폴더에 저장
            getBridge().getWebView().setDownloadListener(this::download);
            // HTML5 비디오 전체화면 지원
            getBridge().getWebView().setWebChromeClient(new FullChrome());
            // Tied to this activity's lifecycle, so the callback is removed automatically when the
            // activity is destroyed.
            getOnBackPressedDispatcher().addCallback(this, fsBack);
        }
        // The launch intent is handled here and later ones in onNewIntent; handleShare replaces
        // the intent after reading it, so later getIntent calls no longer see the share action.
        handleShare(getIntent());
        if (Store.configured(this) && Store.p(this).getBoolean("backup", false)) {
            BackupWorker.schedule(this, true);   // 자동 백업 주기 등록
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShare(intent);          // 새로 들어온 공유 처리
    }

    /** 전체화면 HTML5 비디오 처리 */
    private class FullChrome extends BridgeWebChromeClient {
        FullChrome() { super(MainActivity.this.getBridge()); }

        @Override
        public void onShowCustomView(View view, CustomViewCallback cb) {
            // A second request while a view is already shown is refused by signalling it hidden
            // immediately, so at most one overlay exists.
            if (fsView != null) { cb.onCustomViewHidden(); return; }
            fsView = view;
            fsCb = cb;
            // Added to the decor view so the video covers the whole window above the WebView.
            view.setBackgroundColor(Color.BLACK);
            ((FrameLayout) getWindow().getDecorView())
                    .addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            WindowInsetsControllerCompat cr = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            // A swipe only briefly reveals the bars without leaving this immersive state.
            cr.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            cr.hide(WindowInsetsCompat.Type.systemBars());
            // Enabling the back callback is what routes back presses to hideFull while the video
            // is fullscreen.
            fsBack.setEnabled(true);
        }

        @Override
        public void onHideCustomView() {
            hideFull();
        }
    }

    /** 화면 방향 설정: landscape/portrait, 그 밖은 자동 */
    void orient(String mode) {
        runOnUiThread(() -> {
            // Anything but the two exact strings, including null, falls back to unspecified so the
            // system chooses; runOnUiThread lets callers on any thread use this.
            int o = "landscape".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                  : "portrait".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                  : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            setRequestedOrientation(o);
        });
    }

    private View fsView;
    private WebChromeClient.CustomViewCallback fsCb;

    // 뒤로가기: 열려 있으면 전체화면만 닫는다.
    // enabled를 전체화면 표시 중에만 켜서 평소 뒤로가기는 그대로 WebView/종료로 간다
    private final OnBackPressedCallback fsBack = new OnBackPressedCallback(false) {
        @Override public void handleOnBackPressed() {
            // Also asks the page to leave its own fullscreen so its state matches the native side;
            // the script result is ignored.
            if (getBridge() != null) getBridge().getWebView().evaluateJavascript(
                "document.exitFullscreen&&document.exitFullscreen()", null);
            hideFull();
        }
    };

    private void hideFull() {
        // Returns early when nothing is shown; because fsView is cleared before the callback is
        // notified, an onHideCustomView triggered by that callback re-enters here and stops at
        // this check.
        if (fsView == null) return;
        ((FrameLayout) getWindow().getDecorView()).removeView(fsView);
        fsView = null;
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).show(WindowInsetsCompat.Type.systemBars());
        // Resetting to unspecified discards any orientation set through orient during playback.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        fsBack.setEnabled(false);
        // Exceptions from the callback are swallowed; the cleanup above has already finished
        // either way.
        try { if (fsCb != null) fsCb.onCustomViewHidden(); } catch (Exception ignored) {}
        fsCb = null;
    }

    private void download(String url, String ua, String disposition, String mime, long size) {
        try {
            Uri u = Uri.parse(url);
            // 쿠키를 실어 보내므로 정해진 서버의 https 주소만 받는다(정확한 호스트 매칭)
            String host = u.getHost();
            // A suffix match needs the leading dot, so a host that only ends in the same letters
            // without a dot boundary is rejected; rejected URLs are dropped silently with no
            // toast.
            if (!"https".equals(u.getScheme()) || host == null ||
                !(host.equals("drive.example") || host.endsWith(".drive.example"))) return;

            // 원본 파일명: RFC 5987 filename*, 없으면 guessFileName
            String name = null;
            if (disposition != null) {
                Matcher m = STAR.matcher(disposition);
                // A malformed percent sequence throws here and lands in the catch below, aborting
                // the download.
                // A literal '+' is kept: this encoding has no '+' for space.
                if (m.find()) name = URLDecoder.decode(m.group(1).trim().replace("+", "%2B"), "UTF-8");
            }
            // Both an absent and an empty decoded name fall back to guessFileName, which works
            // from the URL, disposition and MIME type.
            if (name == null || name.isEmpty()) name = URLUtil.guessFileName(url, disposition, mime);
            name = Dav.clean(name);

            DownloadManager.Request req = new DownloadManager.Request(u);
            String cookie = CookieManager.getInstance().getCookie(url);
            // DownloadManager makes its own request apart from the WebView, so the session cookie
            // has to be copied over by hand or the download goes out without it.
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            req.addRequestHeader("User-Agent", ua);
            req.setMimeType(mime);
            req.setTitle(name);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file lands in a fixed subfolder of the public Downloads directory under the
            // cleaned name.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "HANA드라이브/" + name);

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(this, "내려받는 중: " + name + " (알림에서 열기)", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any exception, such as a bad filename* value or a DownloadManager error, ends here
            // with a short toast.
            Toast.makeText(this, "파일을 받지 못했습니다", Toast.LENGTH_SHORT).show();
        }
    }

    // ===== 공유받기: 다른 앱의 [공유] → HANA드라이브 → "휴대폰에서 보낸 파일" 업로드 =====
    private void handleShare(Intent in) {
        if (in == null) return;
        String a = in.getAction();
        // Only single and multiple SEND actions are handled; other intents, including a normal
        // launch, pass through untouched.
        if (!Intent.ACTION_SEND.equals(a) && !Intent.ACTION_SEND_MULTIPLE.equals(a)) return;

        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(a)) {
            Uri u = getStream(in);
            if (u != null) uris.add(u);
        } else {
            ArrayList<Uri> list = getStreams(in);
            if (list != null) uris.addAll(list);
        }
        // Intent는 한 번만 처리해야 하므로 소비한다(중복 업로드 방지)
        setIntent(new Intent(Intent.ACTION_MAIN));

        // An empty list covers text-only shares or a missing stream extra.
        if (uris.isEmpty()) {
            Toast.makeText(this, "파일만 올릴 수 있습니다", Toast.LENGTH_SHORT).show();
            return;
        }
        // 로그인 여부와 무관하게 받은 파일은 앱 캐시로 먼저 복사한 뒤 업로드 작업에 넘긴다
        Toast.makeText(this, uris.size() + "개 파일을 HANA 드라이브 '휴대폰에서 보낸 파일'에 올립니다",
                Toast.LENGTH_LONG).show();
        Context app = getApplicationContext();    // 액티비티가 닫혀도 쓸 수 있는 앱 컨텍스트
        // Each share gets its own timestamp-named folder under cache/share, keeping a batch apart
        // from earlier ones.
        File dir = new File(new File(getCacheDir(), "share"), String.valueOf(System.currentTimeMillis()));
        // Copying runs on a plain background thread so large files do not block the UI; it uses
        // the captured app context for the worker call.
        new Thread(() -> {
            dir.mkdirs();
            int n = 0;
            for (Uri u : uris) {
                String name = Dav.clean(displayName(u));
                File f = new File(dir, name);
                int i = 2;
                // Duplicate names within one share get a counter prefix: a second photo.jpg
                // becomes 2_photo.jpg, a third 3_photo.jpg.
                while (f.exists()) { f = new File(dir, (i++) + "_" + name); }
                try (InputStream in2 = getContentResolver().openInputStream(u);
                     OutputStream out = new FileOutputStream(f)) {
                    if (in2 == null) continue;
                    byte[] buf = new byte[65536];
                    int len;
                    while ((len = in2.read(buf)) > 0) out.write(buf, 0, len);
                    // Counts only copies that finish; a failed copy deletes its partial file in
                    // the catch.
                    n++;
                } catch (Exception e) { f.delete(); }
            }
            // The worker starts only if at least one file was copied; otherwise the timestamp
            // folder is removed.
            if (n > 0) ShareUploadWorker.kick(app);     // 업로드 작업 시작
            else dir.delete();
        }).start();
        // The copy and the worker call go ahead regardless, so this only tells an unconfigured
        // user that the upload is waiting on sign-in.
        if (!Store.configured(this)) Toast.makeText(this, "로그인하면 올리기가 시작됩니다",
                Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("deprecation")
    private static Uri getStream(Intent in) {
        // API 33 added the typed overload; older releases use the deprecated untyped call with a
        // cast.
        return Build.VERSION.SDK_INT >= 33
                ? in.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : (Uri) in.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @SuppressWarnings("deprecation")
    private static ArrayList<Uri> getStreams(Intent in) {
        // Same version split as getStream; the result is null when the extra is absent.
        return Build.VERSION.SDK_INT >= 33
                ? in.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                : in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** content:// 주소의 실제 파일 이름. 알 수 없으면 URI 마지막 조각, 그것도 없으면 "file" */
    private String displayName(Uri uri) {
        // A missing row, a null value or a provider exception all fall through to the path
        // fallback.
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        return last == null ? "file" : last;
    }
}
