/*
 * Posts the device id and the guest token to the guest check endpoint, and turns the answer into a
 * SuccessResult that only says whether the server reported success.
 */
package com.netease.mpay.oversea.login.data.request;

import android.content.Context;

import com.netease.mpay.oversea.core.request.BaseRequest;
import com.netease.mpay.oversea.data.model.account.SuccessResult;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks whether the guest with this token has a migrate password, so that it can move to another
 * device.
 */
public class BindCodeRequest extends BaseRequest<SuccessResult> {
    private final String deviceId;
    private final String token;

    public BindCodeRequest(String deviceId, String token) {
        super(1, "/api/users/guest/check");
        this.deviceId = deviceId;
        this.token = token;
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = new ArrayList<>();
        params.add(new RequestParam("device_id", deviceId));
        params.add(new RequestParam("token", token));
        return params;
    }

    @Override
    protected SuccessResult parseResult(Context context, JSONObject json) {
        // optBoolean yields false when success is missing or not a boolean, so an answer without
        // the field reads as a negative answer.
        return new SuccessResult(json.optBoolean("success"));
    }
}
