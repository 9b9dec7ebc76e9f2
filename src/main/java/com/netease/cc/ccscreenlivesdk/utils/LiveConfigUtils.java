package com.netease.cc.ccscreenlivesdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.netease.cc.ccscreenlivesdk.CCLiveConstants;
import com.netease.cc.ccscreenlivesdk.LiveConfig;
import com.netease.cc.ccscreenlivesdk.engine.CaptureParams;

public class LiveConfigUtils {
    /** Gives the session a config to fill: the default preset, until the caller's config is copied over it. */
    public static void getCatalog(Context context, CaptureParams params) {
        // Only a missing config is replaced; a config the caller already set is kept as it is.
        if (params.config == null) {
            params.config = new LiveConfig.Builder().build();
        }
    }

    /**
     * Fits the video to the screen's shape when the config asks for it: the longer side stays, the shorter one
     * follows the screen's ratio (even, as the encoder needs); landscape puts the longer side across.
     */
    public static void setMediaModel(CaptureParams params) {
        LiveConfig config = params.config;
        if (!config.isMatchVideoSizeWithScreen()) {
            return;
        }
        DisplayMetrics dm = params.context.getResources().getDisplayMetrics();
        // Max and min make the result the same whether the device is held upright or sideways.
        int screenLong = Math.max(dm.widthPixels, dm.heightPixels);
        int screenShort = Math.min(dm.widthPixels, dm.heightPixels);
        int videoLong = Math.max(config.getWidth(), config.getHeight());
        // Divides, truncating, then clears the low bit: a 960-long video on a 2340x1080 screen
        // gets 960*1080/2340 = 443, cut to 442.
        int videoShort = (videoLong * screenShort / screenLong) & ~1;
        boolean landscape = config.getOrientation() == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE;
        config.setWidth(landscape ? videoLong : videoShort);
        config.setHeight(landscape ? videoShort : videoLong);
    }
}
