/*
 * Callbacks the game implements to hear login results, logouts and dialog closes.
 */
package com.netease.mpay.oversea;

public interface MpayLoginCallback {
    void onLoginSuccess(User user);

    void onFailure(int code, String message);

    void onUserLogout();

    void onDialogFinish(User user);
}
