/*
 * Fetches a user's bound accounts using the device id, user id and token. It turns the response's
 * user.bound_accounts object into a UserInfo with one entry per login type key.
 */
package com.netease.mpay.oversea.data.request.account;

import android.content.Context;

import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.core.request.BaseRequest;
import com.netease.mpay.oversea.login.data.model.UserInfo;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoRequest extends BaseRequest {
    String deviceId;
    String userId;
    String token;

    public UserInfoRequest(String deviceId, String userId, String token) {
        super(0, "/api/games/user/info");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    protected UserInfo parseResult(Context context, JSONObject json) throws JSONException{
        JSONObject user = json.optJSONObject("user");

        // A missing user or bound_accounts object yields an empty UserInfo, not null.
        JSONObject boundAccounts = null;
        if(user!=null){
            boundAccounts = user.optJSONObject("bound_accounts");
        }

        // Shared across all keys, so each entry receives the ids collected so far. With keys "1"
        // then "2", the first gets {"1":[...]} and the second gets both; the order follows
        // JSONObject key iteration.
        JSONObject ids = new JSONObject();

        UserInfo userInfo = new UserInfo();
        if(boundAccounts!=null){
            Iterator<String> types = boundAccounts.keys();
            while(types.hasNext()){
                String type = types.next();
                JSONObject accountDetail = boundAccounts.optJSONObject(type);
                String nickname = null;
                if(accountDetail!=null){
                    // nickname is empty when the detail lacks it, and null when the detail itself
                    // is missing.
                    nickname = accountDetail.optString("nickname");
                }

                JSONArray account = accountDetail != null ? accountDetail.optJSONArray("ids") : null;
                if(account!=null){
                    ids.put(type, account);
                }

                // Each key must be a decimal integer string, otherwise Integer.valueOf throws
                // NumberFormatException; the parsed value is then mapped with LoginType.fromValue.
                userInfo.addBoundAccount(
                        LoginType.fromValue(Integer.valueOf(type)),
                        ids.toString(),
                        new UserInfo.BoundAccount(nickname));
            }
        }

        return userInfo;
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = new ArrayList<>();
        params.add(new RequestParam("device_id", deviceId));
        params.add(new RequestParam("user_id", userId));
        params.add(new RequestParam("token", token));

        return params;
    }
}
