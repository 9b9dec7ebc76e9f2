package com.netease.mpay.oversea.storage.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One purchase receipt waiting to be sent to the server.
 */
public class SyncItem implements Serializable {
    public final HashMap<String, String> values;

    public SyncItem(HashMap<String, String> values) {
        // Copied, so later changes to the caller's map do not change the queued receipt.
        this.values = new HashMap<>(values);
    }

    public JSONObject toJson() throws JSONException {
        // Each key becomes a string field of the JSON object.
        return new JSONObject(values);
    }
}
