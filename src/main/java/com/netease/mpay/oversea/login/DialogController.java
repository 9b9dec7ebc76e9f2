package com.netease.mpay.oversea.login;

/**
 * A dialog a login flow can show and close without guarding each call.
 */
public interface DialogController {
    void showSafely();

    void dismiss();
}
