package com.dev.downloader.callback;

import org.json.JSONObject;

/**
 * What the caller of DownloadManager.process receives: progress reports and finish payloads.
 */
public interface DownloadJobCallback {

    /**
     * Both get a JSONObject; replies to refused commands come only through onFinish.
     */
    void onProgress(JSONObject progress);

    void onFinish(JSONObject result);
}
