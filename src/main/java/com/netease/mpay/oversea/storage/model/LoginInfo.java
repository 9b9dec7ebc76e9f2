package com.netease.mpay.oversea.storage.model;

import android.text.TextUtils;

import com.netease.mpay.oversea.data.Serializer;
import com.netease.mpay.oversea.login.LoginScene;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The stored login of one game: who is logged in, with which channel, and the accounts bound to it.
 */
public class LoginInfo {
    public String userId;
    public String token;
    public String loginToken;
    public String account;
    public LoginType loginType = LoginType.UNKNOWN;
    /**
     * JSON object of bound ids per type code, as the server sends it.
     */
    public String boundAccountIds;
    /**
     * Order is kept through toBytes and parse. build takes the first entry as the channel when the
     * type is unknown.
     */
    public ArrayList<LoginType> boundAccountTypes = new ArrayList<>();
    public String confirmMessage;
    public String guestAccount;
    public boolean refreshable;
    /**
     * Starts true, so a newly built login is usable once it has a user id.
     */
    public boolean sessionValid = true;
    public boolean cleared;

    /**
     * Logged out, or no user at all.
     */
    public boolean isExpired() {
        return cleared || TextUtils.isEmpty(userId);
    }

    public boolean isUsable() {
        return !isExpired() && sessionValid;
    }

    /**
     * Each check builds on the one before: valid implies usable, and usable implies not expired.
     */
    public boolean isValid() {
        return isUsable() && !TextUtils.isEmpty(token);
    }

    /**
     * Marks the session usable again before it is renewed.
     */
    public void refresh() {
        sessionValid = true;
    }

    /**
     * The ids bound for one type code, as JSON array text; empty when there are none.
     */
    public static String create(int type, String boundAccountIds) {
        // Example: with {"3":["a","b"]} and type 3 this gives ["a","b"]. Null or malformed text,
        // or no array for the type, gives the empty string.
        try {
            return new JSONObject(boundAccountIds).getJSONArray("" + type).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Whether id is one of the ids in the JSON array text that create gives.
     */
    public static boolean containsId(String ids, String id) {
        // Ids are compared as strings, so numeric entries match their decimal text. Null or
        // malformed text gives false.
        try {
            JSONArray array = new JSONArray(ids);
            for (int i = 0; i < array.length(); i++) {
                if (array.getString(i).equals(id)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public byte[] toBytes() {
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("token", token);
        map.put("loginToken", loginToken);
        map.put("account", account);
        map.put("loginType", "" + loginType.getValue());
        map.put("boundAccountIds", boundAccountIds);
        // Stored as comma-joined type codes, e.g. "1,3", with no trailing comma.
        StringBuilder types = new StringBuilder();
        for (LoginType t : boundAccountTypes) {
            types.append(types.length() > 0 ? "," : "").append(t.getValue());
        }
        map.put("boundAccountTypes", types.toString());
        map.put("confirmMessage", confirmMessage);
        map.put("guestAccount", guestAccount);
        map.put("refreshable", "" + refreshable);
        map.put("sessionValid", "" + sessionValid);
        map.put("cleared", "" + cleared);
        return Serializer.serialize(map);
    }

    /**
     * Null when the bytes are not a stored login.
     */
    public static LoginInfo parse(byte[] bytes) {
        HashMap<String, String> map = Serializer.toStringMap(bytes);
        // loginType is the one key required. Other missing keys leave fields null or false.
        if (map == null || map.get("loginType") == null) {
            return null;
        }
        LoginInfo info = new LoginInfo();
        info.userId = map.get("userId");
        info.token = map.get("token");
        info.loginToken = map.get("loginToken");
        info.account = map.get("account");
        info.loginType = LoginType.fromValue(Integer.parseInt(map.get("loginType")));
        info.boundAccountIds = map.get("boundAccountIds");
        for (String t : TextUtils.split(map.get("boundAccountTypes"), ",")) {
            info.boundAccountTypes.add(LoginType.fromValue(Integer.parseInt(t)));
        }
        info.confirmMessage = map.get("confirmMessage");
        info.guestAccount = map.get("guestAccount");
        info.refreshable = Boolean.parseBoolean(map.get("refreshable"));
        info.sessionValid = Boolean.parseBoolean(map.get("sessionValid"));
        info.cleared = Boolean.parseBoolean(map.get("cleared"));
        return info;
    }

    @Override
    public String toString() {
        return "uid:" + userId + ", type:" + loginType + ", account:" + account + ", bound:" + boundAccountTypes
                + ", cleared:" + cleared;
    }

    /**
     * Builds a login from a server answer; withBase keeps what the server does not send.
     */
    public static class AccountInfoBuilder {
        private final LoginInfo info = new LoginInfo();

        public AccountInfoBuilder(String userId, String token, String loginToken, String account, LoginType loginType,
                                  String boundAccountIds, ArrayList<LoginType> boundAccountTypes) {
            info.userId = userId;
            info.token = token;
            info.loginToken = loginToken;
            info.account = account;
            // A null type becomes UNKNOWN, so build can still take one from the bound types.
            info.loginType = loginType == null ? LoginType.UNKNOWN : loginType;
            info.boundAccountIds = boundAccountIds;
            if (boundAccountTypes != null) {
                info.boundAccountTypes.addAll(boundAccountTypes);
            }
        }

        /**
         * Only these three fields are copied; the ids, token and bound data come from the server
         * answer. Calling withScene afterwards overrides refreshable.
         */
        public AccountInfoBuilder withBase(LoginInfo base) {
            if (base != null) {
                info.confirmMessage = base.confirmMessage;
                info.guestAccount = base.guestAccount;
                info.refreshable = base.refreshable;
            }
            return this;
        }

        /**
         * A login restored at start can later renew its channel credentials in the background.
         */
        public AccountInfoBuilder withScene(LoginScene scene) {
            info.refreshable = scene == LoginScene.AUTO_LOGIN;
            return this;
        }

        public AccountInfoBuilder withLoginType(LoginType loginType) {
            if (loginType != null) {
                info.loginType = loginType;
            }
            return this;
        }

        /**
         * A login of no known channel (a migrate code) takes the first channel bound to it.
         */
        public LoginInfo build() {
            if (info.loginType == LoginType.UNKNOWN && !info.boundAccountTypes.isEmpty()) {
                info.loginType = info.boundAccountTypes.get(0);
            }
            // A guest login records its own account as guestAccount. Other types keep whatever
            // withBase copied, or null.
            if (info.loginType == LoginType.GUEST) {
                info.guestAccount = info.account;
            }
            return info;
        }
    }
}
