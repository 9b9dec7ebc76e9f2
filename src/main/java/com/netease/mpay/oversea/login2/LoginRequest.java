/*
 * Holds one login attempt's channel, credentials, display label, interactivity flag, scene and
 * auth items. The request is marked valid only when both key and secret are non-empty.
 */
package com.netease.mpay.oversea.login2;

import android.text.TextUtils;

import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;

public class LoginRequest {

    public final LoginType provider;
    public final String key;
    public final String secret;
    public final String label;
    public final boolean interactive;
    public final LoginScene loginType;
    public ArrayList<AuthItem> entries;
    /**
     * Set only in the constructor. Because key and secret are final, the flag stays accurate
     * unless a caller writes it directly.
     */
    public boolean valid = false;

    public LoginRequest(LoginType provider, String key, String secret, String label, boolean interactive, LoginScene loginType, ArrayList<AuthItem> entries) {
        // Always a new list, so a null argument leaves it empty and later edits to the caller's
        // list do not reach this request; the items themselves are shared.
        this.entries = new ArrayList<>();

        this.provider = provider;
        if (entries != null) {
            this.entries.addAll(entries);
        }
        this.key = key;
        this.secret = secret;
        this.label = label;
        if (!TextUtils.isEmpty(this.key) && !TextUtils.isEmpty(this.secret)) {
            this.valid = true;
        } else {
            this.valid = false;
        }
        this.interactive = interactive;
        this.loginType = loginType;
    }

    public static LoginRequest create(LoginType provider, String key, String secret, String label, boolean interactive, LoginScene loginType, ArrayList<AuthItem> entries) {
        return new LoginRequest(provider, key, secret, label, interactive, loginType, entries);
    }
}
