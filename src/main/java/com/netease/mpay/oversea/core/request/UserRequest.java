/*
 * Fixes the HTTP method to POST and adds the user's device id, user id and token to the items the
 * base request sends.
 */
package com.netease.mpay.oversea.core.request;

import android.content.Context;

import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;

import java.util.ArrayList;

/**
 * A POST on behalf of a logged-in user: it sends the device, the user and the user's token.
 */
public class UserRequest<T> extends BaseRequest<T> {
    private final String deviceId;
    private final String userId;
    private final String token;

    public UserRequest(String path, String deviceId, String userId, String token) {
        // 1 is POST in BaseRequest's method codes.
        super(1, path);
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        // These three go first in the list, before app_channel, language and game_id. A null value
        // is dropped by QueryString, so a request with no token sends no token item at all.
        ArrayList<AuthItem> params = new ArrayList<>();
        params.add(new RequestParam("device_id", deviceId));
        params.add(new RequestParam("user_id", userId));
        params.add(new RequestParam("token", token));
        return params;
    }
}
