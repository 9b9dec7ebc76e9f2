/*
 * Caches one OkHttpClient per client name. It rebuilds a name's client when GlobalOptions reports
 * that name's cache changed, or when the global protocol list differs from the client's. Every
 * client built here resolves hosts through HttpDnsModel2 and reads its timeouts from
 * NetworkTimeoutRetryUtil at build time.
 */
package com.dev.downloader.io;

import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One HTTP client per client name, made again when that name's cache or the protocols change.
 */
public class OrbitClient {

    private static final Map<String, OkHttpClient> CLIENTS = new HashMap<>();

    /**
     * Synchronized, so the check and the rebuild happen as one step on the plain HashMap.
     */
    public static synchronized OkHttpClient get(String name) {
        OkHttpClient client = CLIENTS.get(name);
        if (null == client || GlobalOptions.isCacheChanged(name) || !client.protocols().equals(GlobalOptions.getProtocols())) {
            NetworkTimeoutRetryUtil timeouts = NetworkTimeoutRetryUtil.getInstance();
            client = new OkHttpClient.Builder()
                    .protocols(GlobalOptions.getProtocols())
                    .cache(GlobalOptions.getCache(name))
                    .dns(HttpDnsModel2.DNS)
                    .connectTimeout(timeouts.connectTimeoutSec, TimeUnit.SECONDS)
                    .readTimeout(timeouts.readTimeoutSec, TimeUnit.SECONDS)
                    .build();
            CLIENTS.put(name, client);
        }
        return client;
    }
}
