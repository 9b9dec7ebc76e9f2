/*
 * Runs the device-inheritance login page inside a WebLoginUi: onCreate checks that the inherit
 * channel is enabled and, when a guest or unknown-type account with a token is stored, first runs
 * LoginFlow to confirm leaving it. After that step, or right away when no such account is stored,
 * it sets up the page state from the launch intent and calls stateHandler.onClose. The web page's
 * login code URL is built from the stored device id. When the web page reports a login,
 * onUserLogin parses it, saves the merged LoginInfo, and dispatches a success result once the user
 * confirms the dialog. Failures are sent back as a CancelResult when a callback is set, or as a
 * CloseViewResult otherwise.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.data.request.account.BindAccountRequest;
import com.netease.mpay.oversea.data.request.account.UrlRequest;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.widget.Alerter;

/**
 * 设备继承登录相关ui
 */
public class InheritLogin extends WebLoginUi {

    /**
     * Scene used for the CancelResult that onInheritFailed sends.
     */
    private static final LoginScene inheritType = LoginScene.INHERIT_LOGIN;

    public InheritLogin(Activity activity, TransmissionData.LoginData data) {
        // The LoginData is turned into WebData with scene INHERIT_LOGIN, keeping only its payload
        // and callback.
        super(activity, LoginType.UNKNOWN, activity.getString(R.string.netease_mpay_oversea__inherit), new TransmissionData.WebData(data.payload, LoginScene.INHERIT_LOGIN, null, null, data.getCallback()));
    }

    public static void launch(Activity activity, TransmissionData.WebData data) {
        Intent intent = new Intent();
        Bundle bd = new Bundle();
        bd.putParcelable("data", data);
        intent.putExtra("data", bd);
        // Opens the page through launchWithType with type 16, carrying WebData in the same bundle
        // layout as the other login pages.
        MpayActivity.launchWithType(activity, 16, intent);
    }

    private void showLoginError() {
        Intent intent = activity2.getIntent();
        // Reloads the stored account, because the LoginFlow run before this may have left the user
        // on it or chosen to move away from it.
        currentAccount = new AccountStore(activity2, ((TransmissionData.WebData) loginData).payload).loginInfoStore().getLoginInfo();
        if (checkIntent(intent)) {
            createNewGuest = intent.getBooleanExtra("create_new_guest", false);
            // When a new guest is asked for, currentAccount is cleared so that no existing user id
            // is sent later.
            if (createNewGuest) {
                currentAccount = null;
            }
            // Bind mode holds only for the BIND_USER and API_BIND scenes.
            bindMode = ((TransmissionData.WebData) loginData).loginType == LoginScene.BIND_USER || ((TransmissionData.WebData) loginData).loginType == LoginScene.API_BIND;
            // The handler, pending flag and client are set up in this order before
            // stateHandler.onClose is called on the new handler.
            stateHandler = createLoginHandler();
            apiLoginPending = isApiLoginNeeded();
            apiClient = createApiClient();
            stateHandler.onClose();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!SdkManager.getSessionState().isChannelEnabled(LoginType.INHERIT)) {
            // A disabled inherit channel fails at once with error code 30 and no message.
            onInheritFailed(new LoginError(30, null));
            return;
        }
        // Looks the account up by the SDK game id, not by the payload used elsewhere in this
        // class.
        LoginInfo loginInfo = new AccountStore(activity2, SdkManager.getInstance().getGameId()).loginInfoStore().getLoginInfo();
        // Only a guest or unknown-type account that still has a token needs the LoginFlow
        // confirmation; for example, a stored GUEST with an empty token goes straight to
        // showLoginError.
        if (loginInfo != null && (loginInfo.loginType == LoginType.GUEST || loginInfo.loginType == LoginType.UNKNOWN) && !TextUtils.isEmpty(loginInfo.token)) {
            new LoginFlow().start(activity2, SdkManager.getInstance().getGameId(), LoginScene.INHERIT_LOGIN,
                    new LoginFlow.Callback2() {
                        @Override
                        public void onCancel() {
                            // A cancel in LoginFlow becomes error 1002 with the localized cancel
                            // text.
                            onInheritFailed(new LoginError(1002, AndroidUtils.getString(activity2, R.string.netease_mpay_oversea__login_error_cancel)));
                        }

                        @Override
                        public void onFailure(LoginError error) {
                            onInheritFailed(error);
                        }

                        @Override
                        public void onContinue() {
                            showLoginError();
                        }
                    });
        } else {
            showLoginError();
        }
    }

    protected void onInheritFailed(LoginError error) {
        // With no callback there is nobody to send an error to, so only a close-view result is
        // dispatched.
        if (loginData.getCallback() != null) {
            dispatcher.dispatchResult(new LoginResultDispatcher.CancelResult(inheritType, error), loginData.getCallback());
        } else {
            dispatcher.dispatchResult(new LoginResultDispatcher.CloseViewResult(), loginData.getCallback());
        }
    }

    @Override
    protected String getUrlFromData() {
        // The device id from account details is the only identity passed; the three nulls leave
        // out the other request fields.
        AccountDetail detail = new AccountStore(activity2, ((TransmissionData.WebData) loginData).payload).accountDetailStore().getDeviceInfo();
        return UrlRequest.LoginCodeRequest.requestUrl(activity2, ((TransmissionData.WebData) loginData).payload, detail.id,
                null, null, null, loginData.loginType, LoginType.INHERIT);
    }

    @Override
    public final void onUserLogin(String message) {
        /**
         * 1.插件登录成功
         * 2.SDK同步数据库
         * 3.回调登录成功
         */
        Logger.logTagged("QA", "onUserLogin");
        // A null parse result means the message could not be read, and only a toast is shown.
        final AccountInfo2 info = BindAccountRequest.parse(message);
        Alerter alerter;
        if (info == null) {
            alerter = Alerter.AlertDialogBuilder.toast(activity2, activity2.getString(R.string.netease_mpay_oversea__user_center_login_error));
        } else {
            LoginInfo previousInfo = new AccountStore(activity2, ((TransmissionData.WebData) loginData).payload).loginInfoStore().getLoginInfo();
            // The new info starts with type UNKNOWN, then merges the previously stored info and
            // the current scene.
            LoginInfo loginInfo = new LoginInfo
                    .AccountInfoBuilder(info.userId, info.token, info.loginToken, info.account, LoginType.UNKNOWN, info.boundAccountIds, info.boundAccountTypes)
                    .withBase(previousInfo).withScene(((TransmissionData.WebData) loginData).loginType).build();
            // Copies the type the builder settled on back into info, so the success result carries
            // the same type that is saved.
            info.accountType = loginInfo.loginType;
            // The account is saved before the dialog appears, so storage is updated even if the
            // success result is never sent.
            new AccountStore(activity2, ((TransmissionData.WebData) loginData).payload).loginInfoStore().save(loginInfo);
            alerter = Alerter.AlertDialogBuilder.cancellableDialog(activity2, activity2.getString(R.string.netease_mpay_oversea__inherit_login_success), activity2.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The device id is read again when the button is clicked and sent together
                    // with the parsed info.
                    AccountDetail detail = new AccountStore(activity2, ((TransmissionData.WebData) loginData).payload).accountDetailStore().getDeviceInfo();
                    dispatcher.dispatchResult(new LoginResultDispatcher.LoginSuccessResult(((TransmissionData.WebData) loginData).loginType, detail.id, info), loginData.getCallback());
                }
            });
        }
        alerter.show();
    }
}
