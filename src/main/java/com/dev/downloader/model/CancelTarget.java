/*
 * Holds a download id and a callback, both fixed at construction.
 */
package com.dev.downloader.model;

import com.dev.downloader.callback.DownloadJobCallback;

public class CancelTarget {

    public final String downloadid;
    public final DownloadJobCallback callback;

    public CancelTarget(String downloadid, DownloadJobCallback callback) {
        this.downloadid = downloadid;
        this.callback = callback;
    }
}
