/*
 * Runs WeChat sign-in on top of BaseLoginPage. Before starting it checks that the WeChat channel
 * is enabled and the WeChat app is installed, and cancels with a not-found error if either check
 * fails. It supplies WeChatLoginApi as the provider; when a code comes back, it builds a
 * LoginRequest with the code and the WeChat account type and runs AuthFlowTask. Provider failures
 * are turned into LoginError messages that depend on guest mode and the failure code.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.login2.SessionTag;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.thirdapi.WeChatLoginApi;

import java.util.ArrayList;

public class WechatLoginPage extends BaseLoginPage {

    public WechatLoginPage(Activity activity, TransmissionData.LoginData loginData) {
        super(activity, LoginType.WECHAT, activity.getString(R.string.netease_mpay_oversea__wechat), loginData);
    }

    public static void launchWechatLogin(Activity activity, TransmissionData.LoginData data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        // Opened as MpayActivity type 30, with the data nested in a Bundle under "data".
        MpayActivity.launchWithType(activity, 30, intent);
    }

    @Override
    protected void showLoading() {
        activity2.setContentView(R.layout.netease_mpay_oversea__loading_layout);
    }

    @Override
    protected void hideLoading() {
    }

    @Override
    protected boolean checkIntent(Intent intent) {
        // Because && binds tighter than ||, this fails when the type is not UNKNOWN and its
        // channel is disabled, or when WeChat is not installed. An auto-login also clears the
        // session ready flag. Failure code 30 makes toLoginError pick the not-found message, and a
        // null scene is reported as LOGIN.
        if (LoginType.UNKNOWN != loginType && !SdkManager.getSessionState().isChannelEnabled(loginType) || !SdkAvailability.isWeChatInstalled(activity2)) {
            if (LoginScene.AUTO_LOGIN == loginData.loginType)
                SdkManager.getSessionState().ready.set(false);
            dispatcher.dispatchResult(new LoginResultDispatcher.CancelResult(loginData.loginType == null ? LoginScene.LOGIN : loginData.loginType, toLoginError(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, 30))), loginData.getCallback());
            return false;
        }
        return true;
    }

    @Override
    protected LoginProvider createApiClient() {
        return new WeChatLoginApi();
    }

    @Override
    protected void onCredentials(String id, String token/*code*/) {
        AndroidUtils.hasStoragePermission(activity2);
        ArrayList<AuthItem> otherParams = new ArrayList<>();
        otherParams.add(new RequestParam("code", token));
        otherParams.add(new RequestParam("account_type", "" + LoginType.WECHAT.getValue()));
        AuthFlowTask task;
        // A pending guest login sends no bind id or token and passes false. Otherwise bind mode
        // sends the current account's id and token, so currentAccount must be set in bind mode.
        // The task flag is true for every scene except LOGIN.
        if (guestLoginPending) {
            LoginRequest request = LoginRequest.create(LoginType.WECHAT, null, null,
                    currentAccount != null ? currentAccount.userId : null, false, stateHandler.getChannelInfo(), otherParams);
            task = new AuthFlowTask(activity2, loginData.payload, request, false, stateHandler);
        } else {
            LoginRequest request = LoginRequest.create(LoginType.WECHAT, bindMode ? currentAccount.userId : null, bindMode ? currentAccount.token : null,
                    currentAccount != null ? currentAccount.userId : null, true, stateHandler.getChannelInfo(), otherParams);
            task = new AuthFlowTask(activity2, loginData.payload, request, loginData.loginType != LoginScene.LOGIN, stateHandler);
        }
        task.execute();
    }

    @Override
    protected LoginError toLoginError(LoginFailure failure) {
        int res;
        // The default text is the retry message during a pending guest login and the connect error
        // otherwise. Code 30 overrides both with the not-found message. The message is built from
        // that resource as a prefix and the failure code as a suffix.
        if (guestLoginPending) {
            res = R.string.netease_mpay_oversea__login_wechat_connect_retry;
        } else {
            res = R.string.netease_mpay_oversea__login_wechat_connect_err;
        }
        if (failure != null) {
            if (failure.code != null && failure.code == 30) {
                res = R.string.netease_mpay_oversea__login_wechat_not_found;
            }
        }

        SessionTag.Builder builder = new SessionTag.Builder(loginData.payload);
        StringBuilder msg = new StringBuilder(builder.setPrefixFromResource(activity2, res).setSuffixFromId(activity2, failure.code).build().getValue());
        LoginError error = new LoginError(msg.toString());
        error.title = buildAccountText(null, 9);
        return error;
    }
}
