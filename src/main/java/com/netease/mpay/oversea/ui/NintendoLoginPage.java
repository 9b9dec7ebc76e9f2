/*
 * Login page for the NINTENDO login type, built on the shared login page base with a browser-based
 * provider. createApiClient supplies that provider. onCredentials sends the received login code to
 * the server through an auth flow task, and toLoginError turns a provider failure into a message
 * keyed to the payload. start wraps the login data in the launch intent.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login2.SessionTag;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.thirdapi.BrowserLoginProvider;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;

import java.util.ArrayList;

public class NintendoLoginPage extends BaseLoginPage<TransmissionData.LoginData> {
    public NintendoLoginPage(Activity activity, TransmissionData.LoginData loginData) {
        super(activity, LoginType.NINTENDO, activity.getString(R.string.netease_mpay_oversea__nintendo), loginData);
    }

    public static void start(Activity activity, TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The data is put in a bundle under "data", and that bundle goes into the intent under the
        // same key.
        bundle.putParcelable("data", loginData);
        intent.putExtra("data", bundle);
        MpayActivity.launchWithType(activity, 29, intent);
    }

    @Override
    protected LoginError toLoginError(LoginFailure loginFailure) {
        String str;
        if (loginFailure != null) {
            str = loginFailure.message;
        } else {
            str = null;
        }
        // When the failure has no message, the prefix comes from a resource: the retry text while
        // a guest login is pending, or the connect error text otherwise. A non-empty message is
        // used as the prefix as it stands. Both paths add a suffix built from the failure code, so
        // loginFailure has to be non-null here.
        String value = (TextUtils.isEmpty(str) ? new SessionTag.Builder(this.loginData.payload).setPrefixFromResource(this.activity2, this.guestLoginPending ? R.string.netease_mpay_oversea__login_nintendo_connect_retry : R.string.netease_mpay_oversea__login_nintendo_connect_err).setSuffixFromId(this.activity2, loginFailure.code) : new SessionTag.Builder(this.loginData.payload).setPrefix(str).setSuffixFromId(this.activity2, loginFailure.code)).build().getValue();
        LoginError loginError = new LoginError(value);
        loginError.title = buildAccountText(null, 10);
        return loginError;
    }

    @Override
    protected void onCredentials(String str, String str2) {
        AuthFlowTask authFlowTask;
        ArrayList arrayList = new ArrayList();
        // The first argument is the login code; the account type is sent as the decimal string of
        // the NINTENDO type's value.
        arrayList.add(new RequestParam("login_code", str));
        arrayList.add(new RequestParam("account_type", "" + LoginType.NINTENDO.getValue()));
        // While a guest login is pending, the request carries no bind user or token, only the
        // current user id if there is an account, and passes false where the other path passes
        // true.
        if (this.guestLoginPending) {
            authFlowTask = new AuthFlowTask(this.activity2, this.loginData.payload, LoginRequest.create(LoginType.NINTENDO, null, null, this.currentAccount != null ? this.currentAccount.userId : null, false, this.stateHandler.getChannelInfo(), arrayList), false, this.stateHandler);
        } else {
            String str3 = null;
            // Bind mode reads currentAccount without a null check, so bind mode expects a current
            // account to be set.
            String str4 = this.bindMode ? this.currentAccount.userId : null;
            String str5 = this.bindMode ? this.currentAccount.token : null;
            if (this.currentAccount != null) {
                str3 = this.currentAccount.userId;
            }
            authFlowTask = new AuthFlowTask(this.activity2, this.loginData.payload, LoginRequest.create(LoginType.NINTENDO, str4, str5, str3, true, this.stateHandler.getChannelInfo(), arrayList), false, this.stateHandler);
        }
        authFlowTask.execute();
    }

    @Override
    protected LoginProvider createApiClient() {
        // A new provider is made on each call.
        return new BrowserLoginProvider();
    }
}
