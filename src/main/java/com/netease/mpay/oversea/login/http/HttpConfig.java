package com.netease.mpay.oversea.login.http;

/**
 * Timeouts of the mpay server requests, in milliseconds.
 */
public class HttpConfig {
    /**
     * 10 seconds to connect, 20 seconds to read.
     */
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;
}
