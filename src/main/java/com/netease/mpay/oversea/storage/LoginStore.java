/*
 * Keeps the current login for one owner as a process-wide singleton. The full LoginInfo is
 * encrypted into preferences under "data"; a reduced ExtLoginInfo copy (owner, account, user id,
 * login type, cleared flag) goes into a per-owner file list, and user id plus login type are
 * mirrored through AccountCache. Getters call load lazily when their field is empty; load reads
 * the preferences or, if empty, the file backup, then reconciles with AccountCache. save writes
 * all three places, while logout keeps a guest's record marked cleared and deletes anyone else's
 * login data.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.data.Serializer;
import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.data.model.AccountInfo2;
import com.netease.mpay.oversea.data.model.ExtLoginInfo;
import com.netease.mpay.oversea.storage.model.AccountInfo3;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.storage2.FileCacheStore;
import com.netease.mpay.oversea.storage2.LoginPrefStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 基于此类来存储登录信息
 */
public class LoginStore extends LoginPrefStore {

    /**
     * Current user id, filled from AccountCache in load and changed only through updateUser, which
     * never sets it to an empty value.
     */
    private String userId;
    /**
     * Starts as UNKNOWN so the first getLoginType call triggers load.
     */
    private LoginType loginType = LoginType.UNKNOWN;
    private LoginInfo loginInfo;
    /**
     * Once created, later getInstance calls return this object whatever ownerId they pass, until
     * reset clears it.
     */
    private static LoginStore instance;
    private ExtLoginStore extStore;
    private AccountCache accountCache;
    private AccountInfoTask tokenStore;

    /**
     * extStore.owner must be set before extStore encrypts or decrypts, since it uses the owner's
     * filePath as its key.
     */
    private LoginStore(Context context, String ownerId) {
        super(context, ownerId);
        accountCache = new AccountCache(context, ownerId);
        extStore = new ExtLoginStore(context, ownerId);
        extStore.owner = this;
        tokenStore = new AccountInfoTask(context, ownerId);
    }

    /**
     * Returns null when the text decode yields null or decryption gives null; otherwise the parse
     * result, which may also be null.
     */
    private LoginInfo decodeLoginInfo(String data, int version) {
        byte[] encrypted = ByteCodec.decode(data);
        LoginInfo info = null;
        if (encrypted == null){
            return info;
        }
        byte[] bytes = decrypt(filePath, encrypted);
        if (bytes != null) {
            info = LoginInfo.parse(bytes);
        }
        return info;
    }

    /**
     * Creation is guarded by the class lock; the reference is returned after the lock is released.
     */
    public static LoginStore getInstance(Context context, String ownerId) {
        synchronized (LoginStore.class) {
            if (instance == null) {
                instance = new LoginStore(context, ownerId);
            }
        }
        return instance;
    }

    // 不会清除缓存的信息
    public static void reset() {
        // The next getInstance builds a new store, which may then take a different ownerId.
        instance = null;
    }

    /**
     * Skips the write only when both user id and type are unchanged. An empty incoming id keeps
     * the previous one but the type is still replaced, e.g. userId "u1" with a call (null, other
     * type) keeps "u1", stores the new type and writes the account.
     */
    private void updateUser(String userId, @NonNull LoginType loginType) {
        if (this.userId != null && userId != null && this.userId.equals(userId)
                && this.loginType == loginType) {
            return;
        }
        if( !TextUtils.isEmpty(userId)) {
            this.userId = userId;
        }
        this.loginType = loginType;
        // A null type is stored as code 0.
        int loginTypeCode = (this.loginType != null) ? this.loginType.getValue() : 0;
        AccountInfo2 account = new AccountInfo2(ownerId, this.userId, loginTypeCode);
        accountCache.saveAccount(account);
    }

    /**
     * Order matters: login info first, then AccountCache sets userId and loginType, then
     * updateUser applies the login info's values, so the login info wins and AccountCache is
     * rewritten when they differ.
     */
    private synchronized void load() {
        String data = prefs.getString("data", "");
        int version = prefs.getInt("version", 1);
        if (TextUtils.isEmpty(data)) {
            ExtLoginInfo extInfo = extStore.restoreFromBackup();
            if (extInfo != null) {
                // Rebuilt from the backup with only user id, account name and login type; the
                // other builder fields are null, and the cleared flag is copied over.
                loginInfo = new LoginInfo.AccountInfoBuilder(extInfo.userId, null, null,
                        extInfo.accountName, extInfo.loginType, null, null).build();
                loginInfo.cleared = extInfo.cleared;
            }
        } else {
            loginInfo = decodeLoginInfo(data, version);
        }

        AccountInfo2 account = accountCache.getAccount();
        if (account != null) {
            userId = account.userId;
            loginType = LoginType.fromValue(account.loginType);
        }

        if (loginInfo != null) {
            updateUser(loginInfo.userId, loginInfo.loginType);
        }
        Logger.logTagged("LOGIN_DATA", "======read=======\n" + ((loginInfo != null) ? loginInfo.toString() : "loginInfo is null"));
    }

    /**
     * Writes the preferences copy, then the file backup, then the AccountCache record; null input
     * changes nothing.
     */
    public void save(LoginInfo info) {
        Logger.logSection("saveLogin", info);
        if (info == null) {
            return;
        }
        loginInfo = info;
        byte[] bytes = loginInfo.toBytes();
        byte[] encrypted = encrypt(filePath, bytes);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        editor.putString("data", ByteCodec.encode(encrypted));
        editor.apply();
        extStore.saveLogin(loginInfo);
        updateUser(loginInfo.userId, loginInfo.loginType);

        // In debug mode, the first save carrying a non-empty token stores AccountInfo3 with
        // enabled false and copies that into the settings, turning debug off.
        if (SdkManager.getSettings().debug) {
            if (!TextUtils.isEmpty(loginInfo.token)) {
                AccountInfo3 adrInfo =  tokenStore.load();
                adrInfo.enabled = false;
                tokenStore.save(adrInfo);
                SdkManager.getSettings().debug = adrInfo.enabled;
            }
        }
        Logger.logTagged("LOGIN_DATA", "======write=======\n" + ((loginInfo != null) ? loginInfo.toString() : "loginInfo is null"));
    }

    /**
     * Loads only while the cached id is null or empty.
     */
    public String getUserId() {
        if (TextUtils.isEmpty(this.userId)) {
            load();
        }
        return this.userId;
    }

    /**
     * Loads when the type is null or still UNKNOWN with value 0.
     */
    public LoginType getLoginType() {
        if (loginType == null || loginType == LoginType.UNKNOWN && loginType.getValue() == 0) {
            load();
        }
        return loginType;
    }

    /**
     * Loads only while no login info is cached; load may leave it null if nothing is stored.
     */
    public  LoginInfo getLoginInfo() {
        if (loginInfo == null) {
            load();
        }
        Logger.logTagged("LOGIN_DATA", "======current:" + ownerId + "=======\n" + ((loginInfo != null) ? loginInfo.toString() : "loginInfo is null"));
        return loginInfo;
    }

    public synchronized void logout() {
        Logger.log("logout");
        LoginInfo info = getLoginInfo();
        // Guest logout keeps the record so the same guest can log in again: both tokens are
        // cleared, cleared is set, and save rewrites every copy.
        if (info != null && LoginType.GUEST == info.loginType) {
            info.token = null;
            info.loginToken = null;
            info.cleared = true;
            save(info);
        } else {
            // Other logins lose the "data" entry and their file backup entry; the AccountCache
            // record and the userId and loginType fields are not touched here.
            loginInfo = null;
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("data");
            editor.apply();
            extStore.clear();
        }

        Logger.logTagged("LOGIN_DATA", "======logout=======\n" + ((loginInfo != null)? loginInfo.toString() : "loginInfo is null"));
    }

    /**
     * Clears only token; loginToken and the cleared flag are kept, unlike a guest logout.
     */
    public void wipeLoginToken() {
        Logger.log("wipeLoginToken");
        LoginInfo info = getLoginInfo();
        if (info != null) {
            info.token = null;
            save(info);
        }

        loginInfo = info;
    }

    /**
     * The guest account of the stored login, kept after a guest logout so the same guest can log
     * in again; null when there is none.
     */
    public String getAccountName() {
        LoginInfo info = getLoginInfo();
        return info != null ? info.guestAccount : null;
    }

    /**
     * Same result as getLoginInfo, including the lazy load.
     */
    public LoginInfo getCurrentLoginInfo() {
        return getLoginInfo();
    }

    /**
     * File list of reduced login records, using the same key "0" layout as
     * AccountCache.AccountList.
     */
    static class LoginInfoList {
        public ArrayList<ExtLoginInfo> extLogins;

        public LoginInfoList() {
            extLogins = new ArrayList<>();
        }

        @SuppressWarnings({"unchecked", "unused"})
        public static LoginInfoList parse(byte[] bytes) {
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
            LoginInfoList list = new LoginInfoList();
            ArrayList<byte[]> extLogins = null;
            try {
                String message = kv.remove("0");
                byte[] messageBytes = ByteCodec.decode(message);
                ArrayList payload = (ArrayList) Serializer.deserialize(messageBytes);
                extLogins = Serializer.toTypedList(payload, byte[].class);
            } catch (Exception e) {}
            if (extLogins != null) {
                ExtLoginInfo extLogin;
                for (byte[] extLoginBytes : extLogins) {
                    extLogin = ExtLoginInfo.parse(extLoginBytes);
                    if (extLogin != null) {
                        list.extLogins.add(extLogin);
                    }
                }
            }
            return list;
        }

        /**
         * Mirror of parse; a null list is written as an empty one.
         */
        public byte[] toBytes() {
            ArrayList extLogins = new ArrayList<byte[]>();
            if (this.extLogins != null) {
                for (ExtLoginInfo extLogin : this.extLogins) {
                    byte[] extLoginBytes = extLogin.toBytes();
                    extLogins.add(extLoginBytes);
                }
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("0", ByteCodec.encode(Serializer.serialize(extLogins)));
            return Serializer.serialize(map);
        }
    }

    /**
     * File cache whose name includes the owner id, encrypted with the owning LoginStore's
     * filePath.
     */
    static class ExtLoginStore extends FileCacheStore {
        private LoginStore owner;

        ExtLoginStore(Context context, String ownerId) {
            super(context, ownerId, "mpay_oversea_sdk_" + ownerId, false);
        }

        private void saveList(LoginInfoList list) {
            Logger.logSection("saveExtLoginStore", list);
            if (list == null) {
                return;
            }
            byte[] bytes = list.toBytes();
            // Encrypted with the owning store's file path.
            byte[] encrypted = encrypt(owner.filePath, bytes);
            save(encrypted);
        }

        private LoginInfoList loadList() {
            if (readCache() != null) {
                byte[] bytes = decrypt(owner.filePath, readCache());
                return LoginInfoList.parse(bytes);
            }
            return null;
        }

        /**
         * First entry whose ownerId matches this store's owner, or null when the file, list or
         * match is missing.
         */
        ExtLoginInfo restoreFromBackup() {
           LoginInfoList list = loadList();
           if (list != null) {
               if (list.extLogins == null) {
                   return null;
               }
               for (ExtLoginInfo it : list.extLogins) {
                   if (it.ownerId.equals(ownerId)) {
                       return it;
                   }
               }
           }
           return null;
        }

        /**
         * Replaces any entry for this owner with a fresh ExtLoginInfo appended at the end; with no
         * readable file a new one-entry list is written.
         */
        void saveLogin(LoginInfo info) {
            if (info == null) {
                return;
            }
            ExtLoginInfo extLogin = new ExtLoginInfo(this.ownerId,
                    info.account, info.userId, info.loginType, info.cleared);
            LoginInfoList list = loadList();
            if (list != null) {
                ExtLoginInfo found = null;
                for (ExtLoginInfo it : list.extLogins) {
                    if (it.ownerId.equals(extLogin.ownerId)) {
                        found = it;
                        break;
                    }
                }
                if (found != null) {
                    list.extLogins.remove(found);
                }
            } else {
                list = new LoginInfoList();
            }
            list.extLogins.add(extLogin);
            saveList(list);
        }

        /**
         * Removes the first entry for this owner and saves; with no match nothing is written. The
         * break stops iterating right after the removal, which would otherwise throw
         * ConcurrentModificationException on the next step.
         */
        void clear() {
            LoginInfoList list = loadList();
            if (list == null) {
                return;
            }
            for (ExtLoginInfo it : list.extLogins) {
                if (it.ownerId.equals(ownerId)) {
                    list.extLogins.remove(it);
                    saveList(list);
                    break;
                }
            }
        }
    }

}
