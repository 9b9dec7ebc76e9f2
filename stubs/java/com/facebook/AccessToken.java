// Stand-in for the Facebook SDK: the token of the local account signed in to this app, kept on the device.
package com.facebook;

import com.netease.hyxd.standin.LocalAccounts;

import java.util.Collections;
import java.util.Set;

/** Tokens of the stand-in don't expire; they end with setCurrentAccessToken(null). */
public class AccessToken {
    public static final String APP = "facebook";
    private static final String PERMISSIONS = APP + "/permissions";

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
    }

    /**
     * Builds a new token from the device store on each call, while the SDK returns the instance it
     * holds.
     */
    public static AccessToken getCurrentAccessToken() {
        String token = LocalAccounts.token(APP);
        if (token == null) {
            return null;
        }
        return new AccessToken(token, LocalAccounts.accountId(APP),
                LocalAccounts.store().getStringSet(PERMISSIONS, Collections.<String>emptySet()));
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        if (accessToken == null) {
            LocalAccounts.store().edit().remove(APP).remove(PERMISSIONS).apply();
        } else {
            LocalAccounts.store().edit().putString(APP, accessToken.token).putStringSet(PERMISSIONS, accessToken.permissions).apply();
        }
    }

    /**
     * Always false here, while the SDK compares the expiry date with the current time.
     */
    public boolean isExpired() {
        return false;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
