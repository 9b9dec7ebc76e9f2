/*
 * Reports an account bind: the bound user, a failure code with a message, or a logout.
 */
package com.netease.mpay.oversea;

public interface MpayBindCallback {
    void onBindSuccess(User user);

    void onFailure(int code, String message);

    void onUserLogout();
}
