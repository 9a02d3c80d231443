package kr.landavik.drive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.getcapacitor.JSObject;

/** 내장 FTP 서버 — placeholder until issue 8 lands. */
public class FtpService extends Service {
    static JSObject state(Context c) { throw new UnsupportedOperationException("FtpService: issue 8"); }
    static void apply(Context c) { throw new UnsupportedOperationException("FtpService: issue 8"); }
    static void newPass(Context c) { throw new UnsupportedOperationException("FtpService: issue 8"); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
