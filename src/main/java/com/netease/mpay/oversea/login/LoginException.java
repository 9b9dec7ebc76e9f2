package com.netease.mpay.oversea.login;

/**
 * A failed step of a login task; code is the error's code when the exception is made.
 */
public class LoginException extends Exception {
    public final int code;

    private final LoginError error;

    public LoginException(LoginError error) {
        super(error != null ? error.message : null);
        // A null error becomes a default LoginError, so getError never returns null. The message
        // then stays null.
        this.error = error != null ? error : new LoginError();
        this.code = this.error.code;
    }

    public LoginError getError() {
        return error;
    }

    /**
     * The request did not reach the server or got no readable answer.
     */
    public static class LoginFailure extends LoginException {
        public LoginFailure(LoginError error) {
            super(error);
        }
    }
}
