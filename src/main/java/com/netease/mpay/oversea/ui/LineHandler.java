/*
 * Runs the plain LINE sign-in page on BaseLoginPage with a LineLoginProvider and LoginType.LINE.
 * It follows the same path as the LINE Game page: start opens it through MpayActivity, and
 * provider failures become coded LoginError messages. The token then goes out as an access_token
 * parameter in an AuthFlowTask. This class has no constructor logging and no onDestroy override,
 * so it leaves no dispatcher callbacks to clear.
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
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login2.SessionTag;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.thirdapi.LineLoginProvider;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.thirdapi.LoginFailure;

import java.util.ArrayList;

public class LineHandler extends BaseLoginPage {
    public LineHandler(Activity activity, TransmissionData.LoginData loginData) {
        super(activity, LoginType.LINE, activity.getString(R.string.netease_mpay_oversea__line), loginData);
    }

    @Override
    protected LoginProvider createApiClient() {
        return new LineLoginProvider();
    }

    public static void start(Activity activity, TransmissionData.LoginData data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The login data is nested as a parcelable inside a Bundle under "data", which is then put
        // under the extra "data".
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        MpayActivity.launchLineLogin(activity, intent);
    }

    @Override
    protected LoginError toLoginError(LoginFailure exp) {
        int msgResId = R.string.netease_mpay_oversea__login_line_connect_err;
        // A pending guest login selects the retry message instead of the connect-error message.
        if (guestLoginPending) {
            msgResId = R.string.netease_mpay_oversea__login_line_connect_retry;
        }
        StringBuilder builder = new StringBuilder(new SessionTag.Builder(loginData.payload).setPrefixFromResource(activity2, msgResId).setSuffixFromId(activity2, exp.code).build().getValue());
        LoginError error = new LoginError(builder.toString());
        error.title = buildAccountText(null, 9);
        return error;
    }

    @Override
    protected void onCredentials(String nickName, String token) {
        AuthFlowTask task;
        ArrayList<AuthItem> authItems = new ArrayList<AuthItem>();
        // The LINE access token is the only auth item sent, under the key access_token.
        authItems.add(new RequestParam("access_token", token));
        if (guestLoginPending) {
            // For a guest login, no bind credentials are passed and the flag is false; the current
            // user id is included only if an account exists.
            LoginRequest request = LoginRequest.create(LoginType.LINE, null, null, (currentAccount != null) ? currentAccount.userId : null, false, stateHandler.getChannelInfo(), authItems);
            task = new AuthFlowTask(activity2, loginData.payload, request, false, stateHandler);
        } else {
            // In bind mode, the current account's id and token are read without a null check, so
            // currentAccount must exist whenever bindMode is set.
            LoginRequest request = LoginRequest.create(LoginType.LINE, (bindMode) ? currentAccount.userId : null, (bindMode) ? currentAccount.token : null, (currentAccount != null) ? currentAccount.userId : null, true, stateHandler.getChannelInfo(), authItems);
            task = new AuthFlowTask(activity2, loginData.payload, request, false, stateHandler);
        }
        task.execute();
    }
}
