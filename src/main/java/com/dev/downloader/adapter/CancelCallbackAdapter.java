/*
 * Builds the one finish payload a caller gets for a command that no job runs. It carries the
 * download id, the state's code, description and filename marker, and -1 in every count and size
 * field. callbackState sends an empty id through callbackStateWithId.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.LogUtil;

import org.json.JSONObject;

/**
 * Answers a command that no job carries out (a cancel, a refusal) with one job payload.
 */
public class CancelCallbackAdapter {

    private static final String TAG = CancelCallbackAdapter.class.getSimpleName();

    public static void callbackState(DownloadJobCallback callback, ErrorState state) {
        callbackStateWithId("", callback, state);
    }

    public static void callbackStateWithId(String downloadid, DownloadJobCallback callback, ErrorState state) {
        // With no callback there is nobody to answer, so nothing is built.
        if (null == callback) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("downloadid", downloadid);
            obj.put("orbitid", "");
            obj.put("code", (int) state.code);
            obj.put("size", -1L);
            obj.put("bytes", -1L);
            obj.put("count", -1);
            obj.put("failed", -1);
            obj.put("filesize", -1L);
            obj.put("filename", state.fn);
            obj.put("filepath", state.fn);
            obj.put("finished", false);
            obj.put("type", "job");
            obj.put("error", state.desc);
            LogUtil.i(TAG, "onFinish - " + obj);
            callback.onFinish(obj);
        } catch (Exception e) {
            // Any failure while building or delivering the payload is only logged, and the caller
            // then gets no answer.
            LogUtil.e(TAG, "" + e);
        }
    }
}
