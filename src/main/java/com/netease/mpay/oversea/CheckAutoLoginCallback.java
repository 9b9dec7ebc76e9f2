/*
 * Answers with one flag whether the SDK should log in automatically.
 */
package com.netease.mpay.oversea;

public interface CheckAutoLoginCallback {
    void shouldAutoLogin(boolean shouldAutoLogin);
}
