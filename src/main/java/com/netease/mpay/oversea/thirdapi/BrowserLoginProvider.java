/*
 * Logs in by starting ThirdLoginActivity through its Launcher with the SDK's game id, then turns
 * the login code it returns into a LoginCallback result through LoginCallbackDispatcher. An empty
 * code or a reported error becomes a LOGIN_FAILED failure, and the error message is attached when
 * one is given.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.ui.WindowLoginUi;

public final class BrowserLoginProvider implements LoginProvider {

    @Override
    public void logout2() {
    }

    /**
     * The code is passed on as the success token with a null second value; an empty code is
     * reported as a failure instead.
     */
    private void notifyTokenResult(String token, LoginCallback callback) {
        if (TextUtils.isEmpty(token)) {
            notifyFailure(null, callback);
            return;
        }

        LoginCallbackDispatcher.dispatchSuccess(token, null, callback);
    }

    /**
     * The message is set only when it is non-empty, so a null or blank msg leaves the failure's
     * default message.
     */
    private void notifyFailure(String msg, LoginCallback callback) {
        LoginFailure f = new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED);
        if (!TextUtils.isEmpty(msg)) {
            f.setMessage(msg);
        }
        LoginCallbackDispatcher.dispatchFailure(f, callback);
    }

    @Override
    public void login2(Activity activity, final WindowLoginUi loginUi, boolean t, final LoginCallback callback) {
        if (activity == null || activity.isFinishing()) {
            notifyFailure(null, callback);
            return;
        }
        // With no callback there is nobody to report to, so the login UI is closed and no login is
        // started.
        if (callback == null) {
            loginUi.finishActivity();
            return;
        }

        ThirdLoginActivity.Launcher launcher = new ThirdLoginActivity.Launcher();
        // Launch is ignored while another callback is still queued in ThirdLoginActivity, so a
        // second login started during a running one gets no result here.
        launcher.launch(activity, SdkManager.getInstance().getGameId(), new ThirdLoginActivity.ResultCallback2() {
            @Override
            public void onSuccess(String loginCode) {
                if (TextUtils.isEmpty(loginCode)) {
                    notifyFailure(null, callback);
                    return;
                }
                notifyTokenResult(loginCode, callback);
            }

            @Override
            public void onFailure(String msg) {
                notifyFailure(msg, callback);
            }


        });
    }

}
