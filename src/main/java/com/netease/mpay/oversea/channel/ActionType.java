/*
 * Enumerates named action kinds; getActionName returns the constant's declared name, so LOGIN
 * yields "LOGIN".
 */
package com.netease.mpay.oversea.channel;

public enum ActionType {
    LOGIN,
    OPEN_USER_CENTER,
    PAY,
    OPEN_BIND_CENTER,
    OPEN_SWITCH_CENTER,
    BIND_GOOGLE,
    UNBIND,
    API_BIND,
    AUTO_LOGIN,
    CHANNEL_LOGIN,
    LOGOUT,
    GENERATE_MIGRATE_CODE,
    INHERIT_LOGIN;

    String getActionName() {
        return name();
    }
}
