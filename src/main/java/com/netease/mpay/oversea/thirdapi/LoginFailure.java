/*
 * Describes why a third-party login failed: a kind, an optional integer code and an optional
 * message. setMessage returns the same object so it can be chained onto the constructor.
 */
package com.netease.mpay.oversea.thirdapi;

public class LoginFailure {
    public enum FailureKind {
        LOGIN_FAILED,
        LOGIN_CANCEL
    }

    public FailureKind kind;
    public Integer code;
    public String message;

    public LoginFailure(FailureKind kind) {
        this(kind, null);
    }

    public LoginFailure(FailureKind kind, Integer code) {
        this.kind = kind;
        this.code = code;
    }

    public LoginFailure setMessage(String message) {
        this.message = message;
        return this;
    }
}
