/*
 * Events the engine raises for one job: start, local check and request, each file's finish or
 * error, and notices of network loss, low space and retries.
 */
package com.dev.downloader.callback;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

/**
 * The download engine's events for one job.
 */
public interface StateCallback {

    void onProgress();

    void onFinish(ItemTask taskItem);

    void onError(ItemTask taskItem, ErrorState state);

    void onJobStart();

    void onLocalCheck();

    void onRequestStart();

    void onNetworkLost();

    void onSpaceNotEnough();

    void onDownloadRetry(short retryTimes);
}
