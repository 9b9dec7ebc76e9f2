/*
 * Fetches user info with a UserInfoRequest, then updates the stored main login info. When the
 * requested login type is not among the bound types, the bound ids and types are rebuilt from the
 * response while the stored identity is kept. The nickname for the login type is then written as
 * the confirm message, and the profile is saved.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.login.data.model.UserInfo;
import com.netease.mpay.oversea.data.request.account.UserInfoRequest;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

import java.util.ArrayList;

public class UserInfoTask extends LoginTask<UserInfo> {
    private LoginType loginType;
    private String userId;
    private String token;

    public UserInfoTask(Activity activity, String appId, String userId, String token, LoginType type, boolean showLoading, FallbackLoginCallback<UserInfo> callback) {
        super(activity, appId, userId, callback);
        if (showLoading) {
            LoadingDialogManager.getInstance().show(activity);
        } else {
            // Without the dialog the task is marked to run in the background.
            enableBackground();
        }
        // A null type becomes UNKNOWN, so the contains check and getNickname below always receive
        // a value.
        loginType = type == null ? LoginType.UNKNOWN : type;
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected UserInfo fetchData(TaskContext context) throws LoginException {
        return login(context);
    }

    protected UserInfo login(TaskContext context) throws LoginException {
        // Unlike the other tasks, the account id comes from fetchAccountInfo.
        UserInfo accountInfo = new RequestExecutor<UserInfo>(activity, gameId).execute(new UserInfoRequest(context.fetchAccountInfo().id,
                userId, token));
        LoginInfo mainProfile = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
        // A missing stored profile fails with code 10001, after the request has already been sent.
        if (null == mainProfile) {
            throw new LoginException(new LoginError(10001, null));
        }
        // 当前登录方式不在已绑定列表中时，重建主账号信息
        if (accountInfo.boundAccountTypes.isEmpty() || !accountInfo.boundAccountTypes.contains(loginType)) {
            ArrayList<LoginType> accountTypes = new ArrayList<LoginType>(accountInfo.boundAccountTypes);

            if (accountInfo.boundAccountTypes == null || accountInfo.boundAccountTypes.isEmpty()) {
                accountTypes.add(LoginType.GUEST);
            }

            // Identity, tokens, account and login type stay from the stored profile; only the
            // bound ids and types come from the server.
            LoginInfo.AccountInfoBuilder builder = new LoginInfo.AccountInfoBuilder(mainProfile.userId, mainProfile.token, mainProfile.loginToken,
                    mainProfile.account, mainProfile.loginType, accountInfo.boundAccountIds, accountTypes);
            mainProfile = builder.withBase(mainProfile).build();
        }
        // Set whether or not the profile was rebuilt, using the normalised loginType.
        mainProfile.confirmMessage = accountInfo.getNickname(loginType);
        context.accountHelper.loginInfoStore().save(mainProfile);
        return accountInfo;
    }
}
