/*
 * Gathers device facts into a map of strings for the engine: build and OS fields, the first
 * supported ABI, the default locale, total memory from ActivityManager and the display size in
 * pixels. initialize publishes the object through the static instance field, so it must run before
 * anything reads instance.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Collects the device facts the engine asks for by key (MessiahNativeActivity.getDeviceInfo).
 */
public class Dump {
    public static Dump instance;
    private final Activity m_activity;

    public Dump(Activity activity) {
        m_activity = activity;
    }

    public void initialize() {
        instance = this;
    }

    public Map<String, String> getDeviceInfoDict() {
        Map<String, String> info = new HashMap<String, String>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        // The first entry is the preferred ABI; an empty array gives "" rather than an index
        // error.
        info.put("cpu_abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        info.put("locale", Locale.getDefault().toString());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) m_activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        // Total RAM in bytes, written as a decimal string like every other value here.
        info.put("total_memory", String.valueOf(memory.totalMem));
        DisplayMetrics metrics = m_activity.getResources().getDisplayMetrics();
        // Size in the current orientation, so width and height swap when the screen rotates.
        info.put("screen_width", String.valueOf(metrics.widthPixels));
        info.put("screen_height", String.valueOf(metrics.heightPixels));
        return info;
    }
}
