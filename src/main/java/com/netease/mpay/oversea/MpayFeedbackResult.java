/*
 * Holds uploadEmail's outcome as a code and a message. Only SUCCESS (0) counts as OK; the other
 * constants name the failure.
 */
package com.netease.mpay.oversea;

/**
 * The answer to uploadEmail.
 */
public class MpayFeedbackResult {
    public static final int SUCCESS = 0;
    public static final int ERR_INVALID_PARAMS = 1;
    public static final int ERR_REQUIRE_LOGIN = 2;
    public static final int ERR_NETWORK = 3;
    public static final int ERR_LOGIN_FAILED = 4;
    public static final int ERR_SERVER_ERROR = 5;

    private final int code;
    private final String message;

    /**
     * A code outside the listed constants is kept as given and simply reads as not OK.
     */
    public MpayFeedbackResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isOK() {
        return code == SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
