/*
 * Keeps one AccountDetail record for the current device id, encrypted and base64-encoded under the
 * "dev" preference key, and mirrors it into a file-backed list of records keyed by device id.
 * Reads check the in-memory copy first, then the preference. When the preference is empty, they
 * fall back to the file list and write any restored record back to both stores. Saves and clears
 * change the preference and then the file list, so the two stay in step. The nested file class
 * encrypts with the outer store's filePath, so its owner must be set before any of its methods
 * run.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.data.Serializer;
import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage2.FileCacheStore;
import com.netease.mpay.oversea.storage2.LoginPrefStore;
import com.netease.mpay.oversea.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceInfoStore extends LoginPrefStore {
    /**
     * Process-wide single instance. reset clears it, so the next getInstance call builds a fresh
     * store.
     */
    private static DeviceInfoStore instance = null;

    private AccountDetail deviceInfo;
    private DeviceInfoFile fileStore;

    private DeviceInfoStore(Context context, String deviceId) {
        super(context, deviceId);
        // Passes the deviceId field held by the superclass, not the raw constructor argument.
        fileStore = new DeviceInfoFile(context, this.deviceId);
        // Set right after construction because DeviceInfoFile encrypts and decrypts with
        // owner.filePath, and a null owner would fail on the first save or load.
        fileStore.owner = this;
    }

    /**
     * Reverses saveDeviceInfo: base64 text becomes cipher bytes, which are decrypted with filePath
     * and then parsed. It returns null for empty text, or when decryption or parsing yields null.
     */
    private AccountDetail decodeDeviceInfo(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        byte[] cipherText = ByteCodec.decode(content);

        final byte[] bytes = decrypt(filePath, cipherText);
        if (bytes == null) return null;
        AccountDetail deviceInfo = AccountDetail.parse(bytes);
        if (deviceInfo == null) return null;
        // The id is assigned after parsing, so the result carries this store's deviceId whatever
        // the stored bytes held.
        deviceInfo.deviceId = deviceId;
        Logger.logSection("loadDeviceInfo", deviceInfo);

        return deviceInfo;
    }

    /**
     * Creation is guarded by the class lock. Once the instance exists, later calls return the same
     * object and ignore their context and deviceId arguments.
     */
    public static DeviceInfoStore getInstance(Context context, String deviceId) {
        synchronized (DeviceInfoStore.class) {
            if (null == instance) {
                instance = new DeviceInfoStore(context, deviceId);
            }
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public void saveDeviceInfo(AccountDetail info) {
        Logger.logSection("saveDeviceInfo", info);
        if (info == null) {
            return;
        }

        // The cache is updated before writing, so getDeviceInfo returns this object even before
        // the asynchronous apply has finished.
        deviceInfo = info;

        byte[] cipherText = encrypt(filePath, info.toBytes());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        String base64 = ByteCodec.encode(cipherText);
        editor.putString("dev", base64);
        editor.apply();

        // deviceId is set after the preference bytes are built, so it is guaranteed only on the
        // object handed to the file list, which matches entries by deviceId.
        info.deviceId = deviceId;
        fileStore.updateDeviceInfo(info);
    }

    public AccountDetail getDeviceInfo() {
        if (null != deviceInfo) {
            return deviceInfo;
        }

        String content = prefs.getString("dev", "");
        if (TextUtils.isEmpty(content)) {
            deviceInfo = fileStore.restoreFromBackup();
            if (null != deviceInfo) {
                // Re-saving writes the restored record into the preference and replaces its entry
                // in the file list, so the next cold read takes the preference path.
                saveDeviceInfo(deviceInfo);
            }
            return deviceInfo;
        }

        // A failed decode leaves the cache null, so the next call decodes the preference again
        // instead of consulting the backup.
        deviceInfo = decodeDeviceInfo(content);

        return deviceInfo;
    }

    /**
     * Drops the cache, the preference entry and this device's entry in the file list. Entries for
     * other device ids in the file list stay.
     */
    public void clearDeviceInfo() {
        Logger.logSection("wipeDevInfo");

        deviceInfo = null;

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("dev");
        editor.apply();

        fileStore.removeDeviceInfo();
    }

    /**
     * File-backed list of device records for all device ids. Each operation loads the whole list,
     * edits it in memory and saves it whole.
     */
    static class DeviceInfoFile extends FileCacheStore {
        private DeviceInfoStore owner;

        public DeviceInfoFile(Context context, String deviceId) {
            super(context, deviceId, "oversea5649352438464028632", false);
        }

        private void saveList(DeviceInfoList list) {
            Logger.logSection("save device", list);

            if (list == null) {
                return;
            }

            // Encryption uses the owning store's file path.
            save(encrypt(owner.filePath, list.toBytes()));
        }

        /**
         * Returns null when there is no cache or parseList rejects the bytes. readCache is called
         * once for the check and again for the data.
         */
        private DeviceInfoList loadList() {
            DeviceInfoList list = null;

            if (null != readCache()) {
                byte[] bytes = decrypt(owner.filePath, readCache());
                list = DeviceInfoList.parseList(bytes);
            }

            return list;
        }

        public AccountDetail restoreFromBackup() {
            DeviceInfoList list = loadList();
            if (list == null) return null;

            if (list.items == null) {
                return null;
            }

            AccountDetail deviceInfo = null;
            // No break: with duplicate ids the last match wins. The id and info fields are copied
            // into a new object.
            for (AccountDetail item : list.items) {
                if (item.deviceId.equals(deviceId)) {
                    deviceInfo = new AccountDetail();
                    deviceInfo.id = item.id;
                    deviceInfo.info = item.info;
                    deviceInfo.deviceId = deviceId;
                }
            }
            Logger.logSection("getDeviceInfo", deviceInfo);

            return deviceInfo;
        }

        /**
         * Replace-or-append by deviceId: an existing entry with the same id is removed and the new
         * one is added at the end. For example, a list [A, B] updated with a new A becomes [B, A].
         */
        public void updateDeviceInfo(AccountDetail deviceInfo) {
            DeviceInfoList list = loadList();
            if (list == null || list.items == null) {
                list = new DeviceInfoList();
                list.items = new ArrayList<AccountDetail>();
            } else {
                for (AccountDetail device : list.items) {
                    if (device.deviceId.equals(deviceInfo.deviceId)) {
                        list.items.remove(device);
                        // The break is required, because removing inside a for-each loop and then
                        // iterating again would throw ConcurrentModificationException. It also
                        // means only the first duplicate is removed.
                        break;
                    }
                }
            }

            list.items.add(deviceInfo);

            saveList(list);
        }

        /**
         * Saves only when a matching entry is found. With no match, the file is left as it is.
         */
        protected void removeDeviceInfo() {
            DeviceInfoList list = loadList();
            if (list == null || list.items == null) {
                return;
            }

            for (AccountDetail device : list.items) {
                if (device.deviceId.equals(deviceId)) {
                    list.items.remove(device);
                    saveList(list);
                    break;
                }
            }
        }
    }

    static class DeviceInfoList {
        public ArrayList<AccountDetail> items;

        @SuppressWarnings("unchecked")
        public static DeviceInfoList parseList(byte[] bytes) {
            HashMap<String, String> obj = null;
            try {
                obj = Serializer.toTypedMap((HashMap<String, String>) Serializer.deserialize(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return null;
            } catch (NullPointerException npe) {
                Logger.logError(npe);
                return null;
            }
            if (null == obj) {
                return null;
            }

            DeviceInfoList list = new DeviceInfoList();
            ArrayList<byte[]> itemData = null;
            try {
                // Key "0" holds base64 of the serialized item list. If the cast fails, the result
                // has an empty items list rather than being null.
                String base64 = obj.remove("0");
                byte[] itemBytes = ByteCodec.decode(base64);
                itemData = Serializer.toTypedList((ArrayList<byte[]>) Serializer.deserialize(itemBytes), byte[].class);
            } catch (ClassCastException e) {
                itemData = null;
            }

            list.items = new ArrayList<AccountDetail>();
            if (null != itemData) {
                for (byte[] bytes1 : itemData) {
                    // Entries that AccountDetail.parse rejects are skipped, so the list may come
                    // back shorter than the one stored.
                    AccountDetail item = AccountDetail.parse(bytes1);
                    if (null != item) {
                        list.items.add(item);
                    }
                }
            }

            return list;
        }

        /**
         * Builds the two-level layout read by parseList: each item becomes bytes, the list is
         * serialized and base64-encoded, and that text is put under "0" in a string map that is
         * serialized again. With null items the map still holds an encoded empty list.
         */
        public byte[] toBytes() {
            HashMap<String, String> obj = new HashMap<String, String>();

            ArrayList<byte[]> itemData = new ArrayList<byte[]>();
            if (null != items) {
                for (AccountDetail item : items) {
                    itemData.add(item.toBytes());
                }
            }
            byte[] bytes = Serializer.serialize(itemData);
            String base64 = ByteCodec.encode(bytes);
            obj.put("0", base64);

            return Serializer.serialize(obj);
        }
    }
}
