/*
 * Refreshes the stored session by sending its user id and token as a TOKEN login in the REFRESH
 * scene, then maps the auth flow's ChannelCallback events onto a RefreshCallback. The stored
 * LoginInfo is read at construction and read again once the flow reports a channel login, so the
 * account type it reports comes from storage rather than from the response.
 */
package com.netease.mpay.oversea.data.refresh;

import android.app.Activity;

import com.netease.mpay.oversea.RefreshCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.ui.callback.ChannelCallback;

import java.util.ArrayList;

public class RefreshHelper {
    protected Activity activity;
    /**
     * Snapshot of the stored login info taken in the constructor; refresh builds its request
     * parameters from it.
     */
    protected LoginInfo currentUser;

    public RefreshHelper(Activity activity) {
        this.activity = activity;
        AccountStore store = new AccountStore(activity, SdkManager.getInstance().getGameId());
        currentUser = store.loginInfoStore().getLoginInfo();
    }

    public void refresh(final RefreshCallback callback) {
        ArrayList<AuthItem> params = new ArrayList<>();
        params.add(new RequestParam("user_id", currentUser.userId));
        params.add(new RequestParam("token", currentUser.token));
        // account_type is sent only for a known type, so an UNKNOWN login sends just user_id and
        // token.
        if (currentUser.loginType != LoginType.UNKNOWN) {
            params.add(new RequestParam("account_type", "" + currentUser.loginType.getValue()));
        }
        LoginRequest lr = LoginRequest.create(LoginType.TOKEN, null, null, null, true,
                    LoginScene.REFRESH, params);
        AuthFlowTask authTask =
                new AuthFlowTask(activity, SdkManager.getInstance().getGameId(),lr, false,
                        new ChannelCallback() {
                            // onError and onSelect both reach the caller as onFailure.
                            @Override
                            public void onError(int heepscode, LoginError loginError) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }

                            // The auth flow's onSuccess, which carries a LoginError, is reported
                            // to the caller as a logout, not as a success.
                            @Override
                            public void onSuccess(LoginError loginError) {
                                if (callback != null) {
                                    callback.onLogout();
                                }
                            }

                            @Override
                            public void onChannelLogin(String session, AccountInfo2 user, boolean autoBindProp) {
                                // Re-reads storage after the flow completes and copies its login
                                // type onto the result, because the parsed AccountInfo2 leaves
                                // accountType at UNKNOWN.
                                AccountStore store = new AccountStore(activity, SdkManager.getInstance().getGameId());
                                currentUser = store.loginInfoStore().getLoginInfo();
                                user.accountType = currentUser.loginType;
                                if (callback != null) {
                                    // Builds the public User from the refreshed ids and the
                                    // session, with the bound types converted by
                                    // LoginType.toPublicTypes.
                                    callback.onSuccess(new User(user.userId, user.loginToken, user.accountType.getValue(), session, LoginType.toPublicTypes(user.boundAccountTypes)));
                                }
                            }

                            // Handled the same way as onError.
                            @Override
                            public void onSelect(LoginError loginError) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        });
        authTask.execute();
    }
}
