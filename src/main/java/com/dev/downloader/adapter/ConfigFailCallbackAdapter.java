package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;

/**
 * Answers a downloadinit whose config could not be fetched.
 */
public class ConfigFailCallbackAdapter {

    /**
     * Sends the same no-job payload as a cancel, without a downloadid; the state tells what
     * failed.
     */
    public static void callbackState(DownloadJobCallback callback, ErrorState state) {
        CancelCallbackAdapter.callbackState(callback, state);
    }
}
