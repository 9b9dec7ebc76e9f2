/*
 * Provider for when no third-party login is needed. login2 reports success at once with a null
 * account and token, and logout does nothing.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.ui.WindowLoginUi;

public class NoOpLoginProvider implements LoginProvider {

    @Override
    public void logout2() {
    }

    @Override
    public void login2(Activity activity, WindowLoginUi ui, boolean onlyToken, LoginCallback callback) {
        if(null != callback) {
            callback.onSuccess(null, null);
        }
    }
}
