// Stand-in for the download library's Knet (HTTP/3) transport plug-in, a native library this build doesn't
// ship: init only logs that it is missing, so downloads use OkHttp alone.
package com.dev.downloader.plugin;

import android.content.Context;

import com.dev.downloader.utils.LogUtil;

public class KnetH3 {

    private static final KnetH3 INSTANCE = new KnetH3();

    public static KnetH3 getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        LogUtil.i("KnetH3", "Knet (HTTP/3) plug-in not available");
    }
}
