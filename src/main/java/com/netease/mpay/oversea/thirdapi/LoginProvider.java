/*
 * Contract that each third-party login channel implements: start a login inside a login window,
 * and log out.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.ui.WindowLoginUi;

public interface LoginProvider {

    void logout2();

    void login2(Activity activity, WindowLoginUi ui, boolean onlyToken, LoginCallback callback);
}
