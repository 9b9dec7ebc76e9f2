package com.dev.downloader.utils;

/**
 * Timeouts of the download requests, and how often and how soon a request that failed on the
 * network is tried again.
 */
public class NetworkTimeoutRetryUtil {

    private static final NetworkTimeoutRetryUtil INSTANCE = new NetworkTimeoutRetryUtil();

    public final int connectTimeoutSec = 15;
    public final int readTimeoutSec = 30;
    /**
     * With 300 ms between tries, one task makes at most 4 requests for network errors and waits
     * 900 ms in all.
     */
    public final short maxRetry = 3;
    public final long retryDelayMs = 300;

    public static NetworkTimeoutRetryUtil getInstance() {
        return INSTANCE;
    }
}
