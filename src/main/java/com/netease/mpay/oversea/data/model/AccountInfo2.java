/*
 * Keeps one owner's last user and login type code in Java-serialized form, as a map of strings.
 * toBytes writes the record and parse reads it back.
 */
package com.netease.mpay.oversea.data.model;

import com.netease.mpay.oversea.data.Serializer;

import java.util.HashMap;

/**
 * The last user and login type code of one owner (game), kept to survive a cleared login.
 */
public class AccountInfo2 {
    public final String ownerId;
    public final String userId;
    public final int loginType;

    public AccountInfo2(String ownerId, String userId, int loginType) {
        this.ownerId = ownerId;
        this.userId = userId;
        this.loginType = loginType;
    }

    public byte[] toBytes() {
        HashMap<String, String> map = new HashMap<>();
        map.put("ownerId", ownerId);
        map.put("userId", userId);
        // Every value is a string, so the map passes Serializer.toStringMap when it is read back.
        map.put("loginType", "" + loginType);
        return Serializer.serialize(map);
    }

    public static AccountInfo2 parse(byte[] bytes) {
        HashMap<String, String> map = Serializer.toStringMap(bytes);
        // Bytes that are null, unreadable, not a string map, or have no ownerId give null.
        if (map == null || map.get("ownerId") == null) {
            return null;
        }
        // A missing or non-numeric loginType makes Integer.parseInt throw NumberFormatException.
        return new AccountInfo2(map.get("ownerId"), map.get("userId"), Integer.parseInt(map.get("loginType")));
    }

    @Override
    public String toString() {
        return ownerId + ":" + userId + ":" + loginType;
    }
}
