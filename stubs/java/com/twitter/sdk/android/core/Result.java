// Stand-in for the Twitter SDK (Twitter Kit): a successful outcome and its data.
package com.twitter.sdk.android.core;

public class Result<T> {
    /**
     * Twitter Kit's Result also carries the HTTP response.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
