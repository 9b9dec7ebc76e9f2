/*
 * Unbinds one channel type from the logged-in user at the unbind endpoint, adding account_type to
 * the parameters the UserRequest base returns. It then reads the answer's user object into a
 * RefreshResult with the account, the types still bound and the bound ids.
 */
package com.netease.mpay.oversea.login.data.request;

import android.content.Context;

import com.netease.mpay.oversea.core.request.UserRequest;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login.data.model.RefreshResult;
import com.netease.mpay.oversea.storage.model.LoginType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Unbinds the account of one type from the user and answers with what stays bound.
 */
public class RefreshAccountRequest extends UserRequest<RefreshResult> {
    private final int accountType;

    public RefreshAccountRequest(String deviceId, String userId, String token, int accountType) {
        super("/api/users/unbind", deviceId, userId, token);
        this.accountType = accountType;
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = super.getParams(context);
        // The int goes as its decimal text; for example, 3 becomes "3".
        params.add(new RequestParam("account_type", "" + accountType));
        return params;
    }

    @Override
    protected RefreshResult parseResult(Context context, JSONObject json) throws JSONException {
        JSONObject user = getJsonObject(json, "user");
        ArrayList<LoginType> types = new ArrayList<>();
        JSONArray array = optArray(user, "bound_account_types");
        // The null check lets an answer without bound_account_types give an empty list instead of
        // failing.
        for (int i = 0; array != null && i < array.length(); i++) {
            types.add(LoginType.fromValue(array.getInt(i)));
        }
        JSONObject ids = optObject(user, "bound_account_ids");
        // The ids stay JSON text, null when absent, so LoginInfo.create can later pick one type's
        // array out of them.
        return new RefreshResult(optString(user, "account"), types, ids == null ? null : ids.toString());
    }
}
