// Stand-in for the Facebook SDK: login to the local account of this app through the stand-in sign-in screen.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.netease.hyxd.standin.SignInActivity;

import java.util.ArrayList;
import java.util.Collection;

/** The screen's answer comes back through the activity result, which the app hands to its CallbackManager. */
public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    public static final String EXTRA_PERMISSIONS = "facebook.permissions";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The stand-in has one way to log in, its own screen. */
    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(SignInActivity.intent(AccessToken.APP)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }
}
