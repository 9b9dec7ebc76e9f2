// Stand-in for the DMM OLG ID SDK: the answer of getting the OLG id.
package com.dmm.android.sdk.olgid;

import org.json.JSONObject;

public class DmmOlgIdResult {
    public enum ErrorKind {
        CheckUserError,
        RequireLogin,
        AccessTokenExpired,
        NotPublishedIntSession,
        OlgIdValidityError
    }

    private final JSONObject callbackResponseBody;
    private final ErrorKind errorKind;
    private final int errorCode;

    DmmOlgIdResult(JSONObject callbackResponseBody, ErrorKind errorKind, int errorCode) {
        this.callbackResponseBody = callbackResponseBody;
        this.errorKind = errorKind;
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return callbackResponseBody != null;
    }

    public JSONObject getCallbackResponseBody() {
        return callbackResponseBody;
    }

    public ErrorKind getErrorKind() {
        return errorKind;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
