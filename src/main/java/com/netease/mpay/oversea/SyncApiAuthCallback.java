package com.netease.mpay.oversea;

/**
 * The third-party id and token of the current user, or a failure code.
 */
public interface SyncApiAuthCallback {
    void onSuccess(String id, String token);

    void onFailure(int code);
}
