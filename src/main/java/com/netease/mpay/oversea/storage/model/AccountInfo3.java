/*
 * Holds four device-side flags for a game and the set of user ids marked bound, and turns them
 * into a string map for storage and back; AccountInfoTask encrypts and stores these bytes.
 */
package com.netease.mpay.oversea.storage.model;

import android.text.TextUtils;

import com.netease.mpay.oversea.data.Serializer;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Per-game flags kept on the device, and the user ids already marked bound.
 */
public class AccountInfo3 {
    public boolean enabled = true;
    public boolean debug;
    public boolean autoUpdate = true;
    public boolean strictMode;
    private HashSet<String> boundIds = new HashSet<>();

    public boolean isBound(String userId) {
        return boundIds.contains(userId);
    }

    public void setBound(String userId, boolean bound) {
        if (bound) {
            boundIds.add(userId);
        } else {
            boundIds.remove(userId);
        }
    }

    public void clear() {
        boundIds.clear();
    }

    public byte[] toBytes() {
        HashMap<String, String> map = new HashMap<>();
        map.put("enabled", "" + enabled);
        map.put("debug", "" + debug);
        map.put("autoUpdate", "" + autoUpdate);
        map.put("strictMode", "" + strictMode);
        // Ids are joined with commas in HashSet order; for example, {u1, u2} may be stored as
        // "u2,u1".
        map.put("bound", TextUtils.join(",", boundIds));
        return Serializer.serialize(map);
    }

    public static AccountInfo3 parse(byte[] bytes) {
        HashMap<String, String> map = Serializer.toStringMap(bytes);
        if (map == null) {
            return null;
        }
        AccountInfo3 info = new AccountInfo3();
        // Boolean.parseBoolean gives false for a missing key, so a stored map without enabled or
        // autoUpdate loads them as false, not as their true defaults.
        info.enabled = Boolean.parseBoolean(map.get("enabled"));
        info.debug = Boolean.parseBoolean(map.get("debug"));
        info.autoUpdate = Boolean.parseBoolean(map.get("autoUpdate"));
        info.strictMode = Boolean.parseBoolean(map.get("strictMode"));
        // TextUtils.split returns no items for an empty string, so an empty bound value leaves the
        // set empty instead of adding an empty id.
        for (String id : TextUtils.split(map.get("bound") == null ? "" : map.get("bound"), ",")) {
            info.boundIds.add(id);
        }
        return info;
    }
}
