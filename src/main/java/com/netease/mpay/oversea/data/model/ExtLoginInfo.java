/*
 * Keeps a login's owner, account name, user, login type and logged-out flag in Java-serialized
 * form, as a map of strings. toBytes writes the record and parse rebuilds it through
 * LoginType.fromValue.
 */
package com.netease.mpay.oversea.data.model;

import com.netease.mpay.oversea.data.Serializer;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.HashMap;

/**
 * The part of a login kept in the file backup: who, with which type, and whether logged out.
 */
public class ExtLoginInfo {
    public final String ownerId;
    public final String accountName;
    public final String userId;
    public final LoginType loginType;
    public final boolean cleared;

    public ExtLoginInfo(String ownerId, String accountName, String userId, LoginType loginType, boolean cleared) {
        this.ownerId = ownerId;
        this.accountName = accountName;
        this.userId = userId;
        // A null type becomes UNKNOWN, so toBytes can always call getValue.
        this.loginType = loginType == null ? LoginType.UNKNOWN : loginType;
        this.cleared = cleared;
    }

    public byte[] toBytes() {
        HashMap<String, String> map = new HashMap<>();
        map.put("ownerId", ownerId);
        map.put("accountName", accountName);
        map.put("userId", userId);
        // The type is stored by its numeric value and turned back into a LoginType by fromValue in
        // parse.
        map.put("loginType", "" + loginType.getValue());
        map.put("cleared", "" + cleared);
        return Serializer.serialize(map);
    }

    public static ExtLoginInfo parse(byte[] bytes) {
        HashMap<String, String> map = Serializer.toStringMap(bytes);
        if (map == null || map.get("ownerId") == null) {
            // Bytes that are null, unreadable, not a string map, or have no ownerId give null.
            return null;
        }
        return new ExtLoginInfo(map.get("ownerId"), map.get("accountName"), map.get("userId"),
                LoginType.fromValue(Integer.parseInt(map.get("loginType"))), Boolean.parseBoolean(map.get("cleared")));
    }
}
