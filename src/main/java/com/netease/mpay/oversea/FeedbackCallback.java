/*
 * Tells the caller whether a feedback submission succeeded or failed, with no details.
 */
package com.netease.mpay.oversea;

public interface FeedbackCallback {
    void onSuccess();

    void onFailure();
}
