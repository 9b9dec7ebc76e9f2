/*
 * Runs the token-based login page. `launch` wraps the `LoginData` parcelable under "data" in a
 * `Bundle`, nests that under "data" in an `Intent` and starts it through
 * `MpayActivity.launchTokenLogin`. The page uses `LoginType.UNKNOWN` with no display name and a
 * no-op provider. Its credential step runs an `AuthFlowTask` with a TOKEN `LoginRequest` built
 * from `currentAccount`. Each outcome returns through a `ChannelCallback`, which hands a cancel,
 * logout or success result to the dispatcher together with `loginData`'s callback.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.thirdapi.NoOpLoginProvider;
import com.netease.mpay.oversea.ui.callback.ChannelCallback;

import java.util.ArrayList;

public class DefaultLoginPage extends BaseLoginPage {

    public DefaultLoginPage(Activity activity2, TransmissionData.LoginData loginData) {
        super(activity2, LoginType.UNKNOWN, null, loginData);
    }

    /**
     * The same "data" key is used at both nesting levels, so reading the `LoginData` back means
     * unwrapping the bundle first and then the parcelable.
     */
    public static void launch(Activity activity, TransmissionData.LoginData loginData) {
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("data", loginData);
        intent.putExtra("data", bundle);
        MpayActivity.launchTokenLogin(activity, intent);
    }

    @Override
    protected LoginError toLoginError(LoginFailure failure) {
        // Every failure maps to a fresh, empty `LoginError`, whatever the failure carries.
        return new LoginError();
    }


    @Override
    protected void onCredentials(String channelUserId, String token) {
        // The request params come from `currentAccount`, not from the method arguments, so
        // `currentAccount` must be non-null here. `account_type` is appended only for a known
        // login type, so an UNKNOWN account sends just `user_id` and `token`.
        ArrayList<AuthItem> extras = new ArrayList<AuthItem>();
        extras.add(new RequestParam("user_id", currentAccount.userId));
        extras.add(new RequestParam("token", currentAccount.token));
        if (currentAccount.loginType != LoginType.UNKNOWN) {
            extras.add(new RequestParam("account_type", "" + currentAccount.loginType.getValue()));
        }
        final AuthFlowTask task = new AuthFlowTask(activity2, loginData.payload, LoginRequest.create(LoginType.TOKEN,null,null, currentAccount.userId, true, this.loginData.loginType, extras), true, new ChannelCallback() {

            @Override
            public void onError(int kind, LoginError error) {
                dispatcher.dispatchResult(new LoginResultDispatcher.CancelResult(LoginScene.LOGIN, error), loginData.getCallback());
            }

            @Override
            public void onSuccess(LoginError error) {
                // When `startLogin` returns false, the message depends on the scene: auto login
                // reports expiry and any other scene reports an unknown type. A logout result is
                // then dispatched and the activity is not finished.
                if (!startLogin(currentAccount.loginType, error)) {
                    if (loginData.loginType != LoginScene.AUTO_LOGIN) {
                        error.message = activity2.getString(R.string.netease_mpay_oversea__login_unknown_type);
                    } else {
                        error.message = activity2.getString(R.string.netease_mpay_oversea__login_expired);
                    }
                    dispatcher.dispatchResult(new LoginResultDispatcher.LogoutResult(loginData.loginType, error), loginData.getCallback());
                    return;
                }
                finishActivity();
            }

            @Override
            public void onChannelLogin(String channelUserId, AccountInfo2 token, boolean guestLogin) {
                // `currentAccount` is replaced with the login info now held in `AccountStore`, and
                // its login type is stamped on the `AccountInfo2`. Both the dispatched success
                // result and the listener therefore see the stored account.
                currentAccount = new AccountStore(activity2, loginData.payload).loginInfoStore().getLoginInfo();
                token.accountType = currentAccount.loginType;


                dispatcher.dispatchResult(new LoginResultDispatcher.LoginSuccessResult(LoginScene.LOGIN, channelUserId, token), loginData.getCallback());
                // Callers implementing `LoginResultListener` also receive the stored `LoginInfo`,
                // after the generic success result.
                if (loginData.getCallback() instanceof LoginResultListener) {
                    LoginResultListener loginResultListener = (LoginResultListener) loginData.getCallback();
                    if (loginResultListener != null) {
                        loginResultListener.onLoginSuccess(currentAccount);
                    }
                }
            }

            @Override
            public void onSelect(LoginError error) {
                dispatcher.dispatchResult(new LoginResultDispatcher.LogoutResult(LoginScene.LOGIN, error), loginData.getCallback());
            }
        });
        task.execute();

    }


    @Override
    protected LoginProvider createApiClient() {
        return new NoOpLoginProvider();
    }

    /**
     * Callback extension for callers that also want the stored `LoginInfo` when a channel login
     * succeeds.
     */
    public interface LoginResultListener extends MpayLoginCallback {
        void onLoginSuccess(LoginInfo loginInfo);
    }

}
