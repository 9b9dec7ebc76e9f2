/*
 * Posts the queued receipts as one JSON array string to the items sync endpoint, along with the
 * parameters UserRequest builds. The answer is reduced to a VerifyResponse holding its id.
 */
package com.netease.mpay.oversea.task.api;

import android.content.Context;

import com.netease.mpay.oversea.core.request.UserRequest;
import com.netease.mpay.oversea.core.request.VerifyResponse;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Sends the queued purchase receipts, a JSON array, for the user.
 */
public class ItemSyncRequest extends UserRequest<VerifyResponse> {
    private final String items;

    public ItemSyncRequest(String deviceId, String userId, String token, String items) {
        super("/api/items/sync", deviceId, userId, token);
        this.items = items;
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = super.getParams(context);
        params.add(new RequestParam("items", items));
        return params;
    }

    @Override
    protected VerifyResponse parseResult(Context context, JSONObject json) {
        // The id is read with optString and this method declares no JSONException, so an answer
        // without an id still produces a VerifyResponse.
        return new VerifyResponse(optString(json, "id"));
    }
}
