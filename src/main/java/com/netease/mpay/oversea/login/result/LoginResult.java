package com.netease.mpay.oversea.login.result;

import com.netease.mpay.oversea.login.LoginError;

/**
 * The outcome of a login task: data on success, code and error on failure.
 */
public class LoginResult<D> {
    public boolean succeeded;
    public D data;
    public int code;
    public LoginError error;

    /**
     * Leaves code and error as they were; read succeeded before trusting the other fields.
     */
    public LoginResult<D> success(D data) {
        this.succeeded = true;
        this.data = data;
        return this;
    }

    /**
     * Leaves data as it was, so a reused result can hold stale data after failure.
     */
    public LoginResult<D> failure(int code, LoginError error) {
        this.succeeded = false;
        this.code = code;
        this.error = error;
        return this;
    }
}
