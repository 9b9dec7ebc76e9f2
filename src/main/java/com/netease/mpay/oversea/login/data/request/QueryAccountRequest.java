/*
 * Sends the device id, the guest token and the migrate password the player typed to the
 * migrate_code endpoint. The answer's id builds the VerifyResponse, and its message, the migrate
 * code, is attached afterwards, so callers read the code from response.message.
 */
package com.netease.mpay.oversea.login.data.request;

import android.content.Context;

import com.netease.mpay.oversea.core.request.BaseRequest;
import com.netease.mpay.oversea.core.request.VerifyResponse;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Checks a guest's migrate password; the answer's message is the migrate code.
 */
public class QueryAccountRequest extends BaseRequest<VerifyResponse> {
    private final String deviceId;
    private final String token;
    private final String password;

    public QueryAccountRequest(String deviceId, String token, String password) {
        super(1, "/api/users/guest/migrate_code");
        this.deviceId = deviceId;
        this.token = token;
        this.password = password;
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = new ArrayList<>();
        params.add(new RequestParam("device_id", deviceId));
        params.add(new RequestParam("token", token));
        params.add(new RequestParam("password", password));
        return params;
    }

    @Override
    protected VerifyResponse parseResult(Context context, JSONObject json) throws JSONException {
        VerifyResponse response = new VerifyResponse(getString(json, "id"));
        // The message is set after construction because VerifyResponse is built from the id alone.
        response.message = optString(json, "message");
        return response;
    }
}
