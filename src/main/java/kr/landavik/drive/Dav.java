/*
 * Talks to a WebDAV server over one shared OkHttp client with Basic auth built from the stored
 * user and token. The constructor fixes a root of base + "/dav" + the encoded folder, and url()
 * appends each '/'-separated segment of a relative path, encoded on its own. Every request goes
 * through call(), which turns a 401 into AuthException. upload() creates folders with mkdirs(),
 * caching them per instance in made. It then probes candidate names with size() and streams the
 * file with put(). api(), get(), delete(), stat() and putAt() run other JSON and file requests
 * against the same server.
 */
package kr.landavik.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/* WebDAV 클라이언트 (OkHttp) — 폴더 생성 / 중복 확인 / 스트리밍 업로드.
 * 기본 루트: {base}/dav/내 드라이브.
 * 경로는 '/'로 넘기면 세그먼트별 인코딩(한글·공백 안전). */
final class Dav {
  interface Opener { InputStream open() throws IOException; }
  static final class AuthException extends IOException { AuthException() { super("auth"); } }

  // 타임아웃 + 연결 실패 자동 재시도
  private static final OkHttpClient HTTP = new OkHttpClient.Builder()
      .connectTimeout(20, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS)
      .writeTimeout(120, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();

  private final String base, root, auth;
  /**
   * Prefixes already created or found in this instance, so repeated uploads into one folder send
   * MKCOL only once.
   */
  private final Set<String> made = new HashSet<>();

  Dav(Context c) { this(c, "내 드라이브"); }

  Dav(Context c, String folder) {
    SharedPreferences P = Store.p(c);
    String b = P.getString("base", "");
    while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
    // Trailing slashes are stripped so appending "/dav" never yields a double slash.
    base = b;
    StringBuilder r = new StringBuilder(base + "/dav");
    // Empty segments are dropped, so "a//b/" adds just /a/b to the root.
    for (String s : folder.split("/")) if (!s.isEmpty()) r.append('/').append(enc(s));
    root = r.toString();
    String cred = P.getString("user", "") + ":" + P.getString("token", "");
    auth = "Basic " + Base64.encodeToString(cred.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  // JSON API — WebDAV 루트가 아닌 {base}+path 로 호출, ok가 아니면 IOException
  JSONObject api(String path, JSONObject body) throws IOException {
    // Built from base rather than root, so path must begin with "/"; a non-JSON reply or one
    // without "ok": true becomes an IOException with the server's "error" text or the status code.
    Request.Builder b = new Request.Builder().url(base + path).header("X-HD", "1");
    if (body != null) b.post(RequestBody.create(body.toString(), MediaType.parse("application/json")));
    try (Response r = call(b)) {
      String s = r.body() != null ? r.body().string() : "";
      JSONObject j;
      try { j = new JSONObject(s); }
      catch (Exception e) { throw new IOException("서버 응답 " + r.code()); }
      if (!j.optBoolean("ok")) throw new IOException(j.optString("error", "오류 " + r.code()));
      return j;
    }
  }

  // 스트리밍 다운로드 → out
  void get(String path, OutputStream out) throws IOException {
    Request.Builder b = new Request.Builder().url(url(path)).get();
    try (Response r = call(b)) {
      if (!r.isSuccessful() || r.body() == null) throw new IOException("GET " + r.code());
      try (InputStream in = r.body().byteStream()) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      }
    }
  }

  void delete(String path) throws IOException {
    try (Response r = call(new Request.Builder().url(url(path)).delete())) {
      // 404 counts as success, so deleting an absent file is not an error.
      if (!r.isSuccessful() && r.code() != 404) throw new IOException("DELETE " + r.code());
    }
  }

  // 서버의 실제 파일 크기·수정시각(초) {size, mtime}. 없으면 null.
  long[] stat(String path) throws IOException {
    Request.Builder b = new Request.Builder().url(url(path)).head();
    try (Response r = call(b)) {
      if (r.code() == 404) return null;
      if (!r.isSuccessful()) throw new IOException("HEAD " + r.code());
      String len = r.header("Content-Length");
      String lm = r.header("Last-Modified");
      long mt = 0;
      // An absent or unparsable Last-Modified leaves mtime at 0 instead of failing the call.
      if (lm != null) try {
        SimpleDateFormat f = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        mt = f.parse(lm).getTime() / 1000;
      } catch (Throwable ignored) {}
      return new long[]{len != null ? Long.parseLong(len) : 0, mt};
    }
  }

  // 전체 경로 덮어쓰기 — 필요한 폴더 생성 + 업로드
  void putAt(String fullPath, long len, String mime, Opener o) throws IOException {
    int idx = fullPath.lastIndexOf('/');
    // idx > 0 skips mkdirs for a bare name or one with only a leading slash.
    if (idx > 0) mkdirs(fullPath.substring(0, idx));
    put(fullPath, len, mime, o);
  }

  // 세그먼트 하나를 URL 인코딩 (공백은 %20), 실패 시 원문
  static String enc(String s) {
    // URLEncoder turns spaces into '+', which a path reads literally, so they become %20; e.g. "a
    // b" gives "a%20b".
    try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
    catch (Exception e) { return s; }
  }

  // 파일명 정리 — 경로구분자·제어문자 치환, 앞 점(숨김 파일) 제거, 빈 이름 방어
  static String clean(String s) {
    // e.g. "..a/b" becomes "a_b", and "...", blank or null becomes "file".
    String v = s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
    while (v.startsWith(".")) v = v.substring(1);
    return v.isEmpty() ? "file" : v;
  }

  private String url(String path) {
    StringBuilder u = new StringBuilder(root);
    for (String s : path.split("/")) if (!s.isEmpty()) u.append('/').append(enc(s));
    return u.toString();
  }

  private Response call(Request.Builder b) throws IOException {
    Response r = HTTP.newCall(b.header("Authorization", auth).build()).execute();
    // The response is closed before throwing so its connection is released; BackupWorker catches
    // AuthException and clears the token.
    if (r.code() == 401) { r.close(); throw new AuthException(); }
    return r;
  }

  // 경로 세그먼트 순차 생성 (이미 있으면 405/301 → 무시)
  void mkdirs(String path) throws IOException {
    String acc = "";
    for (String s : path.split("/")) {
      if (s.isEmpty()) continue;
      // For "a/b/c" the loop sends MKCOL for "a", then "a/b", then "a/b/c".
      acc = acc.isEmpty() ? s : acc + "/" + s;
      if (made.contains(acc)) continue;
      try (Response r = call(new Request.Builder().url(url(acc)).method("MKCOL", null))) {
        int c = r.code();
        // Each accepted code caches the prefix; any other status throws before deeper segments are
        // tried.
        if (c == 201 || c == 405 || c == 301 || c == 200) { made.add(acc); continue; }
        throw new IOException("MKCOL " + c);
      }
    }
  }

  // 파일 크기(없으면 -1)
  long size(String path) throws IOException {
    Request.Builder b = new Request.Builder().url(url(path)).head();
    try (Response r = call(b)) {
      if (r.code() == 404) return -1;
      if (!r.isSuccessful()) throw new IOException("HEAD " + r.code());
      String len = r.header("Content-Length");
      // A missing Content-Length gives 0, which never equals the positive local size that the
      // duplicate check needs.
      return len == null ? 0 : Long.parseLong(len);
    }
  }

  /* 업로드 (이름 충돌 시 (n) 부여, 단 같은 이름+크기는 이미 올라간 것으로 보고 건너뜀).
   * 업로드했든 건너뛰었든 true, 20번 안에 이름을 못 정하면 IOException. */
  boolean upload(String folder, String name, long size, String mime, Opener o) throws IOException {
    mkdirs(folder);
    name = clean(name);
    String stem = name, ext = "";
    int dot = name.lastIndexOf('.');
    if (dot > 0) { stem = name.substring(0, dot); ext = name.substring(dot); }
    for (int i = 1; i <= 20; i++) {
      // The first try uses the plain name, so suffixes start at (2): "a.jpg", "a (2).jpg", up to
      // "a (20).jpg".
      String cand = (i == 1) ? name : stem + " (" + i + ")" + ext;
      long ex = size(folder + "/" + cand);
      // Needs size > 0, so an item of unknown (-1) or zero size is never skipped as a duplicate.
      if (ex == size && size > 0) return true; // 같은 이름+크기 → 이미 백업된 것, 건너뜀
      // put runs only for a name that is free, so upload never overwrites an existing remote file.
      if (ex < 0) { put(folder + "/" + cand, size, mime, o); return true; }
      // 다른 파일이 같은 이름 → (n) 붙여 계속
    }
    throw new IOException("이름을 정할 수 없습니다");
  }

  private void put(String path, long len, String mime, Opener o) throws IOException {
    final MediaType mt = MediaType.parse(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
    RequestBody body = new RequestBody() {
      @Override
      public MediaType contentType() { return mt; }
      @Override
      public long contentLength() { return len > 0 ? len : -1; }
      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        // The opener is called inside writeTo, so the local file opens only when the body is
        // actually written, and opens again on each write.
        try (InputStream in = o.open(); Source s = Okio.source(in)) { sink.writeAll(s); }
      }
    };
    Request.Builder b = new Request.Builder().url(url(path)).put(body);
    try (Response r = call(b)) {
      if (!r.isSuccessful()) throw new IOException("PUT " + r.code());
    }
  }
}
