/*
 * Tells the game how an unbind ended: with the updated user, a failure code and message, or a
 * logout.
 */
package com.netease.mpay.oversea;

public interface UnBindCallback {
    void onSuccess(User user);

    void onFailure(int code, String message);

    void onLogout();
}
