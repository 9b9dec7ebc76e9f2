// Stand-in for Google Play services: the result of a call, which the stand-in has at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    protected final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
