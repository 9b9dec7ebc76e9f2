/*
 * Runs Twitter login: `launch` nests `LoginData` the same way and starts
 * `MpayActivity.launchTwitterLogin`, and `TwitterLoginApi` is the third-party client. When the
 * client returns credentials, `onCredentials` builds a TWITTER `LoginRequest` and runs an
 * `AuthFlowTask` that reports to the inherited `stateHandler`. Client failures become
 * `LoginError`s whose text depends on `guestLoginPending`, and a back press becomes a cancel
 * result.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login2.SessionTag;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.thirdapi.TwitterLoginApi;

import java.util.ArrayList;

public class TwitterLoginPage extends BaseLoginPage {

    public TwitterLoginPage(Activity activity2, TransmissionData.LoginData loginData) {
        super(activity2, LoginType.TWITTER, activity2.getString(R.string.netease_mpay_oversea__twitter), loginData);
    }

    public static void launch(Activity activity, TransmissionData.LoginData loginData) {
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("data", loginData);
        intent.putExtra("data", bundle);
        MpayActivity.launchTwitterLogin(activity, intent);
    }

    @Override
    protected LoginError toLoginError(LoginFailure failure) {
        // `guestLoginPending` picks the retry string over the generic connect error. The message
        // is that string set as a `SessionTag` prefix, with `failure.code` as the suffix.
        int stringId = guestLoginPending
                ? R.string.netease_mpay_oversea__login_twitter_connect_retry
                : R.string.netease_mpay_oversea__login_twitter_connect_err;
        StringBuilder builder = new StringBuilder(new SessionTag.Builder(loginData.payload)
                .setPrefixFromResource(activity2, stringId)
                .setSuffixFromId(activity2, failure.code)
                .build().getValue());
        LoginError loginError = new LoginError(builder.toString());
        loginError.title = buildAccountText(null, 5);
        return loginError;
    }



    @Override
    protected void onCredentials(String token, String phoneNum) {
        ArrayList<AuthItem> extras = new ArrayList<AuthItem>();
        // The second argument is sent as `auth_credential` on both branches.
        extras.add(new RequestParam("auth_credential", phoneNum));
        AuthFlowTask task;
        final LoginRequest request;
        // A pending guest login sends no bind user or token and passes false where the normal path
        // passes true. Only the current user id, if there is one, is included.
        if (guestLoginPending) {
                request = LoginRequest.create(LoginType.TWITTER,null,null, currentAccount != null ? currentAccount.userId: null, false,
                        this.loginData.loginType, extras);
                task = new AuthFlowTask(activity2, loginData.payload, request, false, stateHandler);

        } else {

               // In `bindMode`, `currentAccount`'s user id and token are attached, so
               // `currentAccount` must be non-null whenever `bindMode` is set.
               request = LoginRequest.create(LoginType.TWITTER, bindMode ? currentAccount.userId: null, bindMode ? currentAccount.token:null, currentAccount != null ? currentAccount.userId: null,
                        true,
                        this.loginData.loginType, extras);
                task = new AuthFlowTask(activity2, loginData.payload, request, false, stateHandler);
        }
        task.execute();
    }

    @Override
    protected LoginProvider createApiClient() {
        return new TwitterLoginApi();
    }

    @Override
    public boolean onBackPressed() {
        // A back press always dispatches a cancel result for the current scene to the callback and
        // returns true.
        dispatcher.dispatchResult(new LoginResultDispatcher.CancelResult(loginData.loginType), loginData.getCallback());
        return true;
    }
}
