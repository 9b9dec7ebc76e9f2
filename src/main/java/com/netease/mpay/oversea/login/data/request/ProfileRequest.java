/*
 * Asks the server to open a browser login session for one device id, and wraps the returned url
 * and login_code into a ProfileInfo naming the page to open and the code of the session.
 */
package com.netease.mpay.oversea.login.data.request;

import android.content.Context;

import com.netease.mpay.oversea.core.request.BaseRequest;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login.data.model.ProfileInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Opens a browser login session for this device.
 */
public class ProfileRequest extends BaseRequest<ProfileInfo> {
    private final String deviceId;

    public ProfileRequest(String deviceId) {
        super(1, "/api/users/login/browser/session");
        this.deviceId = deviceId;
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = new ArrayList<>();
        params.add(new RequestParam("device_id", deviceId));
        return params;
    }

    @Override
    protected ProfileInfo parseResult(Context context, JSONObject json) throws JSONException {
        // Both fields are read with getString, and this method declares JSONException.
        return new ProfileInfo(getString(json, "url"), getString(json, "login_code"));
    }
}
