/*
 * Runs a bind-account login as a LoginTask: fetchData calls login, which builds a LoginContext
 * from the TaskContext, records the current account id and sends a BindAccountRequest carrying the
 * LoginRequest. For interactive requests the response is merged into the stored main login info,
 * which is saved before the result is returned. dispatchResult ignores the callback it is given
 * and routes every outcome through an anonymous FallbackLoginCallback to the ChannelCallback.
 * lastUserName is written in login and read in onSuccess, so login must run before results are
 * dispatched.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.login.result.LoginResult;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.data.request.account.BindAccountRequest;
import com.netease.mpay.oversea.ui.callback.ChannelCallback;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

public class AuthFlowTask extends LoginTask<AccountInfo2> {
    private LoginRequest loginConfig;
    protected ChannelCallback uiCallback;
    protected boolean autoLogin;
    private String lastUserName;
    protected LoginScene sessionStore;

    public AuthFlowTask(Activity activity, String gameId, LoginRequest loginConfig, boolean showLoading,
                        ChannelCallback uiCallback) {
        // The label becomes the base task's third argument, and the callback is null because
        // dispatchResult supplies its own callback.
        super(activity, gameId, loginConfig.label, null);
        this.autoLogin = loginConfig.valid;
        this.loginConfig = loginConfig;
        // The scene taken from loginConfig.loginType is handed to the fallback callback and
        // stamped onto the saved profile through withScene.
        this.sessionStore = this.loginConfig.loginType;
        this.uiCallback = uiCallback;
        if (showLoading) {
            LoadingDialogManager.getInstance().show(activity);
        }
    }

    @Override
    protected AccountInfo2 fetchData(TaskContext context) throws LoginException.LoginFailure, RequestException {
        return login(context);
    }

    /**
     * Gathers the account store, an executor and the current account detail from one TaskContext;
     * getAccountInfo may throw RequestException, which aborts the login.
     */
    public class LoginContext {
        protected AccountStore api;
        protected RequestExecutor<AccountInfo2> request;
        protected AccountDetail session;

        LoginContext(TaskContext context) throws RequestException {
            api = context.accountHelper;
            request = new RequestExecutor<AccountInfo2>(activity, gameId);
            session = context.getAccountInfo();
        }
    }

    protected final AccountInfo2 login(TaskContext context) throws LoginException.LoginFailure, RequestException {
        LoginContext loginContext = new LoginContext(context);
        // Kept so that onSuccess can report the account id that was current before the bind
        // request.
        lastUserName = loginContext.session.id;
        AccountInfo2 entity = requestLogin(loginContext);
        return entity;
    }

    protected AccountInfo2 requestLogin(LoginContext context) throws LoginException.LoginFailure, RequestException {
        // The request pairs the current account id with the whole LoginRequest; executor failures
        // propagate as LoginFailure or RequestException.
        AccountInfo2 accountInfo = new RequestExecutor<AccountInfo2>(activity, gameId).execute(new BindAccountRequest(context.session.id, this.loginConfig));
        // Only interactive logins rewrite the stored main login info; otherwise the response is
        // returned as received.
        if (loginConfig.interactive) {
            LoginInfo mainProfile = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
            LoginType loginType = loginConfig.provider;
            // TOKEN 方式沿用当前主账号的登录方式
            if (LoginType.TOKEN == loginType) {
                loginType = mainProfile.loginType;
            }
            // Ids, tokens, account and bound lists come from the response; withBase(mainProfile)
            // and withScene(sessionStore) are applied on top before build.
            LoginInfo.AccountInfoBuilder builder = new LoginInfo.AccountInfoBuilder(accountInfo.userId, accountInfo.token, accountInfo.loginToken,
                    accountInfo.account, loginType, accountInfo.boundAccountIds, accountInfo.boundAccountTypes);
            mainProfile = builder.withBase(mainProfile).withScene(sessionStore).build();
            // Read through a new AccountStore but saved through context.api, both built for this
            // activity and gameId.
            context.api.loginInfoStore().save(mainProfile);
            // The caller sees the saved type, so with provider TOKEN it gets the main account's
            // type rather than TOKEN.
            accountInfo.accountType = mainProfile.loginType;
        }
        return accountInfo;
    }

    @Override
    protected final void dispatchResult(LoginResult<AccountInfo2> refreshResult, LoginCallback<AccountInfo2> callback) {
        super.dispatchResult(refreshResult, new FallbackLoginCallback<AccountInfo2>(activity, gameId, sessionStore) {
            @Override
            public void onCancelled(LoginError error) {
                if (uiCallback != null) {
                    // A cancellation is reported through uiCallback.onSuccess, carrying the error.
                    uiCallback.onSuccess(error);
                }
            }

            @Override
            public void onSuccess(AccountInfo2 entity) {
                if (uiCallback != null) {
                    boolean isLinked = false;
                    // 仅绑定了游客账号时按游客登录处理
                    if (entity.boundAccountTypes != null
                    && entity.boundAccountTypes.size() == 1 && entity.boundAccountTypes.contains(LoginType.GUEST)) {
                        entity.accountType = LoginType.GUEST;
                        isLinked = true;
                    }
                    uiCallback.onChannelLogin(lastUserName, entity, isLinked);
                }
            }

            @Override
            public void onGuestLogin(String userName, AccountInfo2 entity) {
                if (uiCallback != null) {
                    // A login made through the guest fallback is always reported with true as the
                    // third argument.
                    uiCallback.onChannelLogin(userName, entity, true);
                }
            }

            @Override
            public void onLoginFailed(int code, LoginError error) {
                if (uiCallback != null) {
                    uiCallback.onError(code, error);
                }
            }

            @Override
            public void onUserCancelled(LoginError error) {
                if (uiCallback != null) {
                    // A user cancellation is reported to the UI as onSelect.
                    uiCallback.onSelect(error);
                }
            }
        });
    }
}
