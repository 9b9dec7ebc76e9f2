// Stand-in support for the sign-in SDK stand-ins: the local accounts this device keeps for each app.
package com.netease.hyxd.standin;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The store is the running app's own preferences: one id kept on the device, and the token of each
 * signed-in app (an SDK's app id, prefixed with the SDK's name).
 */
public final class LocalAccounts {
    private static final String DEVICE_ID = "device_id";

    private LocalAccounts() {
    }

    public static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("standin_accounts", Context.MODE_PRIVATE);
    }

    /**
     * The account of this device's user in the app: a number derived from the app id and the id
     * kept on the device, the same at every sign-in.
     */
    public static String accountId(String app) {
        SharedPreferences store = store();
        String device = store.getString(DEVICE_ID, null);
        if (device == null) {
            device = UUID.randomUUID().toString();
            store.edit().putString(DEVICE_ID, device).apply();
        }
        UUID id = UUID.nameUUIDFromBytes((app + "/" + device).getBytes(StandardCharsets.UTF_8));
        return String.valueOf(id.getMostSignificantBits() & Long.MAX_VALUE);
    }

    /** Signs the account in to the app with a new token, and returns it. */
    public static String signIn(String app) {
        String token = UUID.randomUUID().toString();
        store().edit().putString(app, token).apply();
        return token;
    }

    /** The token of the account signed in to the app, or null. */
    public static String token(String app) {
        return store().getString(app, null);
    }

    public static void signOut(String app) {
        store().edit().remove(app).apply();
    }
}
