/*
 * Handles the guest login page on top of BaseLoginPage: it uses a no-op provider client and builds
 * guest AuthFlowTask requests whose parameters depend on the login scene. When a login returns an
 * error that lists other platforms in its options, handleExistingAccount either asks the user
 * through a dialog whether to create a new guest or moves on to the first usable platform and
 * closes this activity. The createNewGuest flag links the two parts: the dialog sets it and then
 * restarts the API login, and onCredentials reads it to decide whether to send the stored account
 * name.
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
import com.netease.mpay.oversea.login.AlertType;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.thirdapi.NoOpLoginProvider;
import com.netease.mpay.oversea.widget.Alerter;

import java.util.ArrayList;

/**
 * 游客登录相关ui
 */
public class GuestLogin extends BaseLoginPage {

    public GuestLogin(Activity activity, TransmissionData.LoginData data) {
        super(activity, LoginType.GUEST, activity.getString(R.string.netease_mpay_oversea__guest), data);
    }

    /**
     * Keeps the input order, so the later search returns the earliest usable platform in the
     * server's list.
     */
    private ArrayList<LoginType> parsePlatforms(ArrayList<Integer> values) {
        ArrayList<LoginType> platforms = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            platforms.add(LoginType.fromValue(values.get(i)));
        }
        return platforms;
    }

    /**
     * Besides the wrapped LoginData bundle, create_new_guest tells the opened page whether to skip
     * reusing the stored guest account.
     */
    public static void launch(Activity activity, boolean createNewGuest, TransmissionData.LoginData data) {
        Intent intent = new Intent();
        Bundle bd = new Bundle();
        bd.putParcelable("data", data);
        intent.putExtra("data", bd);
        intent.putExtra("create_new_guest", createNewGuest);
        MpayActivity.launchGuestLogin(activity, intent);
    }

    @Override
    protected LoginError toLoginError(LoginFailure failure) {
        // Guest failures are mapped to an empty LoginError, whatever the failure holds.
        return new LoginError();
    }

    @Override
    protected void handleLoginResult(LoginScene type, LoginError error) {
        // When handleExistingAccount does not take over, the message becomes the unknown-type text
        // and a LogoutResult ends the flow.
        if (!handleExistingAccount(type, error)) {
            error.message = activity2.getString(R.string.netease_mpay_oversea__login_unknown_type);
            dispatcher.dispatchResult(new LoginResultDispatcher.LogoutResult(type, error), loginData.getCallback());
        }
    }

    @Override
    protected void onCredentials(String username, String password) {
        AuthFlowTask task;
        switch (loginData.loginType) {
            // Starting a new game or switching accounts always asks for a new guest: no account
            // parameter and no current user id are sent.
            case START_NEW_GAME:
            case SWITCH_ACCOUNT: {
                task = new AuthFlowTask(activity2, loginData.payload,
                        LoginRequest.create(LoginType.GUEST, null, null, null, true, loginData.loginType, null), false, stateHandler);
                break;
            }
            case LOGIN:
            case AUTO_LOGIN:
            case LOGIN_BIND: {

                // Reads the stored account name so that a returning guest can log back into the
                // same account.
                String account = new AccountStore(activity2, loginData.payload).loginInfoStore().getAccountName();
                ArrayList<AuthItem> guestParams = new ArrayList<>();

                // The account is left out when none is stored or when createNewGuest is set, for
                // example after the user confirms the new-guest dialog.
                if (!TextUtils.isEmpty(account) && !createNewGuest) {
                    guestParams.add(new RequestParam("account", account));
                }
                task = new AuthFlowTask(activity2, loginData.payload, LoginRequest.create(LoginType.GUEST, null, null, currentAccount != null ? currentAccount.userId : null, true, loginData.loginType, guestParams), false, stateHandler);
                break;
            }
            // Any other scene ends with a CancelResult and starts no task.
            default:
                dispatcher.dispatchResult(new LoginResultDispatcher.CancelResult(loginData.loginType), loginData.getCallback());
                return;
        }
        task.execute();
    }

    @Override
    protected LoginProvider createApiClient() {
        return new NoOpLoginProvider();
    }

    protected boolean handleExistingAccount(final LoginScene type, final LoginError error) {
        // Does nothing unless the error carries at least one platform option; returns true only
        // when it has taken over the flow with a dialog or a redirect.
        if (null != error && error.options.size() > 0) {
            String account = new AccountStore(activity2, loginData.payload).loginInfoStore().getAccountName();
            // The dialog path outside LOGIN_BIND needs all of these: the debug setting on, a
            // stored account name, and a current account that is not a guest.
            boolean isSwitchAccount = SdkManager.getSettings().debug && !TextUtils.isEmpty(account) && currentAccount != null && LoginType.GUEST != currentAccount.loginType;

            if (LoginScene.LOGIN_BIND == type || isSwitchAccount) {
                // In LOGIN_BIND with no server message there is nothing to show, so it returns
                // false and the caller sends the unknown-type logout result.
                if (LoginScene.LOGIN_BIND == type && TextUtils.isEmpty(error.message)) {
                    return false;
                }
                String message = LoginScene.LOGIN_BIND == type ? error.message : activity2.getString(R.string.netease_mpay_oversea__login_guest_bounded_tips);
                String yes = activity2.getString(R.string.netease_mpay_oversea__confirm_sure);
                String no = activity2.getString(R.string.netease_mpay_oversea__confirm_cancel);
                Alerter
                        .AlertDialogBuilder
                        .dialog(activity2, message, yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming sets createNewGuest before restarting, so
                                        // onCredentials leaves out the stored account and a new
                                        // guest is created.
                                        createNewGuest = true;
                                        startApiLogin();
                                    }
                                },
                                no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declining marks the error as NO_ALERTER before the
                                        // logout result, so the error is not shown again after
                                        // this dialog.
                                        error.alerter = AlertType.NO_ALERTER;
                                        dispatcher.dispatchResult(new LoginResultDispatcher.LogoutResult(type, error), loginData.getCallback());
                                    }
                                }, null)
                        .show();
                return true;
            }

            // For example, options that map to [GUEST, UNKNOWN, X] start login with X; a list of
            // only GUEST and UNKNOWN falls through and returns false.
            ArrayList<LoginType> list = parsePlatforms(error.options);
            for (int i = 0; i < list.size(); i++) {
                LoginType loginType = list.get(i);
                if (!(LoginType.UNKNOWN == loginType || LoginType.GUEST == loginType)) {
                    // continue with the first platform other than unknown/guest
                    startLogin(loginType, error);
                    finishActivity();
                    return true;
                }
            }
        }

        return false;
    }
}
