package com.lorvorio.xmini.utils;

import android.util.Log;

/**
 * Debug logging through android.util.Log, under the app's tag unless one is given.
 */
public class LogUtils {

    private static final String TAG = "xmini";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
