package jp.obnotia.vamp.util;

import android.util.Log;

/**
 * Debug log lines of the library, all under one tag.
 */
public final class Logger {
    private static final String TAG = "vamp";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
