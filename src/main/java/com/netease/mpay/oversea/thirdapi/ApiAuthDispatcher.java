/*
 * Static entry points that act on a logged-in account through its third-party bindings. startLogin
 * refreshes the account's main login type with the caller's callback. It then refreshes, with no
 * callback, every type listed in extraLoginTypes that the account has bound. checkAuth and
 * syncAuth load the stored LoginInfo for an account id, check that it is valid and that the
 * requested type is bound. They then hand off to the provider for that integer type if its SDK is
 * available, and otherwise report a numeric code. Both return false only when the activity or
 * callback is unusable, and in that case the callback is never called.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.SdkAvailability;

public class ApiAuthDispatcher {

    public static void startLogin(final Activity act, LoginInfo loginInfo, LoginCallback callback) {
        // Returns without touching the callback, so a caller passing a finishing activity or
        // incomplete LoginInfo gets no result at all.
        if(act == null || act.isFinishing() || loginInfo == null || loginInfo.boundAccountTypes == null) {
            return;
        }

        loginByType(act, loginInfo.loginType, callback);

        // Example: main type FACEBOOK with bound types {FACEBOOK, LINE_GAME} logs in to Facebook
        // with the callback, then LINE_GAME with a null callback. If LINE_GAME were the main type,
        // it would not run twice.
        for (LoginType extraLoginType : extraLoginTypes) {
            if (extraLoginType == loginInfo.loginType) {
                continue;
            }
            if (loginInfo.boundAccountTypes.contains(extraLoginType)) {
                loginByType(act, extraLoginType, null);
            }
        }

    }

    /**
     * Every third-party branch also needs the channel to be enabled in the session state. A
     * disabled channel falls to the last branch and fails with LOGIN_FAILED. GUEST succeeds at
     * once with a null account and token. All providers are created fresh for each call.
     */
    private static void loginByType(Activity act, LoginType type, LoginCallback callback) {
        if(type.equals(LoginType.GOOGLE) && SdkManager.getSessionState().isChannelEnabled(LoginType.GOOGLE)) {
            // The Google branch picks the Games provider when it is enabled and the plain Google
            // provider otherwise. Both use the REFRESH scene.
            if (SdkManager.getSessionState().isGoogleGamesEnabled()) {
                GoogleGamesLoginProvider loginProvider = new GoogleGamesLoginProvider(LoginScene.REFRESH);
                loginProvider.connect(act, callback);
            } else {
                new GoogleLoginProvider(LoginScene.REFRESH).connect(act, callback);
            }
        } else if(type.equals(LoginType.FACEBOOK) && SdkManager.getSessionState().isChannelEnabled(LoginType.FACEBOOK)) {
            new FacebookAuthProvider().login(act, callback);
        } else if(type.equals(LoginType.TWITTER) && SdkManager.getSessionState().isChannelEnabled(LoginType.TWITTER)) {
            new TwitterLoginApi().loginWithTwitter(act, callback);
        } else if(type.equals(LoginType.LINE) && SdkManager.getSessionState().isChannelEnabled(LoginType.LINE)) {
            new LineLoginProvider().loginWithCachedToken(act, callback);
        } else if(type.equals(LoginType.LINE_GAME) && SdkManager.getSessionState().isChannelEnabled(LoginType.LINE_GAME)) {
            new LineGameSdk().login3(act, callback);
        } else if(type.equals(LoginType.AMAZON) && SdkManager.getSessionState().isChannelEnabled(LoginType.AMAZON)) {
            new AmazonLoginProvider().authorize(act, callback);
        } else if(type.equals(LoginType.GUEST)) {
            if(callback != null) {
                callback.onSuccess(null, null);
            }
        } else {
            if(callback != null) {
                callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
            }
        }
    }

    /**
     * Holds only LINE_GAME, so that is the one type startLogin refreshes besides the main type.
     */
    private static final LoginType[] extraLoginTypes = new LoginType[] {LoginType.LINE_GAME};

    public static boolean checkAuth(Activity act, String accountId, int typeValue, CheckApiAuthCallback callback) {
        if(act == null || act.isFinishing() || callback == null) {
            return false;
        }
        // The result codes reported through isAuthValid depend on which check fails. A missing or
        // invalid login gives 301. A type that is not bound gives 302. A type with no case below,
        // or whose SDK is unavailable, gives 304.
        LoginInfo loginInfo = new AccountStore(act, accountId).loginInfoStore().getLoginInfo();
        if(loginInfo == null || !loginInfo.isValid()) {
            callback.isAuthValid(301, false);
            return true;
        }
        final LoginType type = LoginType.fromValue(typeValue);
        if(loginInfo.boundAccountTypes == null || !loginInfo.boundAccountTypes.contains(type)) {
            callback.isAuthValid(302, false);
            return true;
        }

        // Only 4, 5 and 10 have handlers, routed to the Facebook, Twitter and LineGame providers.
        // Every other value reaches the 304 report after the switch.
        switch (typeValue) {
            case 4:
                if (SdkAvailability.isFacebookAvailable()) {
                    new FacebookAuthProvider().checkAuthValid(act, callback);
                } else {
                    callback.isAuthValid(304, false);
                }
                return true;
            case 5:
                if (SdkAvailability.isTwitterAvailable(act)) {
                    new TwitterLoginApi().checkAuthValid(act, callback);
                } else {
                    callback.isAuthValid(304, false);
                }
                return true;
            case 10:
                if (SdkAvailability.isLineGameAvailable((Context) act)) {
                    new LineGameSdk().checkAuthValid(act, callback);
                } else {
                    callback.isAuthValid(304, false);
                }
                return true;
        }

        callback.isAuthValid(304, false);
        return true;
    }

    public static boolean syncAuth(Activity act, String accountId, int typeValue, SyncApiAuthCallback callback) {
        if(act == null || act.isFinishing() || callback == null) {
            return false;
        }
        // Failures are reported through onFailure. An invalid stored login gives 201, an unbound
        // type gives 202, and a missing handler or unavailable SDK gives 205.
        LoginInfo loginInfo = new AccountStore(act, accountId).loginInfoStore().getLoginInfo();
        if(loginInfo == null || !loginInfo.isValid()) {
            callback.onFailure(201);
            return true;
        }

        final LoginType type = LoginType.fromValue(typeValue);
        if(loginInfo.boundAccountTypes == null || !loginInfo.boundAccountTypes.contains(type)) {
            callback.onFailure(202);
            return true;
        }

        switch (typeValue) {
            case 4:
                if (SdkAvailability.isFacebookAvailable()) {
                    // Each provider gets a new LoginInfo built from the requested type and the
                    // stored bound account ids, not the stored LoginInfo itself.
                    new FacebookAuthProvider().loginSync(act, LoginInfo.create(typeValue, loginInfo.boundAccountIds), callback);
                    return true;
                }
                // An unavailable SDK breaks out of the switch to the shared 205 failure instead of
                // returning here.
                break;
            case 5:
                if (SdkAvailability.isTwitterAvailable(act)) {
                    new TwitterLoginApi().checkSyncAuth(act, LoginInfo.create(typeValue, loginInfo.boundAccountIds), callback);
                    return true;
                }
                break;
            case 10:
                if (SdkAvailability.isLineGameAvailable((Context) act)) {
                    new LineGameSdk().syncAuth(act, LoginInfo.create(typeValue, loginInfo.boundAccountIds), callback);
                    return true;
                }
                break;
        }

        callback.onFailure(205);
        return true;
    }
}
