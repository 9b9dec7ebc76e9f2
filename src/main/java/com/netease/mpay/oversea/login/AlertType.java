package com.netease.mpay.oversea.login;

/**
 * How a LoginError is shown to the user.
 */
public enum AlertType {
    NO_ALERTER,
    DIALOG,
    SCROLL_DIALOG,
    TOAST
}
