// Stand-in for the Facebook SDK: hands the answer of the login screen to the registered login callback.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.netease.hyxd.standin.SignInActivity;

import java.util.HashSet;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    /** Called by LoginManager.registerCallback. */
    public void setLoginCallback(FacebookCallback<LoginResult> loginCallback) {
        this.loginCallback = loginCallback;
    }

    /** A signed-in answer becomes the current token with the permissions asked for; any other answer is a cancel. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) {
            return;
        }
        String token = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_TOKEN);
        if (token == null) {
            loginCallback.onCancel();
            return;
        }
        AccessToken accessToken = new AccessToken(token, data.getStringExtra(SignInActivity.EXTRA_ID),
                new HashSet<>(data.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS)));
        AccessToken.setCurrentAccessToken(accessToken);
        loginCallback.onSuccess(new LoginResult(accessToken));
    }
}
