package com.netease.mpay.oversea.http;

/**
 * One name and value sent with a request.
 */
public interface AuthItem {
    String getKey();

    String getValue();
}
