// Stand-in for the download library's QUIC (HTTP/3) transport plug-in, a native library this build doesn't
// ship: init only logs that it is missing, so downloads use OkHttp alone.
package com.dev.downloader.plugin;

import android.content.Context;

import com.dev.downloader.utils.LogUtil;

public class QuicH3 {

    private static final QuicH3 INSTANCE = new QuicH3();

    public static QuicH3 getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        LogUtil.i("QuicH3", "QUIC (HTTP/3) plug-in not available");
    }
}
