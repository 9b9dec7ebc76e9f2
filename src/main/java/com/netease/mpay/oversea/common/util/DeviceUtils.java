/*
 * Gives each installation a random UUID. The first call makes it and stores it in private shared
 * preferences, and every later call reads the same value back.
 */
package com.netease.mpay.oversea.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtils {
    /**
     * A random id made once and kept for this installation.
     */
    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("netease_mpay_oversea_device", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // The method is synchronized, so two threads making their first calls cannot create two
        // different ids. apply() updates the in-memory preferences at once, so a call right after
        // this one finds the id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
