/*
 * One fixed key and value sent with a request. A null value makes QueryString leave the item out.
 */
package com.netease.mpay.oversea.http;

public class RequestParam implements AuthItem {
    private final String key;
    private final String value;

    public RequestParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
