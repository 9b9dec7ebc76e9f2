package com.netease.mpay.oversea.storage.model;

import java.util.List;
import java.util.Locale;

/**
 * Login channel. The value is the public type code the game sees; path is the server endpoint that
 * logs in through this channel.
 */
public enum LoginType {
    UNKNOWN(0),
    GUEST(1),
    GOOGLE(3),
    FACEBOOK(4),
    TWITTER(5),
    DMM(6),
    STEAM(7),
    AMAZON(8),
    LINE(9),
    LINE_GAME(10),
    PSN(11),
    INHERIT(12),
    NINTENDO(13),
    WECHAT(14),
    TOKEN(-1),
    MORE(-2);

    private final int value;

    public final String path;

    LoginType(int value) {
        this.value = value;
        this.path = "/api/users/login/" + name().toLowerCase(Locale.US);
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown codes give UNKNOWN.
     */
    public static LoginType fromValue(int value) {
        for (LoginType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public static int[] toPublicTypes(List<LoginType> types) {
        if (types == null) {
            return new int[0];
        }
        int[] values = new int[types.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = types.get(i) == null ? 0 : types.get(i).value;
        }
        return values;
    }
}
