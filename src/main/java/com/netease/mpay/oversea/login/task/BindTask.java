/*
 * Sends a BindCodeRequest built from the current account id and a bind code, and hands the
 * SuccessResult or failure to the LoginCallback given to the LoginTask base.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.data.model.account.SuccessResult;
import com.netease.mpay.oversea.login.data.request.BindCodeRequest;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

public class BindTask extends LoginTask<SuccessResult> {
    private String bindCode;

    public BindTask(Activity activity, String gameId, String channelId, String bindCode, LoginCallback<SuccessResult> callback) {
        super(activity, gameId, channelId, callback);
        // The loading dialog is shown as soon as the task is constructed; there is no option to
        // suppress it.
        LoadingDialogManager.getInstance().show(activity);
        this.bindCode = bindCode;
    }

    protected SuccessResult bindAccount(TaskContext context) throws LoginException.LoginFailure, RequestException {
        // The account id is read from the TaskContext when the task runs, not when it is
        // constructed.
        return new RequestExecutor<SuccessResult>(activity, gameId).execute(new BindCodeRequest(context.getAccountInfo().id, bindCode));
    }

    @Override
    protected SuccessResult fetchData(TaskContext context) throws LoginException.LoginFailure, RequestException {
        return bindAccount(context);
    }
}
