/*
 * Runs the Facebook sign-in page on top of the shared base login page: start hands the caller's
 * login data to the hosting activity, and createApiClient supplies the Facebook provider. Provider
 * failures come back through toLoginError as a connect error whose text carries the failure code.
 * Returned credentials come back through onCredentials, which builds an account/access_token
 * request and runs it as an AuthFlowTask reporting to the shared stateHandler. The base page's
 * guestLoginPending, bindMode and currentAccount state decide which text and which request are
 * built.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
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
import com.netease.mpay.oversea.thirdapi.FacebookAuthProvider;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;

import java.util.ArrayList;

public class FacebookLoginView extends BaseLoginPage {

    /**
     * Wraps the login data in a Bundle under "data" and stores that Bundle under the same key in
     * the Intent, so readers must unwrap two levels, as
     * getBundleExtra("data").getParcelable("data").
     */
    public static void start(Activity activity, TransmissionData.LoginData data) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putParcelable("data", data);
        intent.putExtra("data", b);

        MpayActivity.launchFacebookLogin(activity, intent);
    }

    @Override
    protected LoginProvider createApiClient() {
        return new FacebookAuthProvider();
    }

    public FacebookLoginView(Activity activity, TransmissionData.LoginData data) {
        super(activity, LoginType.FACEBOOK, activity.getString(R.string.netease_mpay_oversea__facebook), data);
    }

    @Override
    protected LoginError toLoginError(LoginFailure failure) {
        // The error text is a session tag: the Facebook connect-error string as prefix and the
        // provider's failure code as suffix, so the shown text differs per failure.
        LoginError error = new LoginError(new SessionTag.Builder(loginData.payload).setPrefixFromResource(activity, R.string.netease_mpay_oversea__login_facebook_connect_err).setSuffixFromId(activity, failure.code).build().getValue());
        error.title = buildAccountText(null, 4);
        // Only while a guest login is pending is the message replaced by the retry variant with
        // the same failure-code suffix; otherwise the message is left as LoginError sets it.
        if (guestLoginPending) {
            error.message = new SessionTag.Builder(loginData.payload).setPrefixFromResource(activity, R.string.netease_mpay_oversea__login_facebook_connect_retry).setSuffixFromId(activity, failure.code).build().getValue();
        }
        return error;
    }

    @Override
    protected void onCredentials(String userId, String token) {
        ArrayList<AuthItem> items = new ArrayList<AuthItem>();
        items.add(new RequestParam("account", userId));
        items.add(new RequestParam("access_token", token));

        // Both branches send the same two parameters and run the task the same way; they differ
        // only in the bind fields and the fifth argument of LoginRequest.create.
        AuthFlowTask task;
        if (guestLoginPending) {
            LoginRequest request = LoginRequest.create(
                    LoginType.FACEBOOK, null, null,
                    currentAccount != null ? currentAccount.userId : null,
                    false, loginData.loginType, items);
            task = new AuthFlowTask(activity, loginData.payload, request, false, stateHandler);
        } else {
            LoginRequest request = LoginRequest.create(
                    LoginType.FACEBOOK, bindMode ? currentAccount.userId : null, bindMode ? currentAccount.token : null,
                    currentAccount != null ? currentAccount.userId : null, true, loginData.loginType, items);
            task = new AuthFlowTask(activity, loginData.payload, request, false, stateHandler);
        }
        task.execute();
    }

}
