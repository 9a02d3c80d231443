/*
 * Checks device registration against the devices.json that the test server keeps beside the drive
 * folder. After login the test polls until its device record carries the user, the device name,
 * lan.on false and rd_clear. setRd then stores a digits-only remote support ID that the next
 * registration sends as rd_id. Finally the file is edited so the ID belongs to another user. The
 * app must then drop its ID and report devError, and the server record must stay unchanged.
 */
package kr.landavik.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.File;
import java.nio.file.Files;

import kr.landavik.drive.host.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: device registration, as the drive's server keeps it (DIR/devices.json). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    static final File DEVICES = new File(Phone.drive().getParentFile(), "devices.json");

    /**
     * Returns an empty object when the file is missing or unreadable, so polling before the first
     * registration sees no record instead of throwing.
     */
    static JSONObject devices() {
        try { return new JSONObject(Files.readString(DEVICES.toPath())); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * An unknown id gives an empty object, so has("user") is simply false.
     */
    static JSONObject device(String id) {
        JSONObject d = devices().optJSONObject(id);
        return d == null ? new JSONObject() : d;
    }

    @Test public void registersThenDropsAnotherUsersId() throws Exception {
        Phone ph = Phone.boot();
        ph.login();
        String id = BackupTest.status(ph).getString("devId");
        assertTrue(ph.until(20, () -> device(id).has("user")));
        JSONObject rec = device(id);
        assertEquals(Phone.USER, rec.getString("user"));
        assertEquals((Build.MANUFACTURER + " " + Build.MODEL).trim(), rec.getString("name"));
        assertFalse(rec.getJSONObject("lan").getBoolean("on"));
        assertTrue(rec.getBoolean("rd_clear"));

        // 원격지원 ID: 숫자만 저장되고 다음 등록이 rd_id 로 보낸다
        JSONObject st = ph.call("setRd", new JSONObject().put("id", "345 678 901").put("pw", "pw1"));
        // Spaces are removed: "345 678 901" is stored as "345678901".
        assertEquals("345678901", st.getString("rdId"));
        assertTrue(ph.until(20, () -> "345678901".equals(device(id).optString("rd_id"))));
        assertEquals("pw1", device(id).getString("rd_pw"));

        // 서버가 이 id 를 다른 사용자의 기기로 알면: id 를 버리고 사유를 status 에
        JSONObject all = devices();
        // Rewrites the server's file so that the server now believes this id belongs to someone
        // else.
        all.getJSONObject(id).put("user", "someone-else");
        Files.writeString(DEVICES.toPath(), all.toString());
        // The setRd call triggers the registration that meets the conflicting record.
        ph.call("setRd", new JSONObject().put("id", ""));
        assertTrue(ph.until(20, () -> BackupTest.status(ph).optString("devError").contains("다른 사용자")));
        assertNotEquals(id, BackupTest.status(ph).getString("devId"));
        // The server record is not taken back by the app.
        assertEquals("someone-else", device(id).getString("user"));
    }
}
