/*
 * Uploads a role id and role info for the logged-in user as a LoginTask, reporting through its own
 * UploadCallback rather than a LoginCallback. fetchData calls doRequest, which checks the inputs
 * and sends a RoleUploadRequest with the stored user id and token. dispatchResult then forwards
 * the outcome to callback2. resultMessage holds the warning text from construction and changes to
 * the uploaded text only after the request returns; it goes with either callback.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.login.LoginTask;
import com.netease.mpay.oversea.login.RequestExecutor;
import com.netease.mpay.oversea.login.result.LoginResult;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.api.RoleUploadRequest;
import com.netease.mpay.oversea.task.api.RoleUploadResponse;

public class RoleUploadTask extends LoginTask {

    public interface UploadCallback {
        void onSuccess(RoleUploadResponse response, String message);

        void onError(int errorCode, String errorMsg, String resultMessage);
    }

    private String resultMessage;// 回调时一并返回的提示信息
    private String roleInfo;
    private String roleId;

    private LoginInfo loginInfo;
    private UploadCallback callback2;

    public RoleUploadTask(Activity activity, String gameId, LoginInfo loginInfo,
                          String roleId, String roleInfo, UploadCallback callback) {
        // With a null loginInfo the task gets a null user id. The LoginCallback is null because
        // results reach callback2 through dispatchResult.
        super(activity, gameId, loginInfo != null ? loginInfo.userId : null, null);
        this.roleInfo = roleInfo;
        this.callback2 = callback;
        this.loginInfo = loginInfo;
        this.roleId = roleId;

        resultMessage = this.activity.getString(R.string.netease_mpay_oversea__warnning);
        super.enableBackground();
        super.allowUserLogout();
        super.allowDeviceLogout();
    }

    @Override
    protected Object fetchData(final TaskContext ctx) throws LoginException {
        return doRequest(ctx);
    }

    protected RoleUploadResponse doRequest(final LoginTask<RoleUploadResponse>.TaskContext ctx) throws LoginException {
        // An empty roleInfo string passes, since only null is rejected, while roleId must also be
        // non-empty. These throws sit outside the try, so they keep their own messages.
        if (roleInfo == null) {
            throw new LoginException(new LoginError(activity.getString(R.string.netease_mpay_oversea__role_info_empty)));
        }

        if (TextUtils.isEmpty(roleId)) {
            throw new LoginException(new LoginError(activity.getString(R.string.netease_mpay_oversea__role_id_empty)));
        }

        try {

            RequestExecutor<RoleUploadResponse> requestExecutor = new RequestExecutor<RoleUploadResponse>(activity, gameId);
            RoleUploadResponse response = requestExecutor.execute(new RoleUploadRequest(ctx.getAccountInfo().id,
                    loginInfo.userId, loginInfo.token, roleId, roleInfo));
            resultMessage = activity.getString(R.string.netease_mpay_oversea__role_uploaded);
            return response;
        } catch (LoginException e) {
            // A LoginException keeps only its LoginError. Any other exception becomes a LoginError
            // built with no arguments.
            throw new LoginException(e.getError());
        } catch (Exception e) {
            throw new LoginException(new LoginError());
        }

    }

    @Override
    protected void dispatchResult(LoginResult result, LoginCallback callback) {
        super.dispatchResult(result, new LoginCallback<RoleUploadResponse>() {
            @Override
            public void onSuccess(RoleUploadResponse data) {
                if (callback2 != null) {
                    callback2.onSuccess(data, resultMessage);
                }
            }

            @Override
            public void onFailure(int error_code, LoginError extra) {
                if (callback2 != null) {
                    // On a failure from doRequest, resultMessage is still the warning text,
                    // because it changes only after a successful request.
                    callback2.onError(error_code, extra.message, resultMessage);
                }
            }
        });
    }
}
