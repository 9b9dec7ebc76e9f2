/*
 * Login task that fetches the user-center configuration for the current account and preloads its
 * entrance icons. fetchResult builds a UserCenterConfigRequest from the account id taken from the
 * task context, plus the stored host name and app id. It runs the request through a
 * RequestExecutor, calls IconLoader.load for each entrance, and keeps the result in a field as
 * well as returning it.
 */
package com.netease.mpay.oversea.speedtest;

import android.app.Activity;

import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.config.UserCenterConfig;
import com.netease.mpay.oversea.config.UserCenterConfigRequest;
import com.netease.mpay.oversea.common.image.loader.IconLoader;

public class SpeedConfigTask extends LoginTask {
    private String hostName;
    private String appId;
    private UserCenterConfig result;

    public SpeedConfigTask(Activity activity, String gameId, String loginPlugin, String appId, LoginCallback<UserCenterConfig> callback) {
        super(activity, gameId, loginPlugin, callback);

        // The login plugin argument also serves as the host name sent in the request.
        this.hostName = loginPlugin;
        this.appId = appId;
    }

    protected UserCenterConfig fetchResult(LoginTask<UserCenterConfig>.TaskContext taskContext) throws LoginException, RequestException {

        RequestExecutor<UserCenterConfig> userCenterConfigRequestExecutor = new RequestExecutor<UserCenterConfig>(activity, gameId);
        // Storing into the field replaces the value from any earlier run of this task.
        result = userCenterConfigRequestExecutor.execute(new UserCenterConfigRequest(taskContext.fetchAccountInfo().id, hostName, appId));
        for (UserCenterConfig.EntranceItem entrance : result.entrances) {
            IconLoader.load(activity, gameId, entrance.icon);
        }
        return result;
    }

    @Override
    protected Object fetchData(LoginTask.TaskContext taskContext) throws LoginException, RequestException {
        return fetchResult(taskContext);
    }
}
