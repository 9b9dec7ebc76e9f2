/*
 * Runs the Amazon sign-in screen on top of BaseLoginPage's shared login flow. start wraps the
 * login data in a Bundle under "data", puts that bundle in the intent under "data", and launches
 * the activity through MpayActivity. The page supplies an AmazonLoginProvider as its API client.
 * When the provider returns credentials, onCredentials sends the access token to the server
 * through an AuthFlowTask. Provider failures become LoginError values whose text carries the
 * session payload and the failure code. The inherited guestLoginPending flag changes both the
 * request built and the error text shown.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login2.SessionTag;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.thirdapi.AmazonLoginProvider;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

import java.util.ArrayList;

public class AmazonLoginPage extends BaseLoginPage {
    public AmazonLoginPage(Activity activity, TransmissionData.LoginData loginData) {
        super(activity, LoginType.AMAZON, activity.getString(R.string.netease_mpay_oversea__amazon), loginData);
    }

    public static void start(Activity activity, TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The data is nested twice, as a parcelable inside a Bundle that is itself an intent
        // extra, both under the key "data", so the reading side must unwrap both levels.
        bundle.putParcelable("data", loginData);
        intent.putExtra("data", bundle);
        MpayActivity.launchAmazonLogin(activity, intent);
    }

    @Override
    protected LoginError toLoginError(LoginFailure failure) {
        // The error text is the connect-error string tagged with the session payload, with the
        // failure code added as a suffix.
        LoginError error = new LoginError(new SessionTag.Builder(loginData.payload)
                .setPrefixFromResource(activity2, R.string.netease_mpay_oversea__login_amazon_connect_err)
                .setSuffixFromId(activity2, failure.code).build().getValue());
        // Every error gets the same title, built by the inherited buildAccountText with no account
        // and the value 8.
        error.title = buildAccountText(null, 8);
        // Only while a guest login is pending is a message set, using the retry string with the
        // same payload and failure code. Otherwise the message is whatever the LoginError
        // constructor leaves.
        if (guestLoginPending) {
            error.message = new SessionTag.Builder(loginData.payload)
                    .setPrefixFromResource(activity2, R.string.netease_mpay_oversea__login_amazon_connect_retry)
                    .setSuffixFromId(activity2, failure.code).build().getValue();
        }
        return error;
    }

    @Override
    protected void onCredentials(String userId, String accessToken) {
        LoginRequest request;
        // The access token is the only auth item sent; the userId argument is not put into the
        // request.
        ArrayList<AuthItem> list = new ArrayList<AuthItem>();
        list.add(new RequestParam("access_token", accessToken));

        AuthFlowTask task;
        // A pending guest login sends no bind user id or token and passes false. A normal login
        // passes true and adds the current account's id and token only in bind mode, so
        // currentAccount must be set whenever bindMode is true.
        if (guestLoginPending) {
            request = LoginRequest.create(LoginType.AMAZON, null, null, currentAccount != null ? currentAccount.userId : null,
                    false, loginData.loginType, list);
            task = new AuthFlowTask(activity2, loginData.payload, request, false, stateHandler);
        } else {
            request = LoginRequest.create(LoginType.AMAZON, bindMode ? currentAccount.userId : null, bindMode ? currentAccount.token : null,
                    currentAccount != null ? currentAccount.userId : null, true, loginData.loginType, list);
            task = new AuthFlowTask(activity2, loginData.payload, request, false, stateHandler);
        }

        // The task is built the same way in both branches and runs once; only the request differs.
        task.execute();
    }

    @Override
    protected LoginProvider createApiClient() {
        return new AmazonLoginProvider();
    }

    @Override
    protected void showLoading() {
        // Cancelling the loading dialog, for example with the back key, is treated as the user
        // cancelling the API login.
        LoadingDialogManager.getInstance().show(activity2, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onApiLoginCancel();
            }
        });
    }
}
