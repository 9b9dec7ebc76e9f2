/*
 * Fetches the ProfileInfo for the current account id and returns it through the given
 * LoginCallback, showing no loading dialog and passing null as the base task's third argument.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.login.data.model.ProfileInfo;
import com.netease.mpay.oversea.login.data.request.ProfileRequest;

public class SessionTask extends LoginTask<ProfileInfo> {
    public SessionTask(Activity activity, String appId, LoginCallback<ProfileInfo> callback) {
        super(activity, appId, null, callback);
    }

    protected ProfileInfo queryProfile(TaskContext context) throws LoginException.LoginFailure, RequestException {
        // The account id comes from the TaskContext at run time; failures propagate out of
        // fetchData.
        return new RequestExecutor<ProfileInfo>(activity, gameId).execute(new ProfileRequest(context.getAccountInfo().id));
    }

    @Override
    protected ProfileInfo fetchData(TaskContext context) throws LoginException.LoginFailure, RequestException {
        return queryProfile(context);
    }
}
