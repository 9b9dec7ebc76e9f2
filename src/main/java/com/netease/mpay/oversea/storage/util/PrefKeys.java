package com.netease.mpay.oversea.storage.util;

import android.content.Context;

import java.io.File;

/**
 * The path a store is known by; the stores also use it as their encryption key.
 */
public class PrefKeys {
    public static String getFilePath(Context context, String name) {
        // The path depends on the app's files dir. Since it is also the cipher key, data saved
        // under another path will not decrypt.
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }
}
