/*
 * Signs a user in through the Facebook SDK and reports either the user id with the access token or
 * a failure kind to the caller. login, and login2 with useCachedToken, read the SDK's current
 * access token through handleCachedToken. Otherwise login2 registers a result callback and routes
 * the host UI's activity results into a shared CallbackManager. It then logs out and starts a
 * fresh read-permission login. checkAuthValid and loginSync accept a token only when it exists,
 * has not expired and holds every permission from ChannelPermissions; loginSync also limits
 * success to listed ids and opens a login page when the token fails that check.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.ui.ActivityDelegate;
import com.netease.mpay.oversea.ui.ChannelPermissions;
import com.netease.mpay.oversea.ui.ThirdApiLoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.WindowLoginUi;

import java.util.Set;

import javax.annotation.Nullable;

public class FacebookAuthProvider implements LoginProvider {

    /**
     * Created on the first interactive login2 and reused afterwards. The delegate forwards
     * activity results into it, which is how the registered FacebookCallback gets called.
     */
    private CallbackManager callbackManager;

    public FacebookAuthProvider() {
    }

    /**
     * Reports success only when the SDK's current token exists, is unexpired and has a non-empty
     * user id and token string; any other state becomes LOGIN_FAILED. Cached logins and successful
     * interactive logins both come here, so they share one validity rule. A null callback returns
     * before the token is read.
     */
    private void handleCachedToken(LoginCallback callback) {
        if (callback == null) {
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired() && !TextUtils.isEmpty(accessToken.getUserId())
                && !TextUtils.isEmpty(accessToken.getToken())) {
            LoginCallbackDispatcher.dispatchSuccess(accessToken.getUserId(), accessToken.getToken(), callback);
        } else {
            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED), callback);
        }
    }

    private void reportResult(LoginFailure failure, @Nullable LoginCallback callback) {
        LoginCallbackDispatcher.dispatchFailure(failure, callback);
    }

    @Override
    public void logout2() {
    }

    /**
     * The callback receives 300 with true when the token is live and grants every required
     * Facebook permission, otherwise 301 with false. For example, a live token that lacks one
     * required permission yields 301. A null callback means nothing is reported.
     */
    public void checkAuthValid(Activity activity, CheckApiAuthCallback callback) {
        boolean valid = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        valid = (accessToken != null) && !accessToken.isExpired();
        if (valid) {
            Set<String> acceptedPermissions = accessToken.getPermissions();
            for (String permission : ChannelPermissions.getFacebookPermissions()) {
                // A token whose permission set is null counts as missing every permission.
                if (null == acceptedPermissions || !acceptedPermissions.contains(permission)) {
                    valid = false;
                    break;
                }
            }
        }
        if (null != callback) {
            callback.isAuthValid(valid ? 300 : 301, valid);
        }
    }

    /**
     * Non-interactive login that consults only the token the SDK already holds.
     */
    public void login(Activity activity, @Nullable LoginCallback callback) {
        handleCachedToken(callback);
    }

    @Override
    public void login2(Activity activity, WindowLoginUi callerUi, boolean useCachedToken, final LoginCallback callback) {
        // With useCachedToken no UI is shown, and the stored token decides the result at once.
        if (useCachedToken) {
            handleCachedToken(callback);
            return;
        }

        if (null == callbackManager) {
            callbackManager = CallbackManager.Factory.create();
        }
        // Registered before the login starts so the outcome has a handler. On success the token is
        // read again from the SDK rather than taken from loginResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleCachedToken(callback);
                        }

                        @Override
                        public void onCancel() {
                            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_CANCEL), callback);
                        }

                        @Override
                        public void onError(FacebookException e) {
                            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED), callback);
                        }
                    });

        // Facebook returns the login result through the host activity's onActivityResult, so the
        // caller UI must forward it into callbackManager; the other lifecycle hooks do nothing.
        ActivityDelegate delegate = new ActivityDelegate() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCreate() {
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            }
        };
        callerUi.setDelegate(delegate);

        // Logging out first clears the SDK's current token, so the login that follows cannot
        // simply reuse the previous account's token.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        LoginManager.getInstance().logInWithReadPermissions(activity, ChannelPermissions.getFacebookPermissions());
    }

    /**
     * Accepts a Facebook id and token only when the id appears in allowedIds. Failure codes are
     * 204 for a missing or finishing activity or an empty id or token, 205 for empty allowedIds,
     * and 203 for an id that is not listed.
     */
    public void loginSync(final Activity activity, final String allowedIds, final SyncApiAuthCallback callback) {
        if (activity == null || activity.isFinishing()) {
            if (null != callback) {
                callback.onFailure(204);
            }
            return;
        }

        // Wraps the caller's callback so that every failure clears the SDK's current token before
        // the code is passed on. This covers failures from the checks below, from the id filter
        // and from the login page.
        SyncApiAuthCallback syncCallback = new SyncApiAuthCallback() {
            @Override
            public void onSuccess(String openId, String openToken) {
                int fc = 0;
                if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(openToken)) {
                    fc = 204;
                } else {
                    // openId must exactly match one of the ids in allowedIds. For example, with
                    // allowedIds ["12345","678"], only "12345" and "678" pass.
                    if (LoginInfo.containsId(allowedIds, openId)) {
                        if (null != callback) {
                            callback.onSuccess(openId, openToken);
                        }
                        return;
                    }
                    fc = 203;
                }
                onFailure(fc);
            }

            @Override
            public void onFailure(int code) {
                AccessToken.setCurrentAccessToken(null);
                if (null != callback) {
                    callback.onFailure(code);
                }
            }
        };

        // An empty allowedIds fails before the token is examined, and like the other failures it
        // clears the stored token.
        if (TextUtils.isEmpty(allowedIds)) {
            syncCallback.onFailure(205);
            return;
        }

        AccessToken token = AccessToken.getCurrentAccessToken();
        Set<String> acceptedPermissions = token != null ? token.getPermissions() : null;
        boolean valid = (token != null) && !token.isExpired();
        // If the required permission list is empty the loop does not run, and validity rests on
        // the token existing and not having expired.
        for (String permission : ChannelPermissions.getFacebookPermissions()) {
            Logger.log("permission:" + permission);
            if (null == acceptedPermissions || !acceptedPermissions.contains(permission)) {
                valid = false;
                break;
            }
        }

        // A usable token answers at once. Otherwise the login page receives syncCallback, so its
        // result goes through the same id check and token clearing.
        if (valid) {
            syncCallback.onSuccess(token.getUserId(), token.getToken());
        } else {
            ThirdApiLoginPage.start(activity, LoginType.FACEBOOK.getValue(), new TransmissionData.ApiLoginData(SdkManager.getInstance().getGameId(), syncCallback));
        }
    }

}
