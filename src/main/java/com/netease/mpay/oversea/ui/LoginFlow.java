/*
 * Runs a confirmation flow before leaving the stored account, using dialogs and two network tasks,
 * and reports the end result through Callback2. start loads the stored LoginInfo; with no token it
 * goes straight to the switch-account warning, otherwise BindTask checks the account. A successful
 * check opens the password dialog, whose confirm runs ChannelLoginTask and shows the returned
 * code, while a failed check, like a skip in the dialog, goes to the warning or continues
 * depending on the scene and login state. start pushes a skin mode, and the three methods that
 * call the callback each pop it, so start must run before any other method and one flow should
 * reach exactly one of them.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.core.request.VerifyResponse;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.data.model.account.SuccessResult;
import com.netease.mpay.oversea.login.task.BindTask;
import com.netease.mpay.oversea.login.task.ChannelLoginTask;
import com.netease.mpay.oversea.skin.SkinManager;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.widget.InheritCodeDialog;
import com.netease.mpay.oversea.widget.InheritPwdDialog;
import com.netease.mpay.oversea.widget.SecondConfirmDialog;

/**
 * 账号登录流程相关逻辑。
 */
public class LoginFlow {

    public interface Callback2 {
        void onCancel();

        void onFailure(LoginError error);

        void onContinue();
    }

    /**
     * These fields are set only by start and are read by every later step.
     */
    private Activity activity;
    private String userName;
    private LoginInfo accountInfo;
    private LoginScene loginType;
    private Callback2 callback;

    private void checkAccount() {
        new BindTask(activity, userName, accountInfo.userId, accountInfo.token, new LoginCallback<SuccessResult>() {
            @Override
            public void onFailure(int requestCode, LoginError error) {
                onLoginFailed(error);
            }

            @Override
            public void onSuccess(SuccessResult response) {
                // A success response leads to verification; otherwise the same scene rule as
                // onSkip decides between warning and continuing.
                if (response.success) {
                    showVerifyDialog();
                } else {
                    // Warns when starting a new game, or when nobody is logged in and the scene is
                    // not LOGIN_BIND; for example, LOGIN while logged in continues without a
                    // warning.
                    if (LoginScene.START_NEW_GAME == loginType || (!SdkManager.getSessionState().loggedIn.get() && loginType != LoginScene.LOGIN_BIND)) {
                        showSwitchAccountWarning();
                    } else {
                        notifyContinue();
                    }
                }
            }
        }).execute();
    }

    private void onLoginFailed(LoginError error) {
        // Pops the skin mode pushed in start before the failure is reported.
        SkinManager.getInstance().popSkinMode();
        callback.onFailure(error);
    }

    private void showMessage(String message) {
        // Confirming the dialog that shows the code continues the flow; there is no cancel path
        // here.
        new InheritCodeDialog().showInheritCodeDialog(activity, message, accountInfo.userId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int actionId) {
                notifyContinue();
            }
        });
    }

    private void requestVerification(String key, final InheritPwdDialog.DialogView dialog) {
        new ChannelLoginTask(activity, userName, accountInfo.userId, accountInfo.token, key, new LoginCallback<VerifyResponse>() {
            @Override
            public void onFailure(int requestCode, LoginError error) {
                // A failure keeps the password dialog open and shows the error there, so the user
                // can try again; the flow does not end.
                if (dialog != null) {
                    String message;
                    // A null error or an empty message falls back to the generic network error
                    // text.
                    if (error == null || TextUtils.isEmpty(error.message)) {
                        message = AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_network_err_others);
                    } else {
                        message = error.message;
                    }

                    dialog.showError(message);
                }
            }

            @Override
            public void onSuccess(VerifyResponse response) {
                // Only a non-empty message counts as success; an empty or null response shows the
                // generic error in the open dialog.
                if (response != null && !TextUtils.isEmpty(response.message)) {
                    showMessage(response.message);
                    if (dialog != null) {
                        // The password dialog is closed after the code dialog is shown.
                        dialog.dismiss();
                    }
                } else {
                    String message = AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_network_err_others);
                    if (dialog != null) {
                        dialog.showError(message);
                    }
                }
            }
        }).execute();
    }

    private void showVerifyDialog() {
        // The controller is both the dialog's presenter and the handle passed to
        // requestVerification to show errors or dismiss it.
        InheritPwdDialog.DialogController controller = InheritPwdDialog.DialogController.create();
        new InheritPwdDialog().setPresenter(controller).showInheritPwdDialog(activity, new InheritPwdDialog.Callback() {
            @Override
            public void onCancel() {
                notifyCancel();
            }

            @Override
            public void onConfirm(String key) {
                requestVerification(key, controller);
            }

            @Override
            public void onSkip() {
                if (LoginScene.START_NEW_GAME == loginType || (!SdkManager.getSessionState().loggedIn.get() && loginType != LoginScene.LOGIN_BIND)) {
                    showSwitchAccountWarning();
                } else {
                    notifyContinue();
                }
            }
        });
    }

    private void notifyContinue() {
        SkinManager.getInstance().popSkinMode();
        callback.onContinue();
    }

    private void notifyCancel() {
        SkinManager.getInstance().popSkinMode();
        callback.onCancel();
    }

    private void showSwitchAccountWarning() {
        new SecondConfirmDialog().showSecondConfirm(activity, AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_guest_switch_account_warnning), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                notifyContinue();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                notifyCancel();
            }
        });
    }

    public void start(Activity activity, String userName, LoginScene loginType, @NonNull Callback2 cb) {

        // Returns before pushing the skin mode, so in this case no callback fires and nothing is
        // popped.
        if (null == activity || activity.isFinishing()) {
            return;
        }

        SkinManager.getInstance().pushSkinMode(false);

        this.activity = activity;
        this.loginType = loginType;
        this.userName = userName;
        this.callback = cb;
        // The account is looked up by the userName argument, which InheritLogin passes as the game
        // id.
        this.accountInfo = new AccountStore(this.activity, userName).loginInfoStore().getLoginInfo();

        // With no stored account or no token there is nothing to check, so it goes straight to the
        // switch-account warning.
        if (accountInfo == null || TextUtils.isEmpty(accountInfo.token)) {
            showSwitchAccountWarning();
        } else {
            checkAccount();
        }
    }
}
