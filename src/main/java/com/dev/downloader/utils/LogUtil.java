/*
 * Tags are the given tag after the "Orbit." prefix. Warnings and errors always go to Logcat.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.util.Log;

import com.dev.downloader.DownloadManager;

/**
 * The library's log; info lines are written only with DownloadManager's debug flag on.
 */
public class LogUtil {

    private static final String PREFIX = "Orbit.";

    public static void init(Context context) {
        // Written at info level, so it shows only with debug on.
        i("LogUtil", "log ready for " + context.getPackageName());
    }

    public static void i(String tag, String msg) {
        if (DownloadManager.debugOpen()) {
            Log.i(PREFIX + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
