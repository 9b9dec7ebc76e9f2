/*
 * Keeps one account record (owner id, user id, login type code) per owner in two encrypted copies:
 * a string under "account" in this store's preferences, and an entry in a list held in a shared
 * file cache. getAccount reads the preferences copy first; only when that string is empty does it
 * look in the file list, and it writes any match back through saveAccount. saveAccount always
 * writes both copies. Both copies use this store's filePath as the encryption key, so they stay
 * readable by the same owner.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.data.Serializer;
import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.data.model.AccountInfo2;
import com.netease.mpay.oversea.storage2.FileCacheStore;
import com.netease.mpay.oversea.storage2.LoginPrefStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Preferences-backed store for the owner's account, with a file-backed list as the fallback copy.
 */
class AccountCache extends LoginPrefStore {

    /**
     * File-backed fallback; it shares this store's filePath as its key, so it must be built after
     * the superclass sets filePath.
     */
    private AccountFileStore fileStore;

    protected AccountCache(Context context, String ownerId) {
        super(context, ownerId);
        // Passing filePath as the key makes the file list decrypt with the same key as the
        // preferences copy.
        fileStore = new AccountFileStore(context, this.ownerId, filePath);
    }

    /**
     * Reverses saveAccount: text decode, decrypt with filePath, then parse; returns null for an
     * empty string or when decryption gives null.
     */
    private AccountInfo2 parseAccount(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        byte[] encrypted = ByteCodec.decode(data);
        byte[] bytes = decrypt(filePath, encrypted);
        if (bytes == null) {
            return null;
        }
        return AccountInfo2.parse(bytes);
    }

    /**
     * An empty "account" entry is the only case that reaches the file list; a present but
     * unreadable entry returns null without trying the file.
     */
    public AccountInfo2 getAccount() {
        String data = prefs.getString("account", "");
        AccountInfo2 account = null;
        if (TextUtils.isEmpty(data)) {
            account = fileStore.restoreFromBackup();
            if (account != null) {
                // Copying the recovered account back means the next call takes the preferences
                // path; saveAccount also rewrites the file entry with the same data.
                saveAccount(account);
            }
            Logger.logTagged("LOGIN_DATA", "======read sdcard=======\n" + ((account != null) ? account.toString() : "local account is null"));
        } else {
            account = parseAccount(data);
            Logger.logTagged("LOGIN_DATA", "======read internal=======\n" + ((account != null) ? account.toString() : "local account is null"));
        }
        return account;
    }

    /**
     * Null input writes nothing; otherwise the preferences are written before the file list is
     * updated.
     */
    public void saveAccount(AccountInfo2 info) {
        if (info == null) {
            return;
        }

        byte[] bytes = info.toBytes();
        byte[] encrypted = encrypt(filePath, bytes);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        editor.putString("account", ByteCodec.encode(encrypted));
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getAccount right after sees the new value.
        editor.apply();

        fileStore.putAccount(info);
        Logger.logTagged("LOGIN_DATA", "======write=======\n" + ((info != null) ? info.toString() : "local account is null"));
    }

    /**
     * List of accounts written to the file cache, stored as a map whose key "0" holds the encoded,
     * serialized list of each account's bytes.
     */
    public static class AccountList {
        private ArrayList<AccountInfo2> accounts;

        public AccountList() {
            accounts = new ArrayList<>();
        }

        @SuppressWarnings({"unchecked", "unused"})
        public static AccountList parse(byte[] bytes) {
            HashMap<String, String> kv;
            try {
                HashMap map = (HashMap) Serializer.deserialize(bytes);
                kv = Serializer.toTypedMap(map, String.class, String.class);
            } catch (ClassCastException e) {
                return null;
            } catch (NullPointerException e) {
                Logger.logError(e);
                return null;
            }

            if (kv == null) {
                return null;
            }
            AccountList list = new AccountList();
            ArrayList<byte[]> accounts = null;
            try {
                String message = kv.remove("0");
                byte[] messageBytes = ByteCodec.decode(message);
                ArrayList payload = (ArrayList) Serializer.deserialize(messageBytes);
                accounts = Serializer.toTypedList(payload, byte[].class);
            } catch (ClassCastException e) {
            }
            list.accounts = new ArrayList<>();
            if (accounts != null) {
                AccountInfo2 account;
                for (byte[] accountBytes : accounts) {
                    account = AccountInfo2.parse(accountBytes);
                    if (account != null) {
                        list.accounts.add(account);
                    }
                }
            }
            return list;
        }

        /**
         * Mirror of parse: each account to bytes, the list serialized and text-encoded under key
         * "0", then the map serialized.
         */
        public byte[] toBytes() {
            ArrayList accounts = new ArrayList<byte[]>();
            if (accounts != null) {
                for (AccountInfo2 account : this.accounts) {
                    byte[] accountBytes = account.toBytes();
                    accounts.add(accountBytes);
                }
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("0", ByteCodec.encode(Serializer.serialize(accounts)));
            return Serializer.serialize(map);
        }
    }

    /**
     * File cache under a fixed name, so every owner's account lands in the same list; putAccount
     * keeps one entry per owner id.
     */
    private static class AccountFileStore extends FileCacheStore {
        private final String key;

        public AccountFileStore(Context context, String ownerId, String key) {
            super(context, ownerId, "oversea6748624719139167360", false);
            this.key = key;
        }

        private void saveList(AccountList list) {
            Logger.logSection("save guest account", list);
            if (list == null) {
                return;
            }
            byte[] bytes = list.toBytes();
            byte[] encrypted = encrypt(key, bytes);
            save(encrypted);
        }

        /**
         * Returns null when there is no cached file; otherwise decrypts with the shared key and
         * parses, which may itself return null.
         */
        private AccountList loadList() {
            if (readCache() != null) {
                byte[] bytes = decrypt(key, readCache());
                return AccountList.parse(bytes);
            }
            return null;
        }

        /**
         * Returns the first entry whose ownerId matches this store's owner, or null when the file,
         * list or match is missing.
         */
        public AccountInfo2 restoreFromBackup() {
            AccountList list = loadList();
            if (list != null) {
                if (list.accounts == null) {
                    return null;
                }
                for (AccountInfo2 it : list.accounts) {
                    if (it.ownerId.equals(ownerId)) {
                        return it;
                    }
                }
            }
            return null;
        }

        /**
         * Replaces any entry with the same owner id and appends the new one at the end, e.g.
         * [A(owner1), B(owner2)] plus A'(owner1) becomes [B, A']. With no readable file a new
         * one-entry list is written.
         */
        public void putAccount(AccountInfo2 info) {
            AccountList list = loadList();
            if (list != null) {
                AccountInfo2 found = null;
                for (AccountInfo2 it : list.accounts) {
                    if (it.ownerId.equals(info.ownerId)) {
                        found = it;
                        break;
                    }
                }
                if (found != null) {
                    list.accounts.remove(found);
                }
            } else {
                list = new AccountList();
            }
            list.accounts.add(info);
            saveList(list);
        }
    }
}
