/*
 * Login task that loads the game configuration. When silent the constructor switches the task to
 * background mode; otherwise it shows the shared loading dialog. fetchData delegates to
 * fetchResult, which executes a GameConfigRequest for the game and lets the returned config report
 * its icons before handing it back.
 */
package com.netease.mpay.oversea.speedtest;

import android.app.Activity;

import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.config.GameConfigRequest;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

public class LoadingTask extends LoginTask {
    public LoadingTask(Activity activity, String gameId, boolean silent, LoginCallback<GameConfig2> callback) {
        // No login plugin is passed to the base task.
        super(activity, gameId, null, callback);
        if (silent) {
            enableBackground();
        } else {
            LoadingDialogManager.getInstance().show(activity);
        }
    }

    protected GameConfig2 fetchResult(LoginTask<GameConfig2>.TaskContext taskContext) throws LoginException, RequestException {

        RequestExecutor<GameConfig2> executor = new RequestExecutor<>(activity, gameId);
        GameConfig2 config = executor.execute(new GameConfigRequest(activity));

        // Runs only after the request succeeds; a failed request throws from execute and skips
        // this step.
        config.reportIcons(activity, gameId);

        return config;
    }

    @Override
    protected Object fetchData(LoginTask.TaskContext taskContext) throws LoginException, RequestException {
        return fetchResult(taskContext);
    }
}
