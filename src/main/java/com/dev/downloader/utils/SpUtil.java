package com.dev.downloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's preferences file.
 */
public class SpUtil {

    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("orbit_downloader", Context.MODE_PRIVATE);
    }
}
