package com.netease.mpay.oversea.storage.model;

import com.netease.mpay.oversea.data.Serializer;

import java.util.HashMap;

/**
 * This device as the mpay server knows it: id is the device id the server gave.
 */
public class AccountDetail {
    public String id;
    /**
     * The key of the store that holds this record.
     */
    public String deviceId;
    public String info;

    public byte[] toBytes() {
        HashMap<String, String> map = new HashMap<>();
        map.put("id", id);
        map.put("deviceId", deviceId);
        map.put("info", info);
        // Null fields are stored as null values.
        return Serializer.serialize(map);
    }

    public static AccountDetail parse(byte[] bytes) {
        HashMap<String, String> map = Serializer.toStringMap(bytes);
        // Not a string map: no record. Missing keys leave the fields null.
        if (map == null) {
            return null;
        }
        AccountDetail detail = new AccountDetail();
        detail.id = map.get("id");
        detail.deviceId = map.get("deviceId");
        detail.info = map.get("info");
        return detail;
    }

    @Override
    public String toString() {
        // Prints only the server id, not the key or info.
        return "device:" + id;
    }
}
