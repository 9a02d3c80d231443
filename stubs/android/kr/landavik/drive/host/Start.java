/*
 * The start: builds the phone (Phone, under Robolectric), launches the app and plays a calls file
 * (-Dcalls=FILE), one JSON object a line:
 *   {"call":NAME,"options":{...}}  a plugin call as the page makes it; prints "NAME -> reply"
 *                                  ("nowait":true: goes on at once, the reply prints when it comes)
 *   {"wait":SECONDS}               lets the phone run that long
 *   {"share":[paths]}              another app shares these files with the app
 *   {"pick":URI} / {"pick":null}   answers the screen the app opened for a result, or cancels it
 *   {"grant":[permissions]}        the user grants these permissions
 * An option value "@a/0/b" takes that field of the previous reply, as the page reuses what it was told.
 * Plugin events print as "event NAME {data}", screens handed to Android as "started {intent}".
 */
package kr.landavik.drive.host;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Phone ph = Phone.boot();
        JSONObject last = new JSONObject();
        String k;
        ph.echo = true;
        System.out.println("started " + ph.activity.getClass().getSimpleName());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) continue;
            JSONObject c = new JSONObject(line), o = c.optJSONObject("options") == null ? new JSONObject() : c.getJSONObject("options");
            for (Iterator<String> it = o.keys(); it.hasNext(); )
                if (o.optString(k = it.next()).startsWith("@")) o.put(k, pick(last, o.getString(k).substring(1)));
            if (c.optBoolean("nowait")) ph.send(c.getString("call"), o);
            else if (c.has("call")) {
                last = ph.call(c.getString("call"), o);
                System.out.println(c.getString("call") + " -> " + Phone.text(last));
            } else if (c.has("wait")) ph.waitFor(c.getDouble("wait"));
            else if (c.has("share")) ph.share(strings(c.getJSONArray("share")));
            else if (c.has("pick")) ph.pick(c.isNull("pick") ? null : c.getString("pick"));
            else if (c.has("grant")) ph.grant(strings(c.getJSONArray("grant")));
            for (Intent i; (i = ph.started()) != null; ) System.out.println("started " + i.toUri(0));
        }
    }

    private static Object pick(Object v, String path) throws Exception {
        for (String k : path.split("/"))
            v = v instanceof JSONArray ? ((JSONArray) v).get(Integer.parseInt(k)) : ((JSONObject) v).get(k);
        return v;
    }

    private static String[] strings(JSONArray a) throws Exception {
        String[] s = new String[a.length()];
        for (int i = 0; i < s.length; i++) s[i] = a.getString(i);
        return s;
    }
}
