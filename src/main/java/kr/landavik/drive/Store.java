package kr.landavik.drive;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 설정 저장소. 로그인 이후에는 이 저장소의 값만으로 업로드가 돈다.
 */
final class Store {
    private static final String NAME = "hana_drive";

    static SharedPreferences p(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * All three values must be non-empty; removing any one, such as the token, counts as logged
     * out.
     */
    static boolean configured(Context c) {
        SharedPreferences p = p(c);
        return !p.getString("base", "").isEmpty()
                && !p.getString("user", "").isEmpty()
                && !p.getString("token", "").isEmpty();
    }

    /** 화면이 없어도 마지막 오류와 그 시각을 남긴다. */
    static void error(Context c, String msg) {
        // A null message is stored as an empty string.
        p(c).edit().putString("lastError", msg == null ? "" : msg)
                .putLong("lastErrorAt", System.currentTimeMillis()).apply();
    }
}
