/*
 * Wraps the picked host entries so the whole list serializes as one value.
 */
package com.netease.mpay.oversea.storage.model;

import com.netease.mpay.oversea.data.Serializer;

import java.util.ArrayList;

public class HostList {
    public ArrayList<HostEntry> hosts = new ArrayList<>();

    public byte[] toBytes() {
        return Serializer.serialize(hosts);
    }

    public static HostList parse(byte[] bytes) {
        Object obj = Serializer.deserialize(bytes);
        // A stored value that is not a list, or that toTypedList turns into null, makes parse
        // return null.
        ArrayList<HostEntry> hosts = obj instanceof ArrayList ? Serializer.toTypedList((ArrayList<?>) obj, HostEntry.class) : null;
        if (hosts == null) {
            return null;
        }
        HostList list = new HostList();
        list.hosts = hosts;
        return list;
    }
}
