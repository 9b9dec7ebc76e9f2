/*
 * Fetches the user-center configuration for a device, adding a user and token when both are
 * present. It turns the user_center.entrance array into a UserCenterConfig whose entrances keep
 * the response order.
 */
package com.netease.mpay.oversea.config;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.core.request.BaseRequest;

public class UserCenterConfigRequest extends BaseRequest {
    String deviceId;
    String userId;
    String token;

    public UserCenterConfigRequest(String deviceId, String userId, String token) {
        super(0, "/api/games/user_center/config");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    protected UserCenterConfig parseUserCenter(Context context, JSONObject resultJson) throws JSONException {
        // getJSONObject throws JSONException when user_center is missing, and that exception
        // propagates out of parseResult.
        JSONObject userCenterJson = resultJson.getJSONObject("user_center");
        JSONArray entrancesJson = userCenterJson != null ? userCenterJson.optJSONArray("entrance") : null;

        UserCenterConfig config = new UserCenterConfig();
        // A missing entrance array gives zero iterations and an empty config. An element that is
        // not an object throws, and items that parse to null because they lack a key are skipped.
        int total = entrancesJson != null ? entrancesJson.length() : 0;
        for (int idx = 0; idx < total; idx++) {
            UserCenterConfig.EntranceItem item = UserCenterConfig.EntranceItem.parse(entrancesJson.getJSONObject(idx));
            if (item!=null) {
                config.addEntrance(item);
            }
        }

        return config;

    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = new ArrayList<AuthItem>();
        params.add(new RequestParam("device_id", deviceId));
        // user_id and token are sent together only when both are non-empty; otherwise only
        // device_id is sent.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
            params.add(new RequestParam("user_id", userId));
            params.add(new RequestParam("token", token));
        }
        return params;
    }

    @Override
    protected Object parseResult(Context context, JSONObject resultJson) throws JSONException {
        return parseUserCenter(context, resultJson);
    }
}
