/*
 * Keeps one process-wide application context so engine code can build the native library path from
 * it; init must run before getLibPath returns a real path instead of an empty string, and release
 * drops the context.
 */
package com.netease.cc.ccscreenlivesdk.engine;

import android.content.Context;

import com.netease.cc.ccscreenlivesdk.utils.Logger;

public class AppContextHolder {
    private static Context appContext = null;
    private static boolean initialized = false;

    public static void init(Context context) {
        if (appContext == null) {
            // Only the first init after a release stores a context, and the stored one is the
            // application context rather than the caller's.
            appContext = context.getApplicationContext();
        }
        if (!initialized) {
            initialized = true;
        }
    }

    public static void release() {
        appContext = null;
    }

    public static String getLibPath() {
        String path = "";
        if (appContext == null) {
            Logger.info("mAppContext is NULL 0");
        } else {
            path = appContext.getFilesDir().getParent() + "/lib";
        }
        return path;
    }
}
