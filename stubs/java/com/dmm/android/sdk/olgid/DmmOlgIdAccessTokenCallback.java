// Stand-in for the DMM OLG ID SDK: the callback of publishing a session.
package com.dmm.android.sdk.olgid;

public interface DmmOlgIdAccessTokenCallback {
    enum Kind {
        INTERNAL_SESSION
    }

    enum ErrorKind {
        ACCESS_TOKEN_EXPIRED,
        REQUIRE_LOGIN
    }

    void onSuccess(DmmOlgId dmmOlgId, Kind kind);

    void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind);

    void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String errorCode, String errorMessage);
}
