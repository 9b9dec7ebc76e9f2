package com.netease.mpay.oversea.core.request;

/**
 * An answer that carries an id, and whether the server accepted the request.
 */
public class VerifyResponse extends BaseResult {
    public final String id;
    /**
     * Counts as accepted until a parser sets it to false.
     */
    public boolean success = true;
    public String message;

    public VerifyResponse(String id) {
        this.id = id;
    }
}
