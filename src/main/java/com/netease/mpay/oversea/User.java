package com.netease.mpay.oversea;

import java.util.Arrays;

/**
 * The logged-in user as the game sees it; loginType and boundTypes are public type codes.
 */
public class User {
    public final String uid;
    public final String token;
    public final int loginType;
    public final String deviceId;
    public final int[] boundTypes;

    public User(String uid, String token, int loginType, String deviceId, int[] boundTypes) {
        this.uid = uid;
        this.token = token;
        this.loginType = loginType;
        this.deviceId = deviceId;
        // The array is stored as given, so later changes to the caller's array show through this
        // user.
        this.boundTypes = boundTypes;
    }

    @Override
    public String toString() {
        // The token is not part of the text.
        return "uid=" + uid + ", loginType=" + loginType + ", deviceId=" + deviceId + ", boundTypes=" + Arrays.toString(boundTypes);
    }
}
