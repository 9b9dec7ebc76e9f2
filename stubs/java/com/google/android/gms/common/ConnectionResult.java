// Stand-in for Google Play services: the result of connecting a GoogleApiClient.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The stand-in has no screen that resolves a failed connection. */
    public boolean hasResolution() {
        return false;
    }
}
