package kr.landavik.drive;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.DocumentsContract;

import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import kr.landavik.drive.host.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 휴대폰 파일(jobs 12–17). ROOT 가 정해지는 LocalFs 의 첫 사용은 Phone.boot 뒤에. */
@RunWith(RobolectricTestRunner.class)
public class LocalFsTest {
    static File dir(String name) throws Exception {
        File d = new File(Phone.storage(), name);
        if (d.exists()) Files.walk(d.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        d.mkdirs();
        return d;
    }
    static File put(File d, String name, String text) throws Exception {
        File f = new File(d, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }
    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }
    static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
    static JSONArray paths(File... fs) {
        JSONArray a = new JSONArray();
        for (File f : fs) a.put(f.getPath());
        return a;
    }
    static String names(JSONObject r) throws Exception {
        JSONArray l = r.getJSONArray("list");
        String s = "";
        for (int i = 0; i < l.length(); i++) s += l.getJSONObject(i).getString("name") + " ";
        return s.trim();
    }
    static File jpeg(File f) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f;
    }

    @Test public void browse() throws Exception { // job 12 + safe 의 경계
        File d = dir("t12"), photo = jpeg(new File(d, "sea.jpg"));
        put(d, ".hidden", "x");
        put(d, "sub/qq12.txt", "hello");
        put(d, "sub/data12.xyz", "");
        Phone ph = Phone.boot();
        JSONObject info = ph.call("fsInfo", o("stats", true));
        assertFalse(info.getBoolean("perm") || info.has("stats"));
        ph.pick(null); // 설정 화면에서 그냥 돌아옴
        assertFalse(ph.call("fsPerm").getBoolean("perm"));
        ph.grant("android.permission.MANAGE_EXTERNAL_STORAGE");
        assertTrue(ph.call("fsPerm").getBoolean("perm"));
        JSONObject st = ph.call("fsInfo", o("stats", true)).getJSONObject("stats");
        assertTrue(st.getLong("total") > 0 && st.getJSONObject("kinds").getJSONObject("image").getInt("n") > 0);
        assertEquals("sub sea.jpg", names(ph.call("fsList", o("path", d.getPath()))));
        assertEquals("sub .hidden sea.jpg", names(ph.call("fsList", o("path", d.getPath(), "hidden", true))));
        assertTrue(names(ph.call("fsQuery", o("kind", "image"))).contains("sea.jpg"));
        assertEquals("qq12.txt", names(ph.call("fsQuery", o("q", "q12.t"))));
        assertEquals("data12.xyz", names(ph.call("fsQuery", o("kind", "other", "q", "12.")))); // kindOf 의 other 만
        assertTrue(ph.call("fsBuckets", o("kind", "media")).toString().contains("\"path\":\"" + d.getPath().replace("/", "\\/") + "\",\"cover\":\""));
        st = ph.call("fsStat", o("path", d.getPath()));
        assertEquals(photo.length() + 6 + "/4/1", st.getLong("total") + "/" + st.getInt("files") + "/" + st.getInt("dirs"));
        assertEquals(d.getPath(), ph.call("fsList", o("path", d + "/sub/..")).getString("path"));
        for (String out : new String[] { "/etc", d + "/../../..", Phone.storage() + "x" })
            assertEquals("허용되지 않은 위치입니다", ph.call("fsList", o("path", out)).optString("error"));
    }

    @Test public void edit() throws Exception { // job 13; 동기화 폴더 안의 변경은 동기화를 부른다
        File d = dir("t13");
        put(d, "tree/x/deep13.txt", "deep");
        Phone ph = Phone.boot();
        WorkManager wm = WorkManager.getInstance(ph.app);
        assertEquals("new", ph.call("fsMkdir", o("path", d.getPath(), "name", "new")).getString("name"));
        assertEquals("같은 이름이 이미 있습니다", ph.call("fsMkdir", o("path", d.getPath(), "name", "new")).getString("error"));
        assertTrue(wm.getWorkInfosForUniqueWork("folder-sync-later").get().isEmpty());
        ph.call("syncAdd", o("uri", DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
            "primary:t13/new").toString(), "prefix", "s13", "sid", 1));
        String note = d + "/new/note13.txt";
        ph.call("fsWrite", o("path", note, "text", "memo", "create", true));
        assertEquals(1, wm.getWorkInfosForUniqueWork("folder-sync-later").get().size());
        assertEquals("같은 이름이 이미 있습니다", ph.call("fsWrite", o("path", note, "create", true)).getString("error"));
        ph.call("fsRename", o("path", note, "name", "memo13.txt"));
        assertEquals("memo", read(new File(d, "new/memo13.txt")));
        assertEquals("deep13.txt memo13.txt", names(ph.call("fsQuery", o("q", "13.txt", "order", "name"))));
        assertEquals(1, ph.call("fsDelete", o("paths", paths(new File(d, "tree")))).getInt("n"));
        assertFalse(new File(d, "tree").exists());
        assertEquals("memo13.txt", names(ph.call("fsQuery", o("q", "13.txt", "order", "name"))));
    }

    @Test public void copyMoveCancel() throws Exception { // job 14 + unique 의 이름 + transfer 의 취소
        File d = dir("t14"), to = new File(d, "to"), f = new File(d, "f"), a = put(d, "a.txt", "A"), b = put(d, "b.txt", "BB");
        put(f, "in.txt", "IN");
        to.mkdirs();
        Phone ph = Phone.boot();
        assertEquals(3, ph.call("fsCopy", o("paths", paths(a, b, f), "to", to.getPath())).getInt("ok"));
        assertEquals("IN", read(new File(to, "f/in.txt")));
        // 같은 이름은 덮어쓰지 않고 "(2)"
        assertEquals(3, ph.call("fsCopy", o("paths", paths(a, b, f), "to", to.getPath(), "move", true)).getInt("ok"));
        String[] l = to.list();
        java.util.Arrays.sort(l);
        assertEquals("a (2).txt a.txt b (2).txt b.txt f f (2)", String.join(" ", l));
        assertFalse(a.exists() || f.exists());
        for (String op : new String[] { "copy", "move" })
            assertTrue(ph.events.toString().contains("\"op\":\"" + op + "\",\"state\":\"completed\""));
        // 큰 복사를 취소: 쓰던 파일은 남지 않는다. 답은 끝에 오므로 보내기만
        File big = new File(d, "big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) { raf.setLength(4L << 30); }
        ph.send("fsCopy", o("paths", paths(big), "to", to.getPath()));
        assertTrue(ph.until(30, () -> ph.events.toString().contains("big.bin")));
        String ev = ph.events.get(ph.events.size() - 1);
        ph.call("fsCancel", o("id", new JSONObject(ev.substring(ev.indexOf('{'))).getInt("id")));
        assertTrue(ph.until(30, () -> ph.events.toString().contains("\"state\":\"cancelled\"")));
        assertFalse(new File(to, "big.bin").exists());
        big.delete();
    }

    @Test public void zip() throws Exception { // job 15
        File d = dir("t15"), f = new File(d, "docs"), a = put(d, "a.txt", "가나다"), b = put(d, "b.bin", "\u0001\u0002");
        put(f, "x/y.txt", "why");
        Phone ph = Phone.boot();
        JSONObject z = ph.call("fsZip", o("paths", paths(f, a, b), "name", "all"));
        assertEquals(d + "/all", ph.call("fsUnzip", o("path", z.getString("path"))).getString("path"));
        for (String p : new String[] { "docs/x/y.txt", "a.txt", "b.bin" }) assertEquals(read(new File(d, p)), read(new File(d, "all/" + p)));
        assertTrue(ph.events.toString().contains("\"op\":\"unzip\",\"state\":\"completed\""));
        assertTrue(ph.call("fsUnzip", o("path", a.getPath())).getString("error").startsWith("zip 파일만"));
    }

    @Test public void openSharePreview() throws Exception { // job 16
        File d = dir("t16"), photo = jpeg(new File(d, "p.jpg")), t = put(d, "t.txt", new String(new char[3000]).replace('\0', 'k'));
        File pdf = put(d, "d.pdf", "%PDF-1.4\n%%EOF\n");
        Phone ph = Phone.boot();
        ph.call("fsOpen", o("path", t.getPath()));
        Intent i = ph.started();
        assertEquals("android.intent.action.VIEW content://kr.landavik.drive.fileprovider/storage/t16/t.txt text/plain",
            i.getAction() + " " + i.getData() + " " + i.getType());
        ph.call("fsShare", o("paths", paths(photo, t)));
        Intent send = ph.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        JSONObject th = ph.call("fsThumb", o("path", photo.getPath(), "size", 100, "b64", true));
        assertEquals(100, BitmapFactory.decodeFile(th.getString("path")).getWidth());
        assertTrue(th.getString("data").startsWith("data:image/jpeg;base64,/9j/"));
        assertTrue(ph.call("fsData", o("path", t.getPath())).getString("data").matches("data:text/plain;base64,(a2tr){1000}"));
        JSONObject rd = ph.call("fsRead", o("path", t.getPath(), "max", 1024));
        assertTrue(rd.getBoolean("cut") && rd.getString("text").length() == 1024);
        put(Phone.drive(), "내 드라이브/보고서.txt", "report");
        String url = Phone.BASE + "/dl/%EB%82%B4%20%EB%93%9C%EB%9D%BC%EC%9D%B4%EB%B8%8C/%EB%B3%B4%EA%B3%A0%EC%84%9C.txt";
        JSONObject ft = ph.call("fetchTemp", o("url", url, "name", "보고서.txt"));
        assertEquals("report", ph.call("fsRead", o("path", ft.getString("path"))).getString("text"));
        // Robolectric 엔 PDF 렌더러가 없다: 렌더러까지 가서 그 거절을 받는다 (실기기면 쪽수와 그림)
        JSONObject pi = ph.call("pdfInfo", o("path", pdf.getPath())), pp = ph.call("pdfPage", o("path", pdf.getPath()));
        String no = "PDF 를 열 수 없습니다";
        assertTrue(pi + " " + pp, pi.has("pages") && pp.has("path") || no.equals(pi.optString("error")) && no.equals(pp.optString("error")));
        assertEquals("파일이 없습니다", ph.call("pdfInfo", o("path", d + "/none.pdf")).getString("error"));
    }

    @Test public void upload() throws Exception { // job 17
        File f = new File(dir("t17"), "trip"), up = new File(Phone.drive(), "내 드라이브/" + System.nanoTime());
        put(f, "day1/a.txt", "a1");
        put(f, ".secret", "s");
        put(f, "b.txt", "bb");
        Phone ph = Phone.boot();
        assertEquals("먼저 로그인해 주세요", ph.call("fsUpload", o("paths", paths(f))).getString("error"));
        ph.login();
        assertEquals(2, ph.call("fsUpload", o("paths", paths(f), "dir", up.getName())).getInt("ok"));
        assertEquals("a1 bb", read(new File(up, "trip/day1/a.txt")) + " " + read(new File(up, "trip/b.txt")));
        assertFalse(new File(up, "trip/.secret").exists());
        assertTrue(ph.events.toString().matches(".*\"op\":\"upload\",\"got\".*\"op\":\"upload\",\"state\":\"completed\".*"));
    }
}
