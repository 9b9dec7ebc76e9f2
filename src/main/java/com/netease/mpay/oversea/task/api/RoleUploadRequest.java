/*
 * Uploads one role's info for a signed-in user to the roles upload path and turns the server's
 * "data" object into a string map. getParams adds role_id and role_info to the parameters the base
 * user request builds. parseResult copies each key of "data" with its value read by optString,
 * which turns numbers and nested objects into their string form.
 */
package com.netease.mpay.oversea.task.api;

import android.content.Context;

import com.netease.mpay.oversea.core.request.UserRequest;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sends the user's role info, a JSON object, for one role.
 */
public class RoleUploadRequest extends UserRequest<RoleUploadResponse> {
    private final String roleId;
    private final String roleInfo;

    public RoleUploadRequest(String deviceId, String userId, String token, String roleId, String roleInfo) {
        super("/api/roles/upload", deviceId, userId, token);
        this.roleId = roleId;
        this.roleInfo = roleInfo;
    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = super.getParams(context);
        params.add(new RequestParam("role_id", roleId));
        params.add(new RequestParam("role_info", roleInfo));
        return params;
    }

    @Override
    protected RoleUploadResponse parseResult(Context context, JSONObject json) {
        RoleUploadResponse response = new RoleUploadResponse();
        JSONObject data = optObject(json, "data");
        // When "data" is missing, the iterator stays null, so the loop never runs and the response
        // holds an empty map instead of failing.
        for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            response.data.put(key, data.optString(key));
        }
        return response;
    }
}
