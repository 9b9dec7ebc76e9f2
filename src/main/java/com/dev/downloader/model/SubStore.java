/*
 * Holds a queued request's JSON and callback until the request runs or is cancelled. The download
 * id is read once, defaulting to empty, and stays after erase, so the entry can still be matched.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;

import org.json.JSONObject;

/**
 * A request waiting in a client's queue.
 */
public class SubStore {

    public JSONObject jsonObject;
    public DownloadJobCallback callback;
    public final String downloadid;

    public SubStore(JSONObject jsonObject, DownloadJobCallback callback) {
        this.jsonObject = jsonObject;
        this.callback = callback;
        this.downloadid = jsonObject.optString("downloadid", "");
    }

    public void erase() {
        jsonObject = null;
        callback = null;
    }

    /**
     * Tells the requester that its waiting job was cancelled, then lets go of the request.
     */
    public void cancel() {
        // Reports before erasing, since erase drops the callback.
        CancelCallbackAdapter.callbackStateWithId(downloadid, callback, ErrorState.Cancel);
        erase();
    }

    public boolean isTarget(String id) {
        return TextUtils.equals(downloadid, id);
    }

    public boolean identicalDownloadId(String id) {
        // An empty id never counts as identical, so two requests without ids never match each
        // other.
        return !TextUtils.isEmpty(id) && isTarget(id);
    }

    public boolean identicalDownloadId(SubStore other) {
        return identicalDownloadId(other.downloadid);
    }
}
