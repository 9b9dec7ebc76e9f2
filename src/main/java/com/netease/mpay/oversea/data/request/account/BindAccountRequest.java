/*
 * Sends a bind or login request whose endpoint path and extra parameters come from a LoginRequest,
 * and parses the response's user object into an AccountInfo2. The static parse turns a raw JSON
 * string into the same result outside the request cycle.
 */
package com.netease.mpay.oversea.data.request.account;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.core.request.BaseRequest;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BindAccountRequest extends BaseRequest {
    private String deviceId;
    private String bindUserId;
    private String bindUserToken;
    private LoginScene scene;
    private String originUserId;
    LoginRequest params;

    public BindAccountRequest(String deviceId, LoginRequest params) {
        // With no LoginRequest the path is empty and every bind field stays null, so getParams
        // then sends only device_id.
        super(1, params != null ? params.provider.path : "");
        this.params = params;
        if (this.params != null) {
            // The LoginRequest's secret, key, loginType and label are stored here as the bind
            // token, bind user id, scene and origin user id.
            this.bindUserToken = params.secret;
            this.bindUserId = params.key;
            this.scene = params.loginType;
            this.deviceId = deviceId;

            this.originUserId = params.label;
        }
    }

    /**
     * Returns null for an empty string or malformed JSON; parse errors are logged, not thrown.
     */
    public static AccountInfo2 parse(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            JSONObject rootJson = (JSONObject) new JSONTokener(jsonString).nextValue();

            return parseResult(rootJson);
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return null;
    }

    private static AccountInfo2 parseResult(JSONObject rootJson) throws JSONException {
        JSONObject userJson = getJsonObject(rootJson, "user");

        JSONArray accountTypesArray = optArray(userJson, "bound_account_types");
        ArrayList<LoginType> accountTypes = new ArrayList<>();
        LoginType.UNKNOWN.getValue();
        if (accountTypesArray != null) {
            for (int i = 0; i < accountTypesArray.length(); i++) {
                // Each UNKNOWN removes the earlier UNKNOWN and is appended again, so it ends up
                // last. For example, codes mapping to GOOGLE, UNKNOWN, FACEBOOK, UNKNOWN yield
                // [GOOGLE, FACEBOOK, UNKNOWN]. A missing array gives an empty list, not null.
                LoginType accountTypeCode = LoginType.fromValue(accountTypesArray.getInt(i));
                // keep at most one UNKNOWN entry
                if (LoginType.UNKNOWN == accountTypeCode) {
                    accountTypes.remove(LoginType.UNKNOWN);
                }
                accountTypes.add(accountTypeCode);
            }
        }

        JSONObject bindingInfo = optObject(userJson, "bound_account_ids");
        String boundAccountIds = null;
        if (bindingInfo != null) {
            // The bound ids object is kept as raw JSON text rather than parsed further.
            boundAccountIds = bindingInfo.toString();
        }

        // confirm_message is read from the root object, not the user object, and comes back empty
        // when absent.
        String confirmMessage = rootJson.optString("confirm_message");

        // Any nonzero notify_guest_bind counts as true; a missing key reads as 0, so false.
        int notifyGuestBind = userJson.optInt("notify_guest_bind", 0);

        return new AccountInfo2(
                getString(userJson, "id"),
                getString(userJson, "account"),
                getString(userJson, "login_token"),
                getString(userJson, "token"),
                confirmMessage,
                boundAccountIds,
                notifyGuestBind != 0,
                accountTypes);
    }

    @Override
    protected AccountInfo2 parseResult(Context context, JSONObject json) throws JSONException {
        return parseResult(json);
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = new ArrayList<>();
        // Parameters are sent in this order: device_id, the LoginRequest's own entries, the bind
        // pair only when both id and token are non-empty, scene when its value is non-empty, and
        // origin_user_id when present.
        params.add(new RequestParam("device_id", deviceId));

        if (this.params != null) {
            params.addAll(this.params.entries);
        }

        if (!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)) {
            params.add(new RequestParam("bind_user_id", bindUserId));
            params.add(new RequestParam("bind_user_token", bindUserToken));
        }
        if (this.scene != null && !TextUtils.isEmpty(this.scene.value)) {
            params.add(new RequestParam("scene", this.scene.value));
        }
        if (!TextUtils.isEmpty(this.originUserId)) {
            params.add(new RequestParam("origin_user_id", this.originUserId));
        }

        return params;
    }
}
