/*
 * Sends a user's feedback text to the server as a FeedbackRequest, by one of two paths. The static
 * submitFeedback checks the stored login itself, runs the request directly and turns the outcome
 * into an MpayFeedbackResult code. An instance instead goes through LoginTask: its fetchData calls
 * doRequest with the user, token and text given to the constructor. The account id sent first
 * comes from the stored device info in one path and from the task context in the other.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayFeedbackResult;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.api.FeedbackRequest;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

public class FeedbackTask extends LoginTask {

    /**
     * Set once by the constructor and read only by doRequest.
     */
    String userId;
    String token;
    String content;

    public FeedbackTask(Activity activity, String gameId, String userId, String token, String content, LoginCallback callback) {
        super(activity, gameId, null, callback);
        // The loading dialog is shown as soon as the task is built, before any request runs.
        LoadingDialogManager.getInstance().show(activity);
        this.userId = userId;
        this.token = token;
        this.content = content;
    }

    /**
     * Returns a result instead of throwing a LoginException, and sends no request unless the
     * stored login is valid and matches roleId.
     */
    public static MpayFeedbackResult submitFeedback(Activity activity, String gameId, String roleId, String content) {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(content)) {
            return new MpayFeedbackResult(MpayFeedbackResult.ERR_INVALID_PARAMS, "");
        }
        // A missing roleId counts as not logged in, not as a bad parameter.
        if (TextUtils.isEmpty(roleId)) {
            return new MpayFeedbackResult(MpayFeedbackResult.ERR_REQUIRE_LOGIN, "");
        }
        final AccountStore accountStore = new AccountStore(activity, gameId);
        final LoginInfo loginInfo = accountStore.loginInfoStore().getLoginInfo();
        AccountDetail accountDetail = accountStore.accountDetailStore().getDeviceInfo();
        // Example: roleId "a" with a valid stored login whose userId is "b" fails the last test
        // and returns ERR_REQUIRE_LOGIN without a request.
        if (accountDetail == null
                || TextUtils.isEmpty(accountDetail.id)
                || loginInfo == null
                || !loginInfo.isValid()
                || !TextUtils.equals(roleId, loginInfo.userId)) {
            return new MpayFeedbackResult(MpayFeedbackResult.ERR_REQUIRE_LOGIN, "");
        }
        try {
            new RequestExecutor<Void>(activity, gameId).execute(new FeedbackRequest(accountDetail.id,
                    loginInfo.userId, loginInfo.token, content));
            return new MpayFeedbackResult(MpayFeedbackResult.SUCCESS, "");
        } catch (LoginException e) {
            final LoginError error = e.getError();
            // This is checked before the login codes, so a bind-required error maps to ERR_NETWORK
            // even when the exception also carries an expired-login code.
            if (error != null && error.isBindRequired()) {
                return new MpayFeedbackResult(MpayFeedbackResult.ERR_NETWORK, "");
            } else if (e instanceof RequestException
                    && (RequestException.isLoginExpired(e.code)
                    || RequestException.isLoginInvalid(e.code))) {
                return new MpayFeedbackResult(MpayFeedbackResult.ERR_LOGIN_FAILED, "");
            }
            // Any other failure, including a RequestException with another code, is a server
            // error. Its message is empty when the exception has no LoginError.
            return new MpayFeedbackResult(MpayFeedbackResult.ERR_SERVER_ERROR, error != null ? error.message : "");
        }
    }

    @Override
    protected Object fetchData(final TaskContext ctx) throws LoginException {
        return doRequest(ctx);
    }

    protected Void doRequest(final LoginTask<Void>.TaskContext ctx) throws LoginException {
        try {
            final RequestExecutor<Void> requestExecutor = new RequestExecutor<Void>(activity, gameId);
            // Unlike submitFeedback, this sends the user and token it was given, unchecked.
            requestExecutor.execute(new FeedbackRequest(ctx.getAccountInfo().id,
                    userId, token, content));
            return null;
        } catch (LoginException e) {
            // Rethrown with only the LoginError, so subclass details such as RequestException codes
            // are lost.
            throw new LoginException(e.getError());
        }
    }
}
