/*
 * Persists integer engine settings in a shared-preferences file opened in multi-process mode.
 * Values that are missing or fail to read come back as 0, and writes go through apply. After
 * clear, reads return 0 and writes are skipped.
 */
package com.netease.cc.ccscreenlivesdk.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cc.ccscreenlivesdk.utils.Logger;

@SuppressWarnings("all")
public class LiveSettings {

    private SharedPreferences prefs;

    LiveSettings(Context context) {
        final Context appCtx = context.getApplicationContext();
        if (appCtx != null) {
            // No store is opened when the application context is null, so every later read returns
            // 0 and every write is skipped.
            prefs = appCtx.getSharedPreferences("CC_LIVE_SETTING", Context.MODE_MULTI_PROCESS);
        }
    }

    int getInt(String key) {
        int result = 0;
        try {
            if (prefs != null) {
                result = prefs.getInt(key, result);
            }
            Logger.log("setting key:" + key + " val:" + result);
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    void putInt(String key, int value) {
        try {
            if (prefs != null) {
                Logger.log("set key:" + key + " val:" + value);
                prefs.edit().putInt(key, value).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        prefs = null;
    }
}
