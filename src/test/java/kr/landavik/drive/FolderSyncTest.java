/*
 * Robolectric tests for two-way sync between a phone folder, picked as a document tree URI, and a
 * folder on the drive. folderPair goes through the bridge calls and the WorkManager work named
 * folder-sync and folder-sync-now, and waits for that work to become idle. The other tests build a
 * Pair by hand, store it with FolderSync.save and call FolderSync.run, so each run completes
 * inside the test. Checks cover the first sync both ways, later edits, deletions held for an
 * answer, restore and allowDelete, the newer side winning, a pair switched off, a bad token, and
 * removing a pair with its state file.
 */
package kr.landavik.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.DocumentsContract;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import kr.landavik.drive.host.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderSyncTest {
    // 드라이브의 동기화 폴더 id (Capacitor getLong 은 Long 으로 읽힌 값만 받는다)
    private static final long SID = 5_000_000_000L;
    /**
     * Set by each test through Phone.boot, directly or via direct, and read by st and idle.
     */
    private Phone ph;

    // 6: 폴더 고르기 → 쌍 추가 → 양방향 동기화, 삭제 확인, 끄기, 잘못된 토큰, 쌍 삭제
    @Test public void folderPair() throws Exception {
        ph = Phone.boot();
        ph.login();
        // fresh empties both sides first, so files left by earlier runs cannot affect the result.
        File dir = fresh(new File(Phone.storage(), "Sync6")), drv = fresh(new File(Phone.drive(), "내 드라이브/폰6"));
        put(new File(dir, "a.txt"), "phone");
        put(new File(dir, "sub/c.txt"), "deep");
        put(new File(drv, "b.txt"), "drive");
        String tree = tree("Sync6");
        ph.pick(tree); // 다음에 열리는 폴더 선택기의 답
        // syncPick opens the folder chooser and returns the picked URI with its display name.
        JSONObject r = ph.call("syncPick");
        assertEquals(tree, r.getString("uri"));
        assertEquals("Sync6", r.getString("name"));
        // An empty prefix and one containing a parent step are both refused.
        for (String bad : new String[]{"", "../x"})
            assertTrue(ph.call("syncAdd", add(tree, bad, SID)).has("error"));
        // A sid of 0 is refused even when the prefix is valid.
        assertTrue(ph.call("syncAdd", add(tree, "폰6", 0)).has("error"));
        String id = ph.call("syncAdd", add(tree, "폰6", SID)).getJSONArray("pairs").getJSONObject(0).getString("id");
        // The first sync copies a.txt and sub/c.txt up and b.txt down. The wait also requires the
        // sync work to be idle.
        assertTrue(ph.until(60, () -> idle() && new File(drv, "sub/c.txt").exists() && new File(dir, "b.txt").exists()));
        assertEquals("phone", get(new File(drv, "a.txt")));
        assertEquals("drive", get(new File(dir, "b.txt")));
        assertEquals("ok", st().getString("state"));

        put(new File(drv, "b.txt"), "drive 2");
        put(new File(dir, "a.txt"), "phone 2");
        // One sync carries each side's edit to the other side.
        sync("syncNow", new JSONObject());
        assertEquals("drive 2", get(new File(dir, "b.txt")));
        assertEquals("phone 2", get(new File(drv, "a.txt")));

        // 휴대폰에서 지움 → 확인 대기, 드라이브는 그대로 → delete 답으로 드라이브에서도 지움
        new File(dir, "a.txt").delete();
        sync("syncNow", new JSONObject());
        JSONObject s = st();
        assertEquals("confirm", s.getString("state"));
        assertEquals("a.txt", s.getJSONArray("pending").getJSONObject(0).getString("path"));
        assertTrue(new File(drv, "a.txt").exists());
        // Answering delete removes the drive copy and returns the pair to ok.
        sync("syncEdit", new JSONObject().put("id", id).put("confirm", "delete"));
        assertFalse(new File(drv, "a.txt").exists());
        assertEquals("ok", st().getString("state"));

        // 꺼 둔 쌍은 건너뜀
        sync("syncEdit", new JSONObject().put("id", id).put("on", false));
        put(new File(drv, "b.txt"), "drive three");
        sync("syncNow", new JSONObject());
        // b.txt keeps the earlier content because the pair was off during syncNow.
        assertEquals("drive 2", get(new File(dir, "b.txt")));

        // 잘못된 토큰 → lastError, 토큰 지움
        ph.call("configure", new JSONObject().put("base", Phone.BASE).put("user", Phone.USER).put("token", "bad"));
        // Turning the pair back on is what leads to a run here. The test then waits for that run
        // to clear the sign-in.
        ph.call("syncEdit", new JSONObject().put("id", id).put("on", true));
        assertTrue(ph.until(60, () -> !Store.configured(ph.app)));
        assertFalse(ph.call("status").getString("lastError").isEmpty());

        ph.call("syncEdit", new JSONObject().put("id", id).put("remove", true));
        assertEquals(0, ph.call("status").getJSONArray("pairs").length());
        // Removing the pair also deletes its state file.
        assertFalse(FolderSync.stateFile(ph.app, id).exists());
    }

    // 한쪽에서 사라진 파일은 답이 올 때까지 그대로: restore 는 되살리고, allowDelete 는 다른 쪽에서도 지운다
    @Test public void deletionsWait() throws Exception {
        FolderSync.Pair p = direct("Hold6", "보류6");
        File dir = new File(Phone.storage(), "Hold6"), drv = new File(Phone.drive(), "내 드라이브/보류6");
        put(new File(dir, "x.txt"), "x");
        put(new File(dir, "y.txt"), "y");
        FolderSync.run(ph.app, p);
        assertTrue(new File(drv, "x.txt").exists() && new File(drv, "y.txt").exists());

        new File(dir, "x.txt").delete();
        new File(drv, "y.txt").delete();
        // x is gone on the phone and y on the drive, so the pending list holds two entries and
        // neither file is deleted on the other side.
        FolderSync.run(ph.app, p);
        JSONObject s = FolderSync.state(ph.app, p.id);
        assertEquals("confirm", s.getString("state"));
        assertEquals(2, s.getJSONArray("pending").length());
        assertTrue(new File(drv, "x.txt").exists() && new File(dir, "y.txt").exists());
        // Running again without an answer changes nothing.
        FolderSync.run(ph.app, p);
        assertTrue(new File(drv, "x.txt").exists() && new File(dir, "y.txt").exists());

        // restore copies each missing file back from the side that still has it, and the flag is
        // then dropped from the state.
        FolderSync.patch(ph.app, p.id, "restore", true);
        FolderSync.run(ph.app, p);
        assertEquals("x", get(new File(dir, "x.txt")));
        assertEquals("y", get(new File(drv, "y.txt")));
        s = FolderSync.state(ph.app, p.id);
        assertEquals("ok", s.getString("state"));
        assertFalse(s.has("restore"));

        new File(dir, "x.txt").delete();
        new File(drv, "y.txt").delete();
        // This run first puts both deletions back into the pending list.
        FolderSync.run(ph.app, p);
        // allowDelete removes each file on the side that still had it. deleted counts both, and
        // the flag is dropped afterwards.
        FolderSync.patch(ph.app, p.id, "allowDelete", true);
        FolderSync.run(ph.app, p);
        assertFalse(new File(drv, "x.txt").exists() || new File(dir, "y.txt").exists());
        s = FolderSync.state(ph.app, p.id);
        assertEquals("ok", s.getString("state"));
        assertEquals(2, s.getInt("deleted"));
        assertFalse(s.has("allowDelete"));
    }

    // 양쪽에서 바뀐 파일은 더 최근 쪽이 이긴다
    @Test public void bothChangedNewerWins() throws Exception {
        FolderSync.Pair p = direct("Both6", "양쪽6");
        File f = new File(Phone.storage(), "Both6/z.txt"), g = new File(Phone.drive(), "내 드라이브/양쪽6/z.txt");
        put(f, "one");
        FolderSync.run(ph.app, p);
        // Rounding down to whole seconds keeps the set times exact on file systems that store
        // whole seconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        put(f, "phone older");
        f.setLastModified(now - 60_000);
        put(g, "drive newer!");
        g.setLastModified(now - 10_000);
        // The drive copy is 50 seconds newer than the phone copy, so it wins.
        FolderSync.run(ph.app, p);
        assertEquals("drive newer!", get(f));

        put(f, "phone newest!!");
        f.setLastModified(now);
        put(g, "drive old");
        g.setLastModified(now - 30_000);
        FolderSync.run(ph.app, p);
        // Now the phone copy, at now, beats the drive copy at now minus 30 seconds, so it goes up;
        // up reports that single upload.
        assertEquals("phone newest!!", get(g));
        assertEquals(1, FolderSync.state(ph.app, p.id).getInt("up"));
    }

    // 화면 없이 바로 run 하는 쌍 (작업기는 돌지 않는다)
    private FolderSync.Pair direct(String folder, String prefix) throws Exception {
        ph = Phone.boot();
        ph.login();
        fresh(new File(Phone.storage(), folder));
        fresh(new File(Phone.drive(), "내 드라이브/" + prefix));
        FolderSync.Pair p = new FolderSync.Pair();
        // The id is derived from the folder so that each test's pair, and its state, stay
        // separate.
        p.id = "t" + folder;
        p.uri = tree(folder);
        p.name = folder;
        p.prefix = prefix;
        p.space = "내 드라이브";
        p.sid = SID;
        // The saved list holds only this pair.
        FolderSync.save(ph.app, Collections.singletonList(p));
        return p;
    }

    private static String tree(String folder) {
        // The document id is primary: followed by the folder path relative to the primary storage
        // volume.
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + folder).toString();
    }

    private static JSONObject add(String uri, String prefix, long sid) throws Exception {
        return new JSONObject().put("uri", uri).put("name", "Sync6").put("prefix", prefix).put("sid", sid);
    }

    private JSONObject st() throws Exception {
        // Reads the status of the first pair, the only one folderPair creates.
        return ph.call("status").getJSONArray("pairs").getJSONObject(0).getJSONObject("status");
    }

    // 호출 뒤 폴더 동기화 작업이 다 끝날 때까지
    private void sync(String method, JSONObject o) throws Exception {
        ph.call(method, o);
        assertTrue(ph.until(60, this::idle));
    }

    private boolean idle() {
        try {
            for (String n : new String[]{"folder-sync", "folder-sync-now"})
                for (WorkInfo w : WorkManager.getInstance(ph.app).getWorkInfosForUniqueWork(n).get())
                    if (w.getState() == WorkInfo.State.RUNNING || n.endsWith("now") && !w.getState().isFinished()) return false;
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Empties d depth first and then recreates it, so the folder exists and is empty whether or
     * not it existed before.
     */
    private static File fresh(File d) {
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) { fresh(f); f.delete(); }
        d.mkdirs();
        return d;
    }

    private static void put(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), s);
    }

    private static String get(File f) throws Exception {
        return Files.readString(f.toPath());
    }
}
