/*
 * Refreshes an account with a RefreshAccountRequest, then rebuilds the stored main login info from
 * the response's account and bound lists. The user id and tokens are kept from the stored profile.
 * The stored user's nickname from the session bind info becomes the confirm message, and the
 * profile is saved before the response is returned.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.login.data.model.RefreshResult;
import com.netease.mpay.oversea.login.data.model.UserInfo;
import com.netease.mpay.oversea.login.data.request.RefreshAccountRequest;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

import java.util.ArrayList;

public class RefreshTask extends LoginTask<RefreshResult> {
    private String userId;
    private String sessionToken;
    private LoginType loginType;

    public RefreshTask(Activity activity, String gameId, String userId, String sessionToken, LoginType loginType,
                       FallbackLoginCallback<RefreshResult> callback) {
        // The user id doubles as the base task's third argument.
        super(activity, gameId, userId, callback);
        LoadingDialogManager.getInstance().show(activity);
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.loginType = loginType;
    }

    protected RefreshResult refreshAccount(TaskContext context) throws LoginException.LoginFailure, RequestException {
        RefreshResult entity = new RequestExecutor<RefreshResult>(activity, gameId).execute(new RefreshAccountRequest(
                context.getAccountInfo().id, userId, sessionToken, loginType.getValue()));

        LoginInfo oldMainInfo = context.accountHelper.loginInfoStore().getLoginInfo();
        ArrayList<LoginType> accountTypes = entity.getBoundAccountTypes();
        // Example: stored GUEST refreshed as GUEST gives UNKNOWN; stored GUEST refreshed as
        // another type keeps GUEST; withLoginType(loginType) is then applied to the builder.
        LoginType checkingLoginType = oldMainInfo.loginType == loginType ? LoginType.UNKNOWN : oldMainInfo.loginType;
        LoginInfo.AccountInfoBuilder builder = new LoginInfo.AccountInfoBuilder(oldMainInfo.userId, oldMainInfo.token, oldMainInfo.loginToken,
                entity.getAccount(), checkingLoginType, entity.getBoundAccountIds(), accountTypes);
        LoginInfo mainProfile = builder.withBase(oldMainInfo).withLoginType(loginType).build();
        // The bind info is looked up by the stored user id, not by the userId field; when none is
        // found, confirmMessage is left as built.
        UserInfo userInfo = SdkManager.getSessionState().getBindInfo(oldMainInfo.userId);
        if (null != userInfo) {
            mainProfile.confirmMessage = userInfo.getNickname(mainProfile.loginType);
        }
        // The profile is saved before returning, so the refreshed data is stored before the
        // callback sees the result.
        context.accountHelper.loginInfoStore().save(mainProfile);
        return entity;
    }

    @Override
    protected RefreshResult fetchData(TaskContext context) throws LoginException.LoginFailure, RequestException {
        return refreshAccount(context);
    }
}
