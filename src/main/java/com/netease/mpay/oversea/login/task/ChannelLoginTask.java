/*
 * Queries an account with a QueryAccountRequest built from the current account id plus the app id
 * and secret, returning the VerifyResponse through the LoginCallback passed to the LoginTask base.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.core.request.VerifyResponse;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.login.data.request.QueryAccountRequest;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

public class ChannelLoginTask extends LoginTask<VerifyResponse> {
    String appId;
    String appSecret;

    public ChannelLoginTask(Activity activity, String gameId, String channelId, String appId, String appSecret, LoginCallback<VerifyResponse> callback) {
        super(activity, gameId, channelId, callback);
        // The loading dialog appears at construction, before the request is sent.
        LoadingDialogManager.getInstance().show(activity);
        this.appId = appId;
        this.appSecret = appSecret;
    }

    protected VerifyResponse queryAccount(TaskContext context) throws LoginException.LoginFailure, RequestException {
        // Request and executor exceptions are not caught here; they leave fetchData for the base
        // task to handle.
        return new RequestExecutor<VerifyResponse>(activity, gameId).execute(new QueryAccountRequest(context.getAccountInfo().id,
                appId, appSecret));
    }

    @Override
    protected VerifyResponse fetchData(TaskContext context) throws LoginException.LoginFailure, RequestException {
        return queryAccount(context);
    }
}
