/*
 * Robolectric tests for the built-in FTP server on loopback port 2121, controlled through ftpSet
 * and read through ftpState. A real Apache Commons Net client logs in with the generated user and
 * password and lists, uploads and downloads files in shared storage. The tests check that
 * regenerating the password locks out the old one, that anonymous login follows the anon flag, and
 * that read-only mode refuses uploads and deletes but still serves reads. Each test turns the
 * server off at the end and waits for the port to close.
 */
package kr.landavik.drive;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import kr.landavik.drive.host.Phone;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpTest {
    /** A logged-in client on loopback, or null when the login is refused. */
    static FTPClient login(String user, String pass) throws Exception {
        FTPClient f = new FTPClient();
        f.connect("127.0.0.1", 2121);
        // In passive mode the client opens the data connections itself, so the server never has to
        // connect back.
        f.enterLocalPassiveMode();
        if (f.login(user, pass)) return f;
        // A refused login still leaves the control connection open, so it is closed before
        // returning null.
        f.disconnect();
        return null;
    }

    static boolean up(FTPClient f, String name) throws Exception {
        return f.storeFile(name, new ByteArrayInputStream("up".getBytes()));
    }

    static JSONObject set(Phone ph, String k, boolean v) throws Exception {
        return ph.call("ftpSet", new JSONObject().put(k, v));
    }

    static boolean portOpen() {
        // A successful connect means something is still listening on the port; any failure counts
        // as closed.
        try (Socket s = new Socket("127.0.0.1", 2121)) { return true; } catch (Exception e) { return false; }
    }

    @Test public void serveStorage() throws Exception {
        Phone ph = Phone.boot();
        Files.write(new File(Phone.storage(), "ftp-a.txt").toPath(), "phone".getBytes());
        assertTrue(set(ph, "on", true).getBoolean("on"));
        JSONObject s = ph.call("ftpState");
        assertTrue(s.getBoolean("on"));
        assertEquals(2121, s.getInt("port"));
        String user = s.getString("user"), pass = s.getString("pass");

        FTPClient f = login(user, pass);
        assertNotNull(f);
        assertTrue(Arrays.asList(f.listNames()).contains("ftp-a.txt"));
        assertTrue(up(f, "ftp-up.txt"));
        assertEquals("up", new String(Files.readAllBytes(new File(Phone.storage(), "ftp-up.txt").toPath())));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(f.retrieveFile("ftp-a.txt", got));
        assertEquals("phone", got.toString());
        f.disconnect();
        // A wrong password gets null from login.
        assertNull(login(user, pass + "x"));

        // 새 비밀번호: 옛 것은 막힌다
        String pass2 = set(ph, "regen", true).getString("pass");
        assertNotEquals(pass, pass2);
        // After regen the first password is refused and only the new one works.
        assertNull(login(user, pass));
        assertNotNull(login(user, pass2));

        assertFalse(set(ph, "on", false).getBoolean("on"));
        // The port may close a little after the reply, so the test polls for up to five seconds.
        assertTrue(ph.until(5, () -> !portOpen()));
    }

    @Test public void readOnlyAndAnonymous() throws Exception {
        Phone ph = Phone.boot();
        Files.write(new File(Phone.storage(), "ftp-b.txt").toPath(), "b".getBytes());
        // Removing any leftover ftp-ro.txt makes the later existence check meaningful.
        new File(Phone.storage(), "ftp-ro.txt").delete();
        JSONObject s = set(ph, "on", true);
        // 익명은 꺼져 있으면 막힌다
        assertNull(login("anonymous", "a@b"));
        assertTrue(set(ph, "anon", true).getBoolean("anon"));
        FTPClient a = login("anonymous", "a@b");
        assertNotNull(a);
        assertTrue(Arrays.asList(a.listNames()).contains("ftp-b.txt"));
        a.disconnect();

        // 읽기 전용: 쓰기 거절, 읽기는 된다
        assertTrue(set(ph, "ro", true).getBoolean("ro"));
        // The credentials come from the reply to switching the server on, taken before ro was set.
        FTPClient f = login(s.getString("user"), s.getString("pass"));
        assertFalse(up(f, "ftp-ro.txt"));
        assertFalse(f.deleteFile("ftp-b.txt"));
        assertTrue(f.retrieveFile("ftp-b.txt", new ByteArrayOutputStream()));
        // The refused upload left no file behind.
        assertFalse(new File(Phone.storage(), "ftp-ro.txt").exists());
        f.disconnect();
        set(ph, "on", false);
        assertTrue(ph.until(5, () -> !portOpen()));
    }
}
