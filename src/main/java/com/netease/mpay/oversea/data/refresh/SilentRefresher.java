/*
 * Re-authenticates the stored account in the background without user interaction. refresh first
 * asks ApiAuthDispatcher for a fresh channel credential for the stored login type. When the stored
 * info is marked refreshable, refreshWith then sends that credential to the server as a REFRESH
 * login through AuthFlowTask. Each channel has its own parameter name for the credential, and a
 * branch is taken only when the login type matches and the session state has that channel enabled.
 * Outcomes are only logged; nothing is reported back to the caller.
 */
package com.netease.mpay.oversea.data.refresh;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.thirdapi.ApiAuthDispatcher;
import com.netease.mpay.oversea.thirdapi.LoginCallback;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.ui.callback.ChannelCallback;

import java.util.ArrayList;

public class SilentRefresher {

    protected Activity activity;
    protected String account;
    /**
     * Stored login info that decides both which channel is asked for a credential and the request
     * built from it.
     */
    protected LoginInfo loginInfo;

    public SilentRefresher(Activity activity, String account, LoginInfo info) {
        this.activity = activity;
        this.account = account;
        this.loginInfo = info;
    }

    /**
     * Picks the branch for the stored login type; if no branch matches, or the matching channel is
     * disabled, no task is created and the method returns without calling back.
     */
    @Nullable
    private void refreshWith(String id, String token, final ChannelCallback callback) {
        AuthFlowTask authTask = null;
        if (loginInfo.loginType.equals(LoginType.GOOGLE)
                && SdkManager.getSessionState().isChannelEnabled(LoginType.GOOGLE)) {
            ArrayList<AuthItem> params = new ArrayList<>();
            // Google's credential is sent as auth_code, and the stored user id is passed into the
            // request.
            params.add(new RequestParam("auth_code", token));

            LoginRequest lr = LoginRequest.create(LoginType.GOOGLE, null, null, loginInfo != null ? loginInfo.userId : null,
                    false, LoginScene.REFRESH, params);
            authTask = new AuthFlowTask(activity, account, lr, false, callback);

        } else if (loginInfo.loginType.equals(LoginType.FACEBOOK)
                && SdkManager.getSessionState().isChannelEnabled(LoginType.FACEBOOK)) {

            ArrayList<AuthItem> params = new ArrayList<>();
            // Facebook is the only channel that also sends the dispatcher's account id, as
            // account, beside access_token.
            params.add(new RequestParam("account", id));
            params.add(new RequestParam("access_token", token));
            LoginRequest lr = LoginRequest.create(LoginType.FACEBOOK, null, null, loginInfo != null ? loginInfo.userId : null,
                    false, LoginScene.REFRESH, params);
            authTask = new AuthFlowTask(activity, account, lr, false, callback);

        } else if (loginInfo.loginType.equals(LoginType.TWITTER)
                && SdkManager.getSessionState().isChannelEnabled(LoginType.TWITTER)) {
            ArrayList<AuthItem> params = new ArrayList<>();
            // Twitter's credential goes out as auth_credential.
            params.add(new RequestParam("auth_credential", token));
            LoginRequest lr = LoginRequest.create(LoginType.TWITTER, null, null, loginInfo != null ? loginInfo.userId : null,
                    false, LoginScene.REFRESH, params);
            authTask = new AuthFlowTask(activity, account, lr, false, callback);

        } else if (loginInfo.loginType.equals(LoginType.LINE)
                && SdkManager.getSessionState().isChannelEnabled(LoginType.LINE)) {
            ArrayList<AuthItem> params = new ArrayList<>();
            // LINE, LINE_GAME and Amazon all send the credential as access_token and differ only
            // in the login type.
            params.add(new RequestParam("access_token", token));
            LoginRequest lr = LoginRequest.create(LoginType.LINE, null, null, loginInfo != null ? loginInfo.userId : null,
                    false, LoginScene.REFRESH, params);
            authTask = new AuthFlowTask(activity, account, lr, false, callback);

        } else if (loginInfo.loginType.equals(LoginType.LINE_GAME)
                && SdkManager.getSessionState().isChannelEnabled(LoginType.LINE_GAME)) {
            ArrayList<AuthItem> params = new ArrayList<>();
            params.add(new RequestParam("access_token", token));
            LoginRequest lr = LoginRequest.create(LoginType.LINE_GAME, null, null, loginInfo != null ? loginInfo.userId : null,
                    false, LoginScene.REFRESH, params);
            authTask = new AuthFlowTask(activity, account, lr, false, callback);

        } else if (loginInfo.loginType.equals(LoginType.AMAZON)
                && SdkManager.getSessionState().isChannelEnabled(LoginType.AMAZON)) {
            ArrayList<AuthItem> params = new ArrayList<>();
            params.add(new RequestParam("access_token", token));
            LoginRequest lr = LoginRequest.create(LoginType.AMAZON, null, null, loginInfo != null ? loginInfo.userId : null,
                    false, LoginScene.REFRESH, params);
            authTask = new AuthFlowTask(activity, account, lr, false, callback);
        } else if (loginInfo.loginType.equals(LoginType.GUEST) && loginInfo != null) {
            // A guest refresh ignores the dispatcher's credential and needs a stored guest
            // account; without one it returns without building a task.
            if(TextUtils.isEmpty(loginInfo.guestAccount)){
                return;
            }
            ArrayList<AuthItem> params = new ArrayList<>();
            params.add(new RequestParam("account", loginInfo.guestAccount));
            // Unlike the channel branches, the guest branch passes no user id and sets the boolean
            // argument to true.
            LoginRequest lr = LoginRequest.create(LoginType.GUEST, null, null, null, true, LoginScene.REFRESH, params);
            authTask = new AuthFlowTask(activity, account, lr, false, callback);
        }

        if (authTask == null) {
            return;
        }
        authTask.execute();
    }

    public void refresh() {
        // Runs the credential request on a new thread, so refresh returns to its caller at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiAuthDispatcher.startLogin(activity, loginInfo, new LoginCallback() {
                    @Override
                    public void onFailure(LoginFailure loginFailure) {
                        // A failed credential request only logs the stored login type.
                        Logger.log("refresh failed:" + loginInfo.loginType.name());
                    }

                    @Override
                    public void onSuccess(String account, String token) {
                        // A non-refreshable login still asks for a credential but stops here, so
                        // no server refresh is sent.
                        if (!loginInfo.refreshable) {
                            return;
                        }
                        // The dispatcher's account and token become the id and credential handed
                        // to refreshWith.
                        refreshWith(account, token, new ChannelCallback() {
                            @Override
                            public void onError(int heepscode, @Nullable LoginError loginError) {
                                Logger.log("refresh failed, code:" + heepscode);
                            }

                            @Override
                            public void onSuccess(LoginError loginError) {
                                Logger.log("refresh failed, onLogout. code:" + loginError.code);
                            }

                            @Override
                            public void onChannelLogin(String session, AccountInfo2 user, boolean autoBindProp) {
                                // Only a channel login counts as a successful refresh; the uid is
                                // logged and nothing else is stored here.
                                Logger.log("refresh success, uid:" + user.userId);
                            }

                            @Override
                            public void onSelect(LoginError loginError) {
                                Logger.log("refresh failed, onRoleError. code:" + loginError.code);
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
