/*
 * Host stand-in for the system's media scanner: a Robolectric shadow of
 * MediaScannerConnection.scanFile (registered in src/test/resources/robolectric.properties). Like
 * the system's, it asks the media index to scan each path (MediaStore's "scan_file" call: the file is
 * indexed, a folder's files too, rows of paths that no longer exist are dropped) and then reports
 * each path with its index URI (null when not indexed) to the callback.
 */
package kr.landavik.drive.host;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowScanner {
    @Implementation
    protected static void scanFile(Context c, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener cb) {
        for (String p : paths) {
            Bundle b = c.getContentResolver().call(MediaStore.AUTHORITY_URI, "scan_file", p, null);
            if (cb != null) cb.onScanCompleted(p, b.getParcelable(Intent.EXTRA_STREAM, Uri.class));
        }
    }
}
