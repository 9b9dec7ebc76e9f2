/*
 * Reads per-channel item lists from the session config to tell whether an item is configured and
 * which Facebook permissions to request.
 */
package com.netease.mpay.oversea.ui;

import android.text.TextUtils;

import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelPermissions {
    public static boolean isGoogleEmailEnabled() {
        return containsAccount(LoginType.GOOGLE, "email");
    }

    public static boolean containsAccount(LoginType type, String account) {
        ArrayList<String> accounts = SdkManager.getSessionState().getChannelItems(type);
        // Returns false for a null or empty list or an empty item; otherwise it uses an exact
        // contains match.
        if (null == accounts || accounts.isEmpty() || TextUtils.isEmpty(account)) {
            return false;
        }

        return accounts.contains(account);
    }

    public static List<String> getFacebookPermissions() {
        List<String> permissions = SdkManager.getSessionState().getChannelItems(LoginType.FACEBOOK);

        if (null == permissions || permissions.isEmpty()) {
            // When none are configured, falls back to a fixed-size list holding only
            // "public_profile".
            return Arrays.asList(new String[]{"public_profile"});
        } else {
            return permissions;
        }
    }
}
