package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.storage.cache.SyncItemStore;

import java.util.HashMap;
import java.util.Map;

/**
 * One game's stored state on this device: its login, the device id, the picked host, its flags
 * and the receipts still to send.
 */
public class AccountStore {
    /**
     * One SyncItemStore per game for the whole process, so every caller locks the same instance
     * around its read-modify-write.
     */
    private static final Map<String, SyncItemStore> SYNC_ITEM_STORES = new HashMap<>();

    private final Context context;
    private final String gameId;

    public AccountStore(Context context, String gameId) {
        this.context = context;
        this.gameId = gameId;
    }

    /**
     * Drops the in-memory stores; what they saved stays.
     */
    public static void reset() {
        // The shared SyncItemStores are not dropped here.
        LoginStore.reset();
        DeviceInfoStore.reset();
    }

    public LoginStore loginInfoStore() {
        return LoginStore.getInstance(context, gameId);
    }

    public DeviceInfoStore accountDetailStore() {
        return DeviceInfoStore.getInstance(context, gameId);
    }

    /**
     * Unlike the login and device stores, a new instance is made on each call.
     */
    public HostInfoStore host() {
        return new HostInfoStore(context, gameId);
    }

    public AccountInfoTask account() {
        return new AccountInfoTask(context, gameId);
    }

    public SyncItemStore getSyncItemStore() {
        synchronized (SYNC_ITEM_STORES) {
            SyncItemStore store = SYNC_ITEM_STORES.get(gameId);
            if (store == null) {
                // Holds the application context, since the map is static and outlives any
                // Activity.
                store = new SyncItemStore(context.getApplicationContext(), gameId);
                SYNC_ITEM_STORES.put(gameId, store);
            }
            return store;
        }
    }
}
