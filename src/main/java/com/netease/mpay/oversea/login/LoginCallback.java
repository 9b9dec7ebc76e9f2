package com.netease.mpay.oversea.login;

/**
 * The result of a login task, on the main thread.
 */
public interface LoginCallback<T> {
    void onSuccess(T data);

    void onFailure(int code, LoginError error);
}
