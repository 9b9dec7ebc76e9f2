package com.netease.cc.ccscreenlivesdk.utils;

import android.util.Log;

/**
 * The live SDK's log: info lines always, debug lines only while the live log is on (CCLiveEngine.enableLog).
 */
public class Logger {
    private static final String TAG = "CCLive";
    /**
     * Off until setEnabled(true). Only debug() and log() check it; info() always writes.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Goes through debug(), so it is dropped while the log is off.
     */
    public static void log(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
