/*
 * Writes debug and error lines to the Android log under one tag; String.valueOf turns a null
 * message into "null".
 */
package com.dalrevex.sdk.util;

import android.util.Log;

public class LogcatUtil {
    private static final String TAG = "dalrevex";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
