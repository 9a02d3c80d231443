/*
 * Runs a small HTTP/1.1 server that lets a computer on the same local network reach this phone's
 * files. An accept thread hands each socket to a worker pool, where `serve` parses requests one
 * after another on a keep-alive connection. Each request then flows through `handle`, which routes
 * it to the WebDAV tree, the upload endpoints, the JSON API or the file-streaming endpoints.
 * Request bodies are read only through `body`, which takes ownership of the shared socket stream,
 * and `drain` discards whatever a handler left unread so the next request on the connection starts
 * at the right byte.
 */
package kr.landavik.drive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 같은 LAN 의 PC 가 폰의 파일에 접근하는 소형 HTTP 서버.
 *
 * - 보안: 사설 대역·루프백·링크로컬 주소 외에서 온 연결은 전부 거부한다.
 * - 인증: "/" 와 "/ping" 외에는 헤더 `X-HD-Token` 또는 Authorization:Basic 의
 *   비밀번호가 폰의 토큰과 같아야 한다.
 * - 기능: ① WebDAV 폴더 접근(/dav) ② JSON API(/api/*) ③ 파일 내려받기와 HTTP Range.
 */
final class PcLinkServer {

    /**
     * Fixed TCP port that `start` binds on all local interfaces.
     */
    static final int PORT = 8457;

    /**
     * Application context, so a short-lived Activity is never kept alive by the server.
     */
    private final Context context;
    /**
     * Each keep-alive connection occupies one worker for its whole life, so at most eight
     * connections are served at once; further sockets wait in the executor's unbounded queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    /**
     * Set by `start` and closed by `stop`; closing it is what unblocks the accept thread.
     */
    private ServerSocket serverSocket;
    /**
     * Volatile because the accept thread reads it while another thread flips it in `stop`.
     */
    private volatile boolean running;

    /**
     * Only the application context is kept, whatever kind of context is passed in.
     */
    PcLinkServer(Context context) {
        this.context = context.getApplicationContext();
    }

    // ---- 토큰/IP -----------------------------------------------------------

    /** 저장된 LAN 토큰. 없거나 짧으면 새로 만들어 저장한다. */
    static String token(Context context) {
        // An empty default means the first call on a fresh install always falls into the
        // generation branch below.
        String token = Store.p(context).getString("lanToken", "");
        // Any stored value shorter than 24 characters, including the empty default, is replaced
        // with a fresh 32-character token.
        if (token.length() < 24) {
            // 헷갈리기 쉬운 문자(0/O, 1/l/I) 제외
            String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
            SecureRandom random = new SecureRandom();
            StringBuilder value = new StringBuilder();
            // Draws 32 characters uniformly from the 57-symbol alphabet above (24 upper-case
            // letters, 25 lower-case letters, 8 digits) using a cryptographic random source.
            for (int i = 0; i < 32; i++) value.append(chars.charAt(random.nextInt(chars.length())));
            token = value.toString();
            // `apply` stores asynchronously, but the new value is returned right away, so the
            // caller never waits on disk.
            Store.p(context).edit().putString("lanToken", token).apply();
        }
        return token;
    }

    /** 이 폰의 Wi‑Fi/이더넷 사설 IPv4. 없으면 null */
    static String wifiIp(Context context) {
        // Any failure, including a missing connectivity service, falls through to the null result.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            );
            // Networks are checked in the order the system lists them; the first match wins.
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                if (caps == null) continue;
                // Mobile data and VPN-only networks are skipped; only Wi‑Fi or Ethernet links can
                // carry a LAN address.
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !caps.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET
                    )) continue;
                LinkProperties properties = connectivity.getLinkProperties(network);
                if (properties == null) continue;
                for (LinkAddress address : properties.getLinkAddresses()) {
                    InetAddress inet = address.getAddress();
                    // Site-local means the IPv4 private ranges 10/8, 172.16/12 and 192.168/16;
                    // IPv6 and public IPv4 addresses are passed over.
                    if (inet instanceof Inet4Address && inet.isSiteLocalAddress()
                    ) return inet.getHostAddress();
                }
            }
        } catch (Exception e) {}
        // Reached when no Wi‑Fi or Ethernet network has a private IPv4 address, or when the lookup
        // threw.
        return null;
    }

    /**
     * True only between a successful `start` and `stop`, and only while the listening socket is
     * still open.
     */
    boolean alive() {
        return running && serverSocket != null && !serverSocket.isClosed();
    }

    /**
     * Binding happens on the caller's thread, so a port already in use surfaces here as an
     * IOException before any thread starts.
     */
    void start() throws IOException {
        // Backlog of 50 pending connections waiting for `accept`.
        serverSocket = new ServerSocket(PORT, 50);
        // Must be set before the accept thread starts, or its loop would exit at once.
        running = true;
        // A dedicated thread blocks in `accept`, so the caller of `start` returns immediately.
        Thread acceptThread = new Thread(
            () -> {
                while (running) {
                    try {
                        Socket socket = serverSocket.accept();
                        // Each socket is handed off at once so one slow client never holds up
                        // accepting the next.
                        pool.execute(() -> serve(socket));
                    } catch (IOException e) {
                        // `stop` closes the socket, which makes `accept` throw; with `running`
                        // already false that ends the loop, while other accept errors are ignored
                        // and the loop retries.
                        if (!running) break;
                    }
                }
            },
            "pclink"
        );
        acceptThread.start();
    }

    /**
     * Order matters: clearing `running` first lets the accept thread treat the exception caused by
     * the close as a shutdown rather than an error.
     */
    void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {}
        // Interrupts workers and drops any queued connections; the pool cannot be reused, so a new
        // server object is needed to start again.
        pool.shutdownNow();
    }

    // ---- 요청 처리 ---------------------------------------------------------

    private static final class Req {

        /**
         * Upper-cased first token of the request line, such as GET or PROPFIND.
         */
        String method;
        /**
         * Target without its query string and still percent-encoded; each route decodes what it
         * needs.
         */
        String path;
        /**
         * Raw query after '?', empty when there is none, so `queryParam` can always split it.
         */
        String query = "";
        /**
         * Keys are lower-cased header names; a repeated header keeps only its last value.
         */
        Map<String, String> headers = new HashMap<>();
        /**
         * Declared Content-Length, or -1 when it is absent or cannot be parsed.
         */
        long len = -1;
        boolean chunked;
        /**
         * Shared socket stream; set to null once a body reader or `drain` has taken it, which
         * marks the body as handled.
         */
        InputStream in;
    }

    /**
     * Reads one line byte by byte from the buffered stream, so nothing past the newline is
     * consumed and the next read starts on the following line.
     */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) >= 0) {
            if (value == '\n') break;
            if (value != '\r') line.write(value);
            // Caps a single line at 16 KiB: the 16,385th byte throws, which ends the connection
            // instead of growing without bound.
            if (line.size() > 16 * 1024) throw new IOException("line too long");
        }
        // Null only at end of stream with nothing read; a blank line returns "", which callers use
        // as the end of the headers.
        if (value < 0 && line.size() == 0) return null;
        return line.toString("UTF-8");
    }

    /**
     * Handles one connection from start to finish on a pool thread; every failure path ends in the
     * socket being closed in `finally`.
     */
    private void serve(Socket socket) {
        try {
            InetAddress peer = socket.getInetAddress();
            // Only private, loopback and link-local peers are served; any other address is closed
            // without a reply.
            if (
                !(peer.isSiteLocalAddress() || peer.isLoopbackAddress() || peer.isLinkLocalAddress())
            ) {
                socket.close();
                return;
            }
            // A read that stalls for 60 seconds throws SocketTimeoutException, which ends the
            // connection.
            socket.setSoTimeout(60000);
            // The 64 KiB buffer makes the byte-at-a-time `readLine` cheap and is shared by headers
            // and bodies alike.
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream(), 64 * 1024);
            OutputStream output = socket.getOutputStream();
            // At most 1000 requests are served on one keep-alive connection before it is closed.
            for (int count = 0; count < 1000; count++) {
                String requestLine = readLine(input);
                // End of stream or a blank line where a request line should be ends the
                // connection.
                if (requestLine == null || requestLine.isEmpty()) break;
                // Split on single spaces: "GET /dav/a HTTP/1.1" gives method, target and version;
                // only the first two are used.
                String[] parts = requestLine.split(" ");
                if (parts.length < 2) break;
                Req req = new Req();
                req.method = parts[0].toUpperCase(Locale.ROOT);
                String target = parts[1];
                // "/raw?path=%2Fx" splits into path "/raw" and query "path=%2Fx".
                int question = target.indexOf('?');
                if (question >= 0) {
                    req.query = target.substring(question + 1);
                    target = target.substring(0, question);
                }
                req.path = target;
                String headerLine;
                // Headers run until the blank line; a header line without a colon, or starting
                // with one, is skipped.
                while ((headerLine = readLine(input)) != null && !headerLine.isEmpty()) {
                    int colon = headerLine.indexOf(':');
                    if (colon > 0) req.headers.put(
                        headerLine.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        headerLine.substring(colon + 1).trim()
                    );
                }
                String contentLength = req.headers.get("content-length");
                if (contentLength != null) {
                    // A malformed length leaves `len` at -1, which later reads as an empty body.
                    try { req.len = Long.parseLong(contentLength); } catch (Exception ignored) {}
                }
                // When chunked, `body` and `drain` decode chunk framing and Content-Length is
                // ignored.
                req.chunked = "chunked".equalsIgnoreCase(req.headers.get("transfer-encoding"));
                req.in = input;
                // Decided before handling, so a handler error can still force the connection
                // closed below.
                boolean keep = !"close".equalsIgnoreCase(req.headers.get("connection"));
                try {
                    // Handlers write a complete response to `output` themselves.
                    handle(req, output);
                } catch (SocketTimeoutException e) {
                    break;
                } catch (Exception e) {
                    // The error text goes back as a plain-text 500; `String.valueOf` turns a null
                    // message into "null" rather than failing.
                    try {
                        send(output, 500, "text/plain; charset=utf-8", String.valueOf(e.getMessage()).getBytes(
                                StandardCharsets.UTF_8
                            ), null);
                    } catch (Exception ignored) {}
                    // After an error the stream position is uncertain, so the connection is not
                    // reused.
                    keep = false;
                }
                drain(req); // 안 읽은 본문 버려서 keep-alive 파이프 정렬 유지
                output.flush();
                // "Connection: close" from the client, or an earlier error, ends the loop here.
                if (!keep) break;
            }
        } catch (Exception ignored) {} finally {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /** 킵얼라이브를 위해 안 읽힌 요청 본문을 비운다 */
    private static void drain(Req req) throws IOException {
        // Null means a handler already took the body through `body`, so nothing is read here.
        if (req.in == null) return;
        // Chunked bodies must be decoded to find their end, so the normal chunk reader is reused
        // and its output thrown away.
        if (req.chunked) {
            InputStream in = body(req);
            byte[] sink = new byte[8192];
            while (in.read(sink) > 0);
        } else if (req.len > 0) {
            // For a plain body exactly `len` bytes are skipped; stopping early at end of stream
            // avoids looping forever on a short body.
            long remain = req.len;
            byte[] sink = new byte[8192];
            while (remain > 0) {
                int n = req.in.read(sink, 0, (int) Math.min(sink.length, remain));
                if (n < 0) break;
                remain -= n;
            }
        }
        // Marks the body as consumed so a second call does nothing.
        req.in = null;
    }

    /** 요청 본문 스트림 — chunked 면 디코드, 아니면 Content-Length 만큼. req.in 은 소비됨 */
    private static InputStream body(Req req) {
        // Takes the socket stream out of the request, so only one reader, or `drain`, can ever
        // consume this body.
        InputStream in = req.in;
        req.in = null;
        // A body that was already taken reads as empty instead of reading bytes that belong to the
        // next request.
        if (in == null) return new ByteArrayInputStream(new byte[0]);
        // Chunked framing: each chunk is a hex size line, that many bytes, then CRLF; a zero-size
        // chunk and optional trailers end the body.
        if (req.chunked) {
            return new InputStream() {
                // Bytes left in the current chunk; zero means the next read must parse a size
                // line.
                long left = 0;
                boolean end = false;

                @Override
                public int read() throws IOException {
                    // The single-byte read goes through the array version so both share the same
                    // chunk bookkeeping.
                    byte[] one = new byte[1];
                    int n = read(one, 0, 1);
                    return n < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buf, int off, int lenIn) throws IOException {
                    // Once the terminating chunk or end of stream was seen, every further read
                    // returns -1.
                    if (end) return -1;
                    // At a chunk boundary the size line is read before any data.
                    if (left == 0) {
                        String size = readLine(in);
                        if (size == null) {
                            end = true;
                            return -1;
                        }
                        // A blank line where a size is expected is skipped, so a stray CRLF
                        // between chunks does not parse as a size.
                        if (size.isEmpty()) size = readLine(in); // 청크 뒤 CRLF
                        if (size == null) {
                            end = true;
                            return -1;
                        }
                        // Chunk extensions after ';' are dropped: "1a;name=v" parses as hex 1a,
                        // that is 26 bytes; a line that is not hex throws NumberFormatException.
                        int semicolon = size.indexOf(';');
                        left = Long.parseLong(
                            (semicolon >= 0 ? size.substring(0, semicolon) : size).trim(),
                            16
                        );
                        // Size zero is the last chunk; trailer lines are read up to the blank line
                        // so the stream sits at the next request.
                        if (left == 0) {
                            while (true) {
                                String trailer = readLine(in);
                                if (trailer == null || trailer.isEmpty()) break;
                            }
                            end = true;
                            return -1;
                        }
                    }
                    // Never reads past the current chunk, so framing bytes never leak into the
                    // data.
                    int want = (int) Math.min(lenIn, left);
                    int n = in.read(buf, off, want);
                    if (n < 0) {
                        end = true;
                        return -1;
                    }
                    left -= n;
                    // After the last data byte of a chunk, its trailing CRLF is consumed so the
                    // next read starts on a size line.
                    if (left == 0) readLine(in); // 청크 끝 CRLF
                    return n;
                }
            };
        }
        // A one-element array because the anonymous class below can only capture effectively final
        // locals; a length of -1 becomes 0, an empty body.
        long[] left = { Math.max(0, req.len) };
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // Stops at the declared length so the reader never eats the next request's bytes.
                if (left[0] <= 0) return -1;
                int value = in.read();
                if (value >= 0) left[0]--;
                return value;
            }

            @Override
            public int read(byte[] buf, int off, int lenIn) throws IOException {
                // The read request is capped by the bytes still owed, and only a positive count
                // lowers it.
                if (left[0] <= 0) return -1;
                int n = in.read(buf, off, (int) Math.min(lenIn, left[0]));
                if (n > 0) left[0] -= n;
                return n;
            }
        };
    }

    /**
     * Writes a whole response with a byte-array body; the header block is built as one string and
     * written in a single call.
     */
    private static void send(
        OutputStream out,
        int status,
        String ctype,
        byte[] body,
        Map<String, String> extra
    ) throws IOException {
        StringBuilder head = new StringBuilder();
        head
            .append("HTTP/1.1 ")
            .append(status)
            .append(' ')
            .append(reason(status))
            .append("\r\n");
        // A null content type omits the header, which WebDAV status-only replies use.
        if (ctype != null) head.append("Content-Type: ").append(ctype).append("\r\n");
        // Always present, and 0 for a null body, so the client knows where this response ends on a
        // kept-alive connection.
        head
            .append("Content-Length: ")
            .append(body == null ? 0 : body.length)
            .append("\r\n");
        // Extra headers are written as given, with no check for duplicates of the ones above.
        if (extra != null) for (Map.Entry<String, String> entry : extra.entrySet()) head
            .append(entry.getKey())
            .append(": ")
            .append(entry.getValue())
            .append("\r\n");
        // The blank line that ends the header block.
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) out.write(body);
    }

    /**
     * Reason phrase for the status line; clients go by the number, so the text is informative
     * only.
     */
    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 201:
                return "Created";
            case 204:
                return "No Content";
            case 206:
                return "Partial Content";
            case 207:
                return "Multi-Status";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 409:
                return "Conflict";
            case 412:
                return "Precondition Failed";
            case 416:
                return "Range Not Satisfiable";
            default:
                // Unlisted codes get "Server Error" from 500 up and "OK" below that.
                return status >= 500 ? "Server Error" : "OK";
        }
    }

    /**
     * Accepts either of two credentials: the token in its own header, or the token as the Basic
     * password.
     */
    private boolean authed(Req req) {
        // Read on each request, so a token changed in storage takes effect without restarting the
        // server; it is also created here if none exists yet.
        String token = token(this.context);
        // Header names were lower-cased in `serve`, so "X-HD-Token" is looked up as "x-hd-token".
        if (token.equals(req.headers.get("x-hd-token"))) return true;
        String auth = req.headers.get("authorization");
        // Basic credentials are "user:password" in Base64; the user name may be anything non-empty
        // and only the password is compared.
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                String raw = new String(
                    Base64.decode(auth.substring(6).trim(), Base64.DEFAULT),
                    StandardCharsets.UTF_8
                );
                int colon = raw.indexOf(':');
                // "pc:TOKEN" passes, while ":TOKEN" fails because the colon must come after at
                // least one character.
                return colon > 0 && raw.substring(colon + 1).equals(token);
            } catch (Exception ignored) {}
        }
        // Reached when neither header matches or the Basic value cannot be decoded.
        return false;
    }

    /**
     * Routes one request: the info endpoints answer anyone, everything else first passes `authed`,
     * then the path picks the handler.
     */
    private void handle(Req req, OutputStream output) throws Exception {
        // 연결 확인(토큰 불필요) — 앱·기기 정보를 JSON 으로 답한다
        if ("/".equals(req.path) || "/ping".equals(req.path)) {
            // Any method on "/" or "/ping" gets this JSON, which lets a client find and identify
            // the phone before it knows the token.
            JSObject info = new JSObject();
            info.put("app", "HanaDrive");
            info.put(
                "name", Store
                    .p(this.context)
                    .getString(
                        "devName",
                        (Build.MANUFACTURER + " " + Build.MODEL).trim()
                    )
            );
            info.put("model", Build.MODEL);
            info.put("id", HanaDrivePlugin.devId(this.context));
            info.put("version", HanaDrivePlugin.appVersion(this.context));
            send(output, 200, "application/json; charset=utf-8", info.toString().getBytes(
                    StandardCharsets.UTF_8
                ), null);
            return;
        }
        // Everything past this point requires the token.
        if (!authed(req)) {
            Map<String, String> challenge = new HashMap<>();
            // The Basic challenge makes browsers and WebDAV clients ask for credentials, where the
            // token is typed as the password.
            challenge.put("WWW-Authenticate", "Basic realm=\"HANA Drive phone\"");
            send(output, 401, "text/plain", "login".getBytes(StandardCharsets.UTF_8), challenge);
            return;
        }
        // Checked first, so every path starting with "/dav" goes to WebDAV whatever the method.
        if (req.path.startsWith("/dav")) {
            dav(req, output);
        } else if ("/install".equals(req.path) && ("PUT".equals(req.method) || "POST".equals(req.method))) {
            installUpload(req, output);
        } else if ("/put".equals(req.path) && "PUT".equals(req.method)) {
            putUpload(req, output);
        } else if (req.path.startsWith("/api/")) {
            api(req, output);
        } else if ("/raw".equals(req.path)) {
            // Query values are URL-decoded and passed through `LocalFs.safe` before the file is
            // streamed, with Range support.
            getFile(req, output, LocalFs.safe(this.context, queryParam(req, "path")), "HEAD".equals(req.method));
        } else if ("/thumb".equals(req.path)) {
            // A missing or non-numeric size falls back to 320.
            getFile(
                req,
                output,
                LocalFs.thumb(
                    this.context,
                    LocalFs.safe(this.context, queryParam(req, "path")),
                    parseInt(queryParam(req, "size"), 320)
                ),
                "HEAD".equals(req.method)
            );
        } else if ("/pdfpage".equals(req.path)) {
            // The page defaults to 0 and the width to 1080 when missing or not numeric.
            getFile(req, output, LocalFs.pdfPage(
                this.context,
                LocalFs.safe(this.context, queryParam(req, "path")),
                parseInt(queryParam(req, "page"), 0),
                parseInt(queryParam(req, "width"), 1080)
            ), "HEAD".equals(req.method));
        } else {
            // Unmatched paths, including known paths with the wrong method, end here.
            send(output, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /**
     * Null, empty or non-numeric input all return the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Returns the first parameter whose raw, undecoded key equals `name`, or "" when it is absent.
     */
    private static String queryParam(Req req, String name) {
        // An empty query gives one empty part, which matches no real name.
        for (String part : req.query.split("&")) {
            int equal = part.indexOf('=');
            // A part without '=' is a bare key, so "?flag" yields "" for "flag".
            String key = equal > 0 ? part.substring(0, equal) : part;
            if (key.equals(name)) {
                try {
                    // `URLDecoder` turns '+' into a space and %XX into bytes read as UTF-8; a
                    // malformed escape returns "".
                    return URLDecoder.decode(equal > 0 ? part.substring(equal + 1) : "", "UTF-8");
                } catch (Exception ignored) {
                    return "";
                }
            }
        }
        return "";
    }

    // ---- 파일 전송 ---------------------------------------------------------

    private static final SimpleDateFormat HTTPDATE = new SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss 'GMT'",
        Locale.US
    );

    static {
        // HTTP dates must be in GMT, whatever the phone's own time zone is.
        HTTPDATE.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * SimpleDateFormat is not thread-safe and this one instance serves all pool threads, so access
     * is synchronized.
     */
    private static synchronized String httpDate(long ms) {
        return HTTPDATE.format(new Date(ms));
    }

    /** 파일 내려보내기 + Range 대응 */
    private void getFile(Req req, OutputStream output, File file, boolean headOnly) throws IOException {
        // Missing files and directories both answer 404.
        if (!file.isFile()) {
            send(output, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        // Defaults cover the whole file; an empty file gives end = -1 and zero bytes to send.
        long total = file.length();
        long start = 0;
        long end = total - 1;
        boolean partial = false;
        String range = req.headers.get("range");
        // Only a single "bytes=" range is honoured; a list with a comma, or any other unit, gets
        // the full file with 200.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            // The -1 limit keeps trailing empty strings, so "100-" splits into ["100", ""].
            String[] parts = range.substring(6).split("-", -1);
            try {
                // Suffix form: "bytes=-500" on a 1000-byte file gives start 500 and end 999;
                // asking for more than the file holds starts at 0.
                if (parts[0].isEmpty()) {
                    // "bytes=-0" gives start equal to the length, which the check below answers
                    // with 416.
                    start = Math.max(0, total - Long.parseLong(parts[1]));
                } else {
                    start = Long.parseLong(parts[0]);
                    // The end is clamped to the last byte: "bytes=100-99999" on 1000 bytes serves
                    // 100 to 999, and "bytes=100-" keeps end at 999.
                    if (parts.length > 1 && !parts[1].isEmpty()) end = Math.min(
                        end,
                        Long.parseLong(parts[1])
                    );
                }
                // Only set once parsing succeeded; a malformed number leaves the request as a
                // plain 200.
                partial = true;
            } catch (Exception ignored) {}
            if (partial && (start >= total || start > end)) {
                Map<String, String> extra = new HashMap<>();
                extra.put("Content-Range", "bytes */" + total);
                send(output, 416, null, null, extra);
                return;
            }
        }
        // Number of bytes to send; "bytes=100-199" gives 100.
        long chunk = end - start + 1;
        StringBuilder head = new StringBuilder();
        head
            .append("HTTP/1.1 ")
            .append(partial ? "206 Partial Content" : "200 OK")
            .append("\r\n");
        head
            .append("Content-Type: ")
            .append(LocalFs.mimeOf(file.getName()).replace("*/*", "application/octet-stream"))
            .append("\r\n");
        head
            .append("Content-Length: ")
            .append(Math.max(0, chunk))
            .append("\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        head
            .append("Last-Modified: ")
            .append(httpDate(file.lastModified()))
            .append("\r\n");
        // Content-Range uses inclusive byte positions, such as "bytes 100-199/1000".
        if (partial) head
            .append("Content-Range: bytes ")
            .append(start)
            .append('-')
            .append(end)
            .append('/')
            .append(total)
            .append("\r\n");
        head.append("\r\n");
        output.write(head.toString().getBytes(StandardCharsets.UTF_8));
        // HEAD stops after the headers, which still give the length the body would have.
        if (headOnly || chunk <= 0) return;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Seeking lets a resumed download start mid-file without reading the skipped bytes.
            raf.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long remain = chunk;
            while (remain > 0) {
                // Each read is capped by the bytes still owed, so no byte past the requested end
                // is sent.
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, remain));
                if (n < 0) break;
                output.write(buffer, 0, n);
                remain -= n;
            }
        }
    }

    // ---- WebDAV ------------------------------------------------------------

    /** 최상위(/dav) = 저장소 목록, 그 아래 = 각 저장소를 이름으로 가진 폴더 */
    private List<Vol> vols() {
        // Builds the list on every call from `LocalFs.roots`, so storage that appears or
        // disappears shows up at once.
        List<Vol> out = new ArrayList<>();
        JSArray roots = LocalFs.roots(this.context);
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < roots.length(); i++) {
            try {
                JSONObject root = roots.getJSONObject(i);
                Vol volume = new Vol();
                // Characters that cannot appear in one path segment are replaced with '_', and an
                // unnamed root is called "저장소".
                String name = root.optString("name", "저장소").replaceAll(
                    "[/\\\\:*?\"<>|]",
                    "_"
                );
                // Duplicate names get a number: the first "SD" stays "SD", the second becomes "SD
                // 2", the third "SD 3".
                Integer count = seen.get(name);
                seen.put(name, count == null ? 1 : count + 1);
                if (count != null) name = name + " " + (count + 1);
                volume.name = name;
                // A root without a path throws here and is skipped, though its name has already
                // been counted above.
                volume.path = root.getString("path");
                out.add(volume);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * One top-level WebDAV folder: the display name used in URLs and the real directory behind it.
     */
    private static final class Vol {

        String name;
        String path;
    }

    /** 경로 → 실제 파일. null = 최상위 가상 폴더 */
    private File davFile(String davPath) throws IOException {
        // Drops the leading "/dav"; "/dav" alone or "/dav/" leaves only empty segments.
        String rest = davPath.length() > 4 ? davPath.substring(4) : ""; // /dav 뒤
        // Empty segments from doubled or trailing slashes are skipped below.
        String[] segments = rest.split("/");
        List<String> names = new ArrayList<>();
        for (String segment : segments) {
            if (segment.isEmpty()) continue;
            // A literal '+' is turned into "%2B" first so it survives decoding as '+' rather than
            // becoming a space.
            String name = URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
            // "." and ".." segments are refused, so a path cannot climb out of a volume by itself.
            if (name.equals("..") || name.equals(".")) throw new IOException("bad path");
            names.add(name);
        }
        // No segments means the virtual top folder that lists the volumes.
        if (names.isEmpty()) return null; // 최상위
        Vol volume = null;
        // The first segment must equal a volume's display name exactly; the rest is joined under
        // that volume's real path.
        for (Vol item : vols()) if (item.name.equals(names.get(0))) volume = item;
        if (volume == null) throw new FileNotFoundException(names.get(0));
        File target = new File(volume.path);
        for (int i = 1; i < names.size(); i++) target = new File(target, names.get(i));
        // The joined path passes through `LocalFs.safe` like every other client-supplied path.
        return LocalFs.safe(this.context, target.getAbsolutePath());
    }

    /**
     * Percent-encodes a single name for an href; `URLEncoder` writes spaces as '+', which is
     * replaced with "%20" so "a b.txt" becomes "a%20b.txt".
     */
    private static String enc(String name) {
        // On failure the name is used unencoded.
        try { return URLEncoder.encode(name, "UTF-8").replace("+", "%20"); } catch (Exception e) {
            return name;
        }
    }

    /**
     * '&' is replaced first; doing it later would turn the "&lt;" produced here into "&amp;lt;".
     */
    private static String xml(String text) {
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    /**
     * Appends one D:response element to a PROPFIND reply; the href must already be
     * percent-encoded, and the other text is XML-escaped here.
     */
    private void propEntry(
        StringBuilder out,
        String href,
        String name,
        boolean directory,
        long size,
        long mtime
    ) {
        out
            .append("<D:response><D:href>")
            .append(xml(href))
            .append("</D:href><D:propstat><D:prop>");
        out.append("<D:displayname>").append(xml(name)).append("</D:displayname>");
        out
            .append("<D:getlastmodified>")
            .append(httpDate(mtime))
            .append("</D:getlastmodified>");
        // Folders carry only the collection marker; files add their size and content type.
        if (directory) {
            out.append("<D:resourcetype><D:collection/></D:resourcetype>");
        } else {
            out
                .append("<D:resourcetype/>")
                .append("<D:getcontentlength>")
                .append(size)
                .append("</D:getcontentlength>");
            out
                .append("<D:getcontenttype>")
                .append(xml(LocalFs.mimeOf(name).replace("*/*", "application/octet-stream")))
                .append("</D:getcontenttype>");
        }
        out
            .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    /**
     * Handles every method under /dav; a null file from `davFile` stands for the virtual top
     * folder.
     */
    private void dav(Req req, OutputStream output) throws Exception {
        String method = req.method;
        String mountPath = req.path;
        Map<String, String> extra = new HashMap<>();
        // Answered before any path lookup, so capability probes work on any /dav path.
        if ("OPTIONS".equals(method)) {
            extra.put("DAV", "1,2");
            extra.put("Allow", "OPTIONS, GET, HEAD, PUT, DELETE, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY");
            send(output, 200, null, null, extra);
            return;
        }
        // Only a missing volume name becomes 404 here; a bad "." or ".." segment throws
        // IOException, which `serve` answers with 500.
        File file;
        try {
            file = davFile(mountPath);
        } catch (FileNotFoundException e) {
            send(output, 404, null, null, null);
            return;
        }
        // Folder hrefs always end in '/', and children are appended to this form.
        String dirPath = mountPath.endsWith("/") ? mountPath : mountPath + "/";
        if ("PROPFIND".equals(method)) {
            // No Depth header is treated as 1; any value other than "0", "infinity" included,
            // lists just one level.
            String depth = req.headers.getOrDefault("depth", "1");
            StringBuilder out = new StringBuilder();
            out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            out.append("<D:multistatus xmlns:D=\"DAV:\">");
            // The top folder reports itself, then each volume as a sub-folder with its directory's
            // modification time.
            if (file == null) {
                propEntry(
                    out,
                    "/dav/",
                    "HANA 폰",
                    true,
                    0,
                    System.currentTimeMillis()
                );
                // Volume hrefs are encoded the same way `davFile` decodes them, so the client can
                // request them back.
                if (!"0".equals(depth)) for (Vol volume : vols()) propEntry(
                    out,
                    "/dav/" + enc(volume.name) + "/",
                    volume.name,
                    true,
                    0,
                    new File(volume.path).lastModified()
                );
            } else if (!file.exists()) {
                send(output, 404, null, null, null);
                return;
            } else {
                // The requested item comes first; a directory gets the slash-terminated href, a
                // file keeps the path as requested.
                propEntry(
                    out,
                    file.isDirectory() ? dirPath : mountPath,
                    file.getName(),
                    file.isDirectory(),
                    file.length(),
                    file.lastModified()
                );
                // A null `listFiles` result, from an unreadable folder, lists no children rather
                // than failing.
                if (file.isDirectory() && !"0".equals(depth)) {
                    File[] children = file.listFiles();
                    if (children != null) for (File child : children) propEntry(
                        out,
                        dirPath +
                        enc(child.getName()) +
                        (child.isDirectory() ? "/" : ""),
                        child.getName(),
                        child.isDirectory(),
                        child.length(),
                        child.lastModified()
                    );
                }
            }
            // 207 Multi-Status is the WebDAV reply for PROPFIND even when every entry is 200.
            out.append("</D:multistatus>");
            send(output, 207, "application/xml; charset=utf-8", out.toString().getBytes(
                    StandardCharsets.UTF_8
                ), null);
            return;
        }
        // The virtual top folder can be read but not changed: GET and HEAD get an empty 200,
        // everything else 403.
        if (file == null) {
            // A null body still sends Content-Length 0 through `send`.
            send(output, "GET".equals(method) || "HEAD".equals(method) ? 200 : 403, "text/plain", null, null);
            return;
        }
        switch (method) {
            case "GET":
            case "HEAD":
                // A directory has no content to stream, so GET gives an empty 200.
                if (file.isDirectory()) send(output, 200, "text/plain", null, null);
                else getFile(req, output, file, "HEAD".equals(method));
                return;
            case "PUT":
                {
                    // The folder must already exist; WebDAV clients create it with MKCOL first,
                    // otherwise 409.
                    File parent = file.getParentFile();
                    if (parent == null || !parent.isDirectory()) {
                        send(output, 409, null, null, null);
                        return;
                    }
                    // PUT cannot replace a folder with a file, so a directory target gets 405.
                    if (file.isDirectory()) {
                        send(output, 405, null, null, null);
                        return;
                    }
                    boolean existed = file.exists();
                    // Data goes to a temporary name in the same folder first, so a failed upload
                    // leaves the target untouched; `nanoTime` keeps parallel uploads on separate
                    // temp files.
                    File temp = new File(parent, ".hana-up-" + System.nanoTime() + ".part");
                    try (
                        InputStream in = body(req);
                        OutputStream out = new FileOutputStream(temp)
                    ) {
                        byte[] buffer = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    } catch (IOException e) {
                        temp.delete();
                        throw e;
                    }
                    // Remembered before the write so the reply can say 204 for a replacement and
                    // 201 for a new file.
                    if (existed) file.delete();
                    // On a failed rename the temp file is removed and 500 returned.
                    if (!temp.renameTo(file)) {
                        temp.delete();
                        send(output, 500, null, null, null);
                        return;
                    }
                    // The media index is told about the new or changed file.
                    LocalFs.scan(
                        this.context,
                        Collections.singletonList(file.getAbsolutePath())
                    );
                    send(output, existed ? 204 : 201, null, null, null);
                    return;
                }
            case "DELETE":
                {
                    if (!file.exists()) {
                        send(output, 404, null, null, null);
                        return;
                    }
                    // Paths are gathered before deletion, because afterwards the tree can no
                    // longer be walked.
                    List<String> paths = new ArrayList<>();
                    LocalFs.collect(file, paths, 20000);
                    // `gone` reports the outcome of `LocalFs.rmrf` for the whole target.
                    boolean gone = LocalFs.rmrf(file);
                    // Only what is really gone leaves the index; a file that stays answers 403.
                    for (String path : paths) if (!new File(path).exists()) LocalFs.forget(this.context, path);
                    send(output, gone ? 204 : 403, null, null, null);
                    return;
                }
            case "MKCOL":
                {
                    // MKCOL only creates; an existing item at the path gives 405.
                    if (file.exists()) {
                        send(output, 405, null, null, null);
                        return;
                    }
                    // `mkdir` does not create missing parents, so a missing parent answers 409.
                    if (!file.mkdir()) {
                        send(output, 409, null, null, null);
                        return;
                    }
                    send(output, 201, null, null, null);
                    return;
                }
            case "MOVE":
            case "COPY":
                {
                    // Destination is required; without it the request is answered with 400.
                    String destination = req.headers.get("destination");
                    if (destination == null) {
                        send(output, 400, null, null, null);
                        return;
                    }
                    int index = destination.indexOf("/dav");
                    if (index < 0) {
                        send(output, 400, null, null, null);
                        return;
                    }
                    // A query is cut off and one trailing slash removed so folders and files
                    // resolve alike.
                    String dest = destination.substring(index);
                    int question = dest.indexOf('?');
                    if (question >= 0) dest = dest.substring(0, question);
                    if (dest.endsWith("/")) dest = dest.substring(0, dest.length() - 1);
                    File target = davFile(dest);
                    // The top folder cannot be a destination, and a source that does not exist
                    // cannot be moved or copied.
                    if (target == null || !file.exists()) {
                        send(output, 404, null, null, null);
                        return;
                    }
                    // Overwriting is allowed unless the header is exactly "F", in either case.
                    boolean overwrite = !"F".equalsIgnoreCase(
                        req.headers.get("overwrite")
                    );
                    // A destination that is the source itself (the same path, or another case of it on
                    // case-insensitive storage) is no file to replace: MOVE renames onto it, COPY is
                    // refused.
                    boolean same = target.exists() && (Build.VERSION.SDK_INT >= 26
                        ? java.nio.file.Files.isSameFile(file.toPath(), target.toPath())
                        : file.getCanonicalPath().equals(target.getCanonicalPath()));
                    if (same && "COPY".equals(method)) {
                        send(output, 403, null, null, null);
                        return;
                    }
                    // The source itself is never counted as an existing target to delete.
                    boolean existed = target.exists() && !same;
                    if (existed && !overwrite) {
                        send(output, 412, null, null, null);
                        return;
                    }
                    // An existing target is removed and its paths forgotten before the move or
                    // copy writes into its place.
                    if (existed) {
                        List<String> paths = new ArrayList<>();
                        LocalFs.collect(target, paths, 20000);
                        LocalFs.rmrf(target);
                        for (String path : paths) LocalFs.forget(this.context, path);
                    }
                    // As with PUT, the destination folder must already exist, otherwise 409.
                    if (
                        target.getParentFile() == null ||
                        !target.getParentFile().isDirectory()
                    ) {
                        send(output, 409, null, null, null);
                        return;
                    }
                    // MOVE tries a rename first; when it fails, for instance across storage
                    // volumes, it copies the tree and then deletes the source.
                    if ("MOVE".equals(method)) {
                        List<String> paths = new ArrayList<>();
                        LocalFs.collect(file, paths, 20000);
                        // Source paths were gathered before the rename so they can be dropped from
                        // the index afterwards.
                        if (!file.renameTo(target)) {
                            copyTo(file, target);
                            LocalFs.rmrf(file);
                        }
                        for (String path : paths) LocalFs.forget(this.context, path);
                    } else {
                        // COPY leaves the source in place and shares the recursive copy with the
                        // MOVE fallback.
                        copyTo(file, target);
                    }
                    // Everything now at the destination is collected and handed to the media scan.
                    List<String> paths = new ArrayList<>();
                    LocalFs.collect(target, paths, 20000);
                    LocalFs.scan(this.context, paths);
                    // 204 when something was replaced, 201 when the destination is new.
                    send(output, existed ? 204 : 201, null, null, null);
                    return;
                }
            case "PROPPATCH":
                // 속성 변경은 저장하지 않고 성공으로만 답한다
                send(
                    output,
                    207,
                    "application/xml; charset=utf-8",
                    (
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>" +
                        xml(mountPath) +
                        "</D:href><D:propstat><D:prop/><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>"
                    ).getBytes(StandardCharsets.UTF_8),
                    null
                );
                return;
            // LOCK, UNLOCK and every other method end here with 405.
            default:
                send(output, 405, null, null, null);
                return;
        }
    }

    /**
     * Copies a file or folder tree, creating the target folders as it goes and keeping each file's
     * modification time.
     */
    private static void copyTo(File source, File target) throws IOException {
        // Canonical paths resolve symlinks and "..", so a loop is caught even through another
        // spelling of the same folder.
        if (source.isDirectory()) {
            // 폴더를 자기 자신이나 그 안(/a → /a/b)으로 복사하는 것은 막는다
            String sourceCanon = source.getCanonicalPath();
            String targetCanon = target.getCanonicalPath();
            if (
                targetCanon.equals(sourceCanon) ||
                targetCanon.startsWith(sourceCanon + "/")
            ) throw new IOException("폴더를 자기 안으로 복사할 수 없습니다");
            // `mkdirs` returns false when the folder already exists, so that case passes the extra
            // `isDirectory` check.
            if (!target.mkdirs() && !target.isDirectory()) throw new IOException("폴더를 만들 수 없습니다");
            File[] children = source.listFiles();
            if (children != null) for (File child : children) copyTo(
                child,
                new File(target, child.getName())
            );
        } else {
            try (
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(target)
            ) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            // Copies keep the source's modification time, so clients comparing dates do not see
            // them as changed.
            target.setLastModified(source.lastModified());
        }
    }

    // ---- 폰으로 바로 설치 ---------------------------------------------------

    /** PC 에서 보낸 APK 를 받아두는 폴더 */
    static File inbox() {
        // Fixed folder under `LocalFs.ROOT`; `mkdirs` runs on every call and its result is not
        // checked.
        File dir = new File(LocalFs.ROOT, "Download/HANA 드라이브/PC에서 받은 앱");
        dir.mkdirs();
        return dir;
    }

    /**
     * Receives an APK upload, stores it under the inbox and asks the phone to start installing it.
     */
    private void installUpload(Req req, OutputStream output) throws Exception {
        // The name comes from the "name" query parameter and is passed through
        // `LocalFs.cleanName`.
        String name = LocalFs.cleanName(queryParam(req, "name"));
        // The check ignores case, so "App.APK" passes; anything else throws, which `serve` answers
        // as a 500 with this message.
        if (!name.toLowerCase(Locale.ROOT).endsWith(".apk")) throw new IOException("APK 파일만 설치할 수 있습니다");
        File dir = inbox();
        File target = new File(dir, name);
        // Written to a temporary file first so a broken upload never appears under the real name.
        File temp = new File(dir, ".hana-up-" + System.nanoTime() + ".part");
        try {
            try (
                InputStream in = body(req);
                OutputStream out = new FileOutputStream(temp)
            ) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        // A file with the same name is replaced rather than renamed.
        if (target.exists()) target.delete(); // 같은 이름의 파일은 덮어쓴다
        if (!temp.renameTo(target)) throw new IOException("저장 실패");
        LocalFs.scan(this.context, Collections.singletonList(target.getAbsolutePath()));
        // The JSON from `requestInstall` goes back to the client with the saved path and "ok"
        // added.
        JSObject result = PcLinkService.requestInstall(this.context, target);
        result.put("path", target.getAbsolutePath());
        result.put("ok", true);
        send(output, 200, "application/json; charset=utf-8", result.toString().getBytes(
                StandardCharsets.UTF_8
            ), null);
    }

    // ---- 폰 폴더로 올리기 ----------------------------------------------------

    private void putUpload(Req req, OutputStream output) throws Exception {
        // The target folder comes from the "dir" query parameter and is created if missing.
        File dir = LocalFs.safe(this.context, queryParam(req, "dir"));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("폴더가 없습니다");
        // The final name is picked by `LocalFs.unique` from the cleaned "name" parameter.
        File target = LocalFs.unique(dir, LocalFs.cleanName(queryParam(req, "name")));
        // Same temp-then-rename pattern as the other uploads, with the temp file in the target
        // folder.
        File temp = new File(dir, ".hana-up-" + System.nanoTime() + ".part");
        try {
            try (
                InputStream in = body(req);
                OutputStream out = new FileOutputStream(temp)
            ) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        // On a failed rename the temp file is deleted before the error propagates.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("저장 실패");
        }
        LocalFs.scan(this.context, Collections.singletonList(target.getAbsolutePath()));
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("path", target.getAbsolutePath());
        send(output, 201, "application/json; charset=utf-8", result.toString().getBytes(
                StandardCharsets.UTF_8
            ), null);
    }

    // ---- JSON API ----------------------------------------------------------

    private void api(Req req, OutputStream output) throws Exception {
        // Strips "/api/", so "/api/fsList" gives the operation "fsList".
        String op = req.path.substring(5);
        JSONObject params;
        // The whole body is read before dispatch; closing this wrapper leaves the socket open,
        // since the base InputStream `close` does nothing.
        try (InputStream in = body(req)) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                raw.write(buffer, 0, n);
                // Bodies over 8 MiB (8,388,608 bytes) throw, which `serve` answers with 500 and
                // then closes the connection.
                if (raw.size() > 8 * 1024 * 1024) throw new IOException("too big");
            }
            String text = raw.toString("UTF-8").trim();
            // An empty body means no parameters; invalid JSON throws here, outside the 400
            // handler, and becomes a 500.
            params = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
        JSObject result;
        // Errors from the operation itself become a JSON 400 with "ok" false and the message, or
        // "오류" when it has none.
        try {
            result = call(op, params);
        } catch (Exception e) {
            JSObject error = new JSObject();
            error.put("ok", false);
            error.put("error", e.getMessage() == null ? "오류" : e.getMessage());
            send(output, 400, "application/json; charset=utf-8", error.toString().getBytes(
                    StandardCharsets.UTF_8
                ), null);
            return;
        }
        // Successful replies always carry "ok": true, set after the operation so it replaces any
        // "ok" the operation put in.
        result.put("ok", true);
        send(output, 200, "application/json; charset=utf-8", result.toString().getBytes(
                StandardCharsets.UTF_8
            ), null);
    }

    /**
     * Turns the "paths" array into files through `LocalFs.safe`; a missing or empty array is an
     * error.
     */
    private List<File> files(JSONObject params) throws Exception {
        List<File> out = new ArrayList<>();
        JSONArray paths = params.optJSONArray("paths");
        if (paths != null) for (int i = 0; i < paths.length(); i++) out.add(
            LocalFs.safe(this.context, paths.getString(i))
        );
        // The message reaches the client as a 400 through `api`.
        if (out.isEmpty()) throw new Exception("고른 파일이 없습니다");
        return out;
    }

    /**
     * Runs one named operation; most return a fresh JSON object, while some return the entry built
     * by `LocalFs`, and unknown names throw.
     */
    private JSObject call(String op, JSONObject params) throws Exception {
        JSObject result = new JSObject();
        switch (op) {
            case "fsInfo":
                // Statistics are added only when asked for and `canAll` allows it.
                result.put("perm", LocalFs.canAll(this.context));
                result.put("roots", LocalFs.roots(this.context));
                result.put("home", LocalFs.ROOT);
                result.put(
                    "name", Store
                        .p(this.context)
                        .getString(
                            "devName",
                            (Build.MANUFACTURER + " " + Build.MODEL).trim()
                        )
                );
                // `optBoolean` is false when "stats" is missing, so statistics are opt-in.
                if (params.optBoolean("stats") && LocalFs.canAll(this.context)) result.put(
                    "stats",
                    LocalFs.stats(this.context)
                );
                return result;
            case "fsList": {
                // Without a "path" parameter the listing starts at `LocalFs.ROOT`.
                File directory = LocalFs.safe(
                    this.context,
                    params.optString("path", LocalFs.ROOT)
                );
                result.put("path", directory.getAbsolutePath());
                result.put(
                    "list",
                    LocalFs.list(directory, params.optBoolean("hidden"))
                );
                return result;
            }
            case "fsQuery": {
                // Defaults: kind "all", empty bucket and search text, limit 3000, and a null order
                // when "order" is absent.
                String kind = params.optString("kind", "all");
                JSArray list = LocalFs.query(
                    this.context,
                    kind,
                    params.optString("bucket", ""),
                    params.optString("q", ""),
                    params.optInt("limit", 3000),
                    params.has("order") ? params.optString("order") : null
                );
                // APK details are merged into each entry only for lists of up to 300, and
                // same-named keys are overwritten.
                if ("apk".equals(kind) && list.length() <= 300) for (
                    int i = 0;
                    i < list.length();
                    i++
                ) {
                    JSONObject entry = list.getJSONObject(i);
                    JSObject info = LocalFs.apkInfo(this.context, new File(entry.getString("path")));
                    for (Iterator<String> it = info.keys(); it.hasNext();) {
                        String key = it.next();
                        entry.put(key, info.get(key));
                    }
                }
                result.put("list", list);
                return result;
            }
            case "fsBuckets":
                result.put(
                    "list",
                    LocalFs.buckets(this.context, params.optString("kind", "media"))
                );
                return result;
            case "fsStat": {
                // Missing paths are refused with a client error before any details are gathered.
                File target = LocalFs.safe(this.context, params.optString("path"));
                if (!target.exists()) throw new Exception("파일이 없습니다");
                JSObject entry = LocalFs.entry(target, true);
                if (target.isDirectory()) {
                    // `sizeOf` fills the two counters; the first is reported as the file count,
                    // and the second, minus one and never below zero, as the folder count.
                    int[] counts = new int[2];
                    entry.put("total", LocalFs.sizeOf(target, counts));
                    entry.put("files", counts[0]);
                    entry.put("dirs", Math.max(0, counts[1] - 1));
                } else if ("apk".equals(LocalFs.kindOf(target.getName()))) {
                    JSObject info = LocalFs.apkInfo(this.context, target);
                    for (Iterator<String> it = info.keys(); it.hasNext();) {
                        String key = it.next();
                        entry.put(key, info.get(key));
                    }
                }
                entry.put("mime", LocalFs.mimeOf(target.getName()));
                entry.put("canWrite", target.canWrite());
                return entry;
            }
            case "fsDelete": {
                // Counts targets for which `rmrf` succeeded; paths are forgotten for every target
                // whatever the result.
                int count = 0;
                for (File target : files(params)) {
                    List<String> paths = new ArrayList<>();
                    LocalFs.collect(target, paths, 20000);
                    if (LocalFs.rmrf(target)) count++;
                    for (String path : paths) LocalFs.forget(this.context, path);
                }
                result.put("n", count);
                return result;
            }
            case "fsRename": {
                File source = LocalFs.safe(this.context, params.optString("path"));
                // The new name stays in the same parent folder, so a rename never moves an item
                // elsewhere.
                File target = new File(source.getParentFile(), LocalFs.cleanName(params.optString("name")));
                if (target.exists()) throw new Exception("같은 이름이 이미 있습니다");
                List<String> paths = new ArrayList<>();
                LocalFs.collect(source, paths, 20000);
                // Old paths were collected before the rename; afterwards they are forgotten and
                // the renamed tree is scanned under its new paths.
                if (!source.renameTo(target)) throw new Exception("이름을 바꿀 수 없습니다");
                for (String path : paths) LocalFs.forget(this.context, path);
                List<String> after = new ArrayList<>();
                LocalFs.collect(target, after, 20000);
                LocalFs.scan(this.context, after);
                return LocalFs.entry(target, true);
            }
            case "fsMkdir": {
                File folder = new File(
                    LocalFs.safe(this.context, params.optString("path")),
                    LocalFs.cleanName(params.optString("name"))
                );
                // An existing item refuses the request instead of being reused; `mkdirs` also
                // creates missing parents.
                if (folder.exists()) throw new Exception("같은 이름이 이미 있습니다");
                if (!folder.mkdirs()) throw new Exception("폴더를 만들 수 없습니다");
                return LocalFs.entry(folder, true);
            }
            case "fsMkdirs": {
                File folder = LocalFs.safe(this.context, params.optString("path"));
                // Unlike fsMkdir, an existing folder is accepted here, so repeated calls succeed.
                if (!folder.isDirectory() && !folder.mkdirs()) throw new Exception("폴더를 만들 수 없습니다");
                return LocalFs.entry(folder, false);
            }
            case "fsRead":
                // The read limit is clamped to 1 KiB to 4 MiB, default 1 MiB: a "max" of 100 reads
                // up to 1024 bytes, 10,000,000 reads up to 4,194,304.
                return LocalFs.readText(
                    LocalFs.safe(this.context, params.optString("path")),
                    Math.max(1024, Math.min(4 * 1024 * 1024, params.optInt("max", 1024 * 1024)))
                );
            case "fsWrite": {
                File target = LocalFs.safe(this.context, params.optString("path"));
                // With "create" set an existing file is refused; otherwise it is overwritten, and
                // a missing "text" writes an empty file.
                if (params.optBoolean("create") && target.exists()) throw new Exception("같은 이름이 이미 있습니다");
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(params.optString("text").getBytes(StandardCharsets.UTF_8));
                }
                LocalFs.scan(
                    this.context,
                    Collections.singletonList(target.getAbsolutePath())
                );
                return LocalFs.entry(target, false);
            }
            case "fsZip": {
                List<File> targets = files(params);
                String name = params.optString("name", "");
                // No name gives "<item>.zip" for one target or "압축.zip" for several; a name
                // without ".zip" gets it appended.
                if (name.isEmpty()) name = (targets.size() == 1 ? targets.get(0).getName() : "압축") + ".zip";
                else if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) name = name + ".zip";
                // The archive goes next to the first target, under a name picked by
                // `LocalFs.unique`.
                File out = LocalFs.unique(targets.get(0).getParentFile(), LocalFs.cleanName(name));
                LocalFs.zip(this.context, targets, out, null, 0);
                return LocalFs.entry(out, false);
            }
            case "pdfInfo":
                result.put("pages", LocalFs.pdfPages(LocalFs.safe(this.context, params.optString("path"))));
                return result;
            case "installApk": {
                // 폰에 있는 APK 파일의 설치를 요청한다
                File apk = LocalFs.safe(this.context, params.optString("path"));
                if (!apk.isFile() || !"apk".equals(LocalFs.ext(apk.getName()))) throw new Exception("APK 파일이 아닙니다");
                return PcLinkService.requestInstall(this.context, apk);
            }
            case "fsCopy":
                // Runs the copy or move to the folder in "to" before replying, with "move" false
                // meaning copy.
                result.put("ok", LocalFs.transfer(
                    this.context,
                    files(params),
                    LocalFs.safe(this.context, params.optString("to")),
                    params.optBoolean("move"),
                    null,
                    0,
                    new boolean[] { false }
                ).optInt("ok"));
                // The work is already finished when this reply is built.
                result.put("state", "completed");
                return result;
            case "fsUnzip": {
                File zip = LocalFs.safe(this.context, params.optString("path"));
                return LocalFs.entry(LocalFs.unzip(this.context, zip, null, 0), true);
            }
            case "fsOpenOnPhone":
                result.put(
                    "result", LocalFs.open(
                        this.context,
                        LocalFs.safe(this.context, params.optString("path")),
                        "",
                        false
                    )
                );
                return result;
            default:
                // An unknown operation reaches the client as a 400 naming it.
                throw new Exception("모르는 기능: " + op);
        }
    }
}
