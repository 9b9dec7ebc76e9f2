/*
 * Maps each login scene to the lowercase code string sent with it, and turns a code back into a
 * scene with a case-insensitive lookup that falls back to DYNAMIC_WEB for empty or unknown codes.
 */
package com.netease.mpay.oversea.login;

import android.text.TextUtils;

public enum LoginScene {
    BIND_USER("bind_user"),
    API_BIND("api_bind"),
    LOGIN("login"),
    AUTO_LOGIN("auto_login"),
    QUERY("query"),
    SWITCH_ACCOUNT("switch_account"),
    /**
     * Shares its code with SWITCH_ACCOUNT, so fromValue("switch_account") always returns
     * SWITCH_ACCOUNT, the constant declared first.
     */
    START_NEW_GAME("switch_account"),
    PAYMENT("pay"),
    DYNAMIC_WEB("web"),
    INHERIT_LOGIN("inherit"),
    REFRESH("refresh"),
    LOGIN_BIND("login_bind"),
    USER_CENTER("user_center");


    public final String value;

    LoginScene(String valueIn) {
        value = valueIn;
    }

    public static LoginScene fromValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return DYNAMIC_WEB;
        }
        for (LoginScene e : LoginScene.values()) {
            if (e.value.equalsIgnoreCase(value)) {
                return e;
            }
        }
        return DYNAMIC_WEB;
    }

}
