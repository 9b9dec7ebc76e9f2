package com.netease.messiah;

import java.util.concurrent.CountDownLatch;

/**
 * Asks the engine whether the web view may load a URL, stores the answer and releases the waiting caller.
 */
public class ShouldStartLoadingWorker implements Runnable {
    private final CountDownLatch latch;
    /**
     * A one-element array that carries the answer back to the caller waiting on the latch.
     */
    private final boolean[] result;
    private final int id;
    private final String url;

    public ShouldStartLoadingWorker(CountDownLatch latch, boolean[] result, int id, String url) {
        this.latch = latch;
        this.result = result;
        this.id = id;
        this.url = url;
    }

    @Override
    public void run() {
        result[0] = MessiahWebView._shouldStartLoading(id, url);
        // Counts down only after result[0] is written, so the waiter sees the answer once await
        // returns.
        latch.countDown();
    }
}
