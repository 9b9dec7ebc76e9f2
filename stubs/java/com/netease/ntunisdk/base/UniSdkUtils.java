// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): logging and device checks for the plug-ins.
package com.netease.ntunisdk.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

public class UniSdkUtils {
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }

    /** True on the MuMu emulator, whose screenshots are named "mumu<time>". */
    public static boolean isMuMu() {
        return (Build.MANUFACTURER + " " + Build.MODEL).toLowerCase().contains("mumu");
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
