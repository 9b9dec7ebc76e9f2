/*
 * Gives empty bodies to four FallbackLoginCallback callbacks: cancel, guest login, failure and
 * user cancel. A subclass then only has to implement what stays abstract, and those four outcomes
 * are dropped unless it overrides them.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginScene;

/**
 * A FallbackLoginCallback in which each outcome but success may be left out.
 */
public abstract class LoginCallback<T> extends FallbackLoginCallback<T> {
    public LoginCallback(Activity activity, String gameId, LoginScene scene) {
        super(activity, gameId, scene);
    }

    @Override
    public void onCancelled(LoginError error) {
    }

    @Override
    public void onGuestLogin(String userName, AccountInfo2 entity) {
    }

    @Override
    public void onLoginFailed(int statusCode, LoginError error) {
    }

    @Override
    public void onUserCancelled(LoginError error) {
    }
}
