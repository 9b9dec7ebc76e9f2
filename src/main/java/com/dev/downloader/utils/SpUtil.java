package com.dev.downloader.utils;

import android.content.Context;

/**
 * The library's preferences: nothing in this version keeps any, so init has nothing to open.
 */
public class SpUtil {

    /**
     * Kept so start-up can call it; it opens nothing and keeps no context.
     */
    public static void init(Context context) {
    }
}
