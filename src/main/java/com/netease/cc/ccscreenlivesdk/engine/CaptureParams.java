package com.netease.cc.ccscreenlivesdk.engine;

import android.content.Context;

import com.netease.cc.ccscreenlivesdk.LiveConfig;

/**
 * What one live session captures with: the app's context and the session's config.
 */
public class CaptureParams {
    public Context context;
    public LiveConfig config;

    @Override
    public String toString() {
        // Only the config is printed; the context is left out.
        return "CaptureParams{" + config + "}";
    }
}
