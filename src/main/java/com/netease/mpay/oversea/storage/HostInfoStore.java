/*
 * Persists a list of host entries, encrypted and base64-encoded under the "host" preference key,
 * and picks among them by the sandbox name from the SDK settings. Each public method reads the
 * whole list, changes it in memory and writes it back whole. A missing or undecodable stored value
 * reads as an empty list.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.storage.model.HostEntry;
import com.netease.mpay.oversea.storage.model.HostList;
import com.netease.mpay.oversea.storage2.ExtraPrefStore;

public class HostInfoStore extends ExtraPrefStore {

    public HostInfoStore(Context context, String file) {
        super(context, file);
    }

    /**
     * Each failing step (base64 decode, decrypt, parse) falls back to an empty HostList instead of
     * null. A corrupt value therefore reads like no value, and the next write replaces it.
     */
    private HostList decodeHostList(String content) {
        byte[] cipherText = ByteCodec.decode(content);
        if (null == cipherText) {
            return new HostList();
        }
        byte[] plainText = decrypt(filePath, cipherText);
        if (null == plainText) {
            return new HostList();
        }

        HostList hostList = HostList.parse(plainText);
        if (null == hostList) {
            return new HostList();
        }

        return hostList;
    }

    private void writeHostList(HostList hostList) {
        byte[] cipherText = encrypt(filePath, hostList.toBytes());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        String base64 = ByteCodec.encode(cipherText);
        editor.putString("host", base64);
        editor.apply();
    }

    private HostList readHostList() {
        String content = prefs.getString("host", "");
        if (null != content && !content.equals("")) {
            return decodeHostList(content);
        } else {
            return new HostList();
        }
    }

    /**
     * Returns the first entry whose name equals the current sandbox setting, or null when the list
     * is empty or no name matches.
     */
    public HostEntry getCurrentHost() {
        HostList hostList = readHostList();
        if(null == hostList) {
            hostList = new HostList();
        }

        if (hostList.hosts.isEmpty()) {
            return null;
        }

        for (HostEntry destHost : hostList.hosts) {
            if (destHost.name.equals(SdkManager.getSettings().sandbox)) {
                return destHost;
            }
        }

        return null;
    }

    public void putHost(HostEntry host) {
        if (null == host) {
            return;
        }

        HostList hostList = readHostList();
        if(null == hostList) {
            hostList = new HostList();
        }

        // 相同名字的host先删除 然后再保存
        for (HostEntry destHost : hostList.hosts) {
            if (destHost.name.equals(host.name)) {
                hostList.hosts.remove(destHost);
                // The break ends the loop before it iterates the list again after removal, which
                // would otherwise throw ConcurrentModificationException.
                break;
            }
        }

        // The replacement goes to the end of the list, so putHost also moves an existing entry to
        // the last position.
        hostList.hosts.add(host);
        writeHostList(hostList);
    }

    public void removeCurrentHost() {
        HostList hostList = readHostList();
        if(null == hostList) {
            hostList = new HostList();
        }

        // Only the first entry whose name matches the sandbox setting is removed.
        for (HostEntry destHost : hostList.hosts) {
            if (destHost.name.equals(SdkManager.getSettings().sandbox)) {
                hostList.hosts.remove(destHost);
                break;
            }
        }
        // The list is written back even when nothing matched, which also rewrites the version key.
        writeHostList(hostList);
    }
}
