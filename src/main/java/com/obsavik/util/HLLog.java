package com.obsavik.util;

import android.util.Log;

/**
 * The game's logger over android.util.Log, under the tag that MainActivity logs under.
 */
public class HLLog {
    private static final String TAG = "HappyMall";

    public static void Log(String szMsg) {
        Log.i(TAG, String.valueOf(szMsg));
    }

    public static void d(String szMsg) {
        Log.d(TAG, String.valueOf(szMsg));
    }

    public static void w(String szMsg) {
        Log.w(TAG, String.valueOf(szMsg));
    }

    public static void e(String szMsg) {
        Log.e(TAG, String.valueOf(szMsg));
    }

    public static void Error(String szMsg) {
        e(szMsg);
    }
}
