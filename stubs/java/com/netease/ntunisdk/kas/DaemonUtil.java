// Stand-in for UniSDK's keep-alive daemon (com.netease.ntunisdk.kas), which is not available here.
// Only the members the downloader calls: it records whether keeping the process alive is on.
package com.netease.ntunisdk.kas;

import android.content.Context;

public class DaemonUtil {

    private static boolean enabled;

    public static void init(Context context) {
        enabled = null != context;
    }

    public static void disable() {
        enabled = false;
    }
}
