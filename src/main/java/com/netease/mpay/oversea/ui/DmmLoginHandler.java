/*
 * Handles DMM login on top of BaseLoginPage. It supplies the DMM provider, turns provider failures
 * into a user-facing error with a help URL, and feeds the obtained DMM token into an AuthFlowTask.
 * startDmmInterim is a separate entry that launches the DMM activity with the login data bundled
 * under the data key. The inherited flags guestLoginPending and bindMode, together with
 * currentAccount, select how errors are worded and which request is sent.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.data.request.account.UrlRequest;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.storage.DeviceInfoStore;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.thirdapi.DmmLoginProvider;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;

import java.util.ArrayList;

public class DmmLoginHandler extends BaseLoginPage {
    public DmmLoginHandler(Activity activity, TransmissionData.LoginData loginData) {
        super(activity, LoginType.DMM, activity.getString(R.string.netease_mpay_oversea__dmm), loginData);
    }

    public static void startDmmInterim(Activity activity, TransmissionData.LoginData loginData) {
        Intent dmmIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", loginData);
        dmmIntent.putExtra("data", bundle);
        MpayActivity.launchDmmLogin(activity, dmmIntent);
    }

    @Override
    protected LoginError toLoginError(LoginFailure result) {
        StringBuilder builder;

        // The message is the retry or connect-error text, then the provider message if any, then
        // the device id in parentheses. Example: provider message timeout and device id abc give
        // the error text followed by timeout(abc), with the parentheses taken from string
        // resources.
        if (guestLoginPending) {
            builder = new StringBuilder(activity2.getString(R.string.netease_mpay_oversea__login_dmm_connect_retry));
        } else {
            builder = new StringBuilder(activity2.getString(R.string.netease_mpay_oversea__login_dmm_connect_err));
        }
        if (!TextUtils.isEmpty(result.message)) {
            builder.append(result.message);
        }
        String username = "";

        AccountDetail detail = DeviceInfoStore.getInstance(activity2, loginData.payload).getDeviceInfo();
        if (detail == null || TextUtils.isEmpty(detail.id)) {
            username = "";
        } else {
            username = new StringBuilder(activity2.getString(R.string.netease_mpay_oversea__open_paren))
                    .append(detail.id)
                    .append(activity2.getString(R.string.netease_mpay_oversea__close_paren))
                    .toString();
        }
        builder.append(username);

        String usertoken = currentAccount == null ? null : currentAccount.userId;
        LoginError error = new LoginError(builder.toString());
        // The help URL is stored in the title field and is built from the parenthesized id string
        // rather than the bare id, plus the current user id when there is an account.
        error.title = UrlRequest.ClientHelpRequest.requestUrl(activity2, loginData.payload, username, usertoken, 6);
        return error;
    }

    @Override
    protected void onCredentials(String id, String token) {
        ArrayList<AuthItem> params = new ArrayList<>();

        params.add(new RequestParam("dmm_token", token));

        AuthFlowTask task;

        // A pending guest login sends no bind credentials and passes false. Otherwise true is
        // passed and, in bind mode, the current account's id and token are added, so bind mode
        // needs currentAccount set.
        if (guestLoginPending) {
            LoginRequest loginRequest = LoginRequest.create(
                    LoginType.DMM,
                    null,
                    null,
                    currentAccount != null ? currentAccount.userId : null, false,
                    loginData.loginType,
                    params);

            task = new AuthFlowTask(activity2, loginData.payload, loginRequest, false, stateHandler);
        } else {
            LoginRequest loginRequest = LoginRequest.create(
                    LoginType.DMM,
                    bindMode ? currentAccount.userId : null,
                    bindMode ? currentAccount.token : null,
                    currentAccount != null ? currentAccount.userId : null, true,
                    loginData.loginType,
                    params);
            task = new AuthFlowTask(activity2, loginData.payload, loginRequest, false, stateHandler);
        }
        task.execute();
    }

    @Override
    protected LoginProvider createApiClient() {
        return new DmmLoginProvider();
    }

}
