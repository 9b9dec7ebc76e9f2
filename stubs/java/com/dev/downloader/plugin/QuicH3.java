package com.dev.downloader.plugin;

import android.content.Context;

import com.dev.downloader.utils.LogUtil;

/**
 * The QUIC (HTTP/3) transport plug-in. This build ships none, so downloads use OkHttp alone.
 */
public class QuicH3 {

    private static final QuicH3 INSTANCE = new QuicH3();

    public static QuicH3 getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        LogUtil.i("QuicH3", "QUIC (HTTP/3) plug-in not available");
    }
}
