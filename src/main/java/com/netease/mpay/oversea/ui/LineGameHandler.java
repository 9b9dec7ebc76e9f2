/*
 * Runs the LINE Game sign-in page on top of BaseLoginPage, using a LineGameSdk provider for the
 * third-party step. start packs the login data into an Intent and asks MpayActivity to open the
 * page. Provider failures become LoginError messages that carry the failure code. A returned token
 * becomes a LoginRequest that an AuthFlowTask sends, with the inherited guestLoginPending and
 * bindMode flags choosing the request's shape. When the page is destroyed, it clears callbacks
 * still queued in the shared LineGameSdk dispatcher.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login2.SessionTag;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.thirdapi.LineGameSdk;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.thirdapi.LoginFailure;

import java.util.ArrayList;

public class LineGameHandler extends BaseLoginPage {
    public LineGameHandler(Activity activity, TransmissionData.LoginData loginData) {
        // Registered as LINE_GAME, yet the display name reuses the same LINE string resource as
        // the plain LINE page.
        super(activity, LoginType.LINE_GAME, activity.getString(R.string.netease_mpay_oversea__line), loginData);
        Logger.log("activity:LineGameHandler:" + activity + ", handler:" + this);
    }

    @Override
    protected LoginProvider createApiClient() {
        return new LineGameSdk();
    }

    public static void start(Activity activity, TransmissionData.LoginData data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The parcelable sits inside a Bundle that is itself stored under the extra "data", so the
        // receiver must unwrap two levels, both keyed "data".
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        MpayActivity.launchLineGameLogin(activity, intent);
    }

    @Override
    protected LoginError toLoginError(LoginFailure exp) {
        int msgResId = R.string.netease_mpay_oversea__login_line_connect_err;
        // A pending guest login swaps the connect-error text for the retry text.
        if (guestLoginPending) {
            msgResId = R.string.netease_mpay_oversea__login_line_connect_retry;
        }
        // The message comes from the payload's session tag, with the chosen resource as prefix and
        // the failure code as suffix, so the user sees the code.
        StringBuilder builder = new StringBuilder(new SessionTag.Builder(loginData.payload).setPrefixFromResource(activity2, msgResId).setSuffixFromId(activity2, exp.code).build().getValue());
        LoginError error = new LoginError(builder.toString());
        error.title = buildAccountText(null, 9);
        return error;
    }

    @Override
    protected void onCredentials(String nickName, String token) {
        AuthFlowTask task;
        ArrayList<AuthItem> authItems = new ArrayList<AuthItem>();
        authItems.add(new RequestParam("access_token", token));
        // In the guest branch, no bind id or token is sent and the flag is false, but the current
        // account's user id, when there is one, still goes along.
        if (guestLoginPending) {
            LoginRequest request = LoginRequest.create(LoginType.LINE_GAME, null, null, (currentAccount != null) ? currentAccount.userId : null, false, stateHandler.getChannelInfo(), authItems);
            task = new AuthFlowTask(activity2, loginData.payload, request, false, stateHandler);
        } else {
            // When bindMode is on, the current account's id and token are attached, so
            // currentAccount must be non-null then, since both fields are read without a check.
            LoginRequest request = LoginRequest.create(LoginType.LINE_GAME, (bindMode) ? currentAccount.userId : null, (bindMode) ? currentAccount.token : null, (currentAccount != null) ? currentAccount.userId : null, true, stateHandler.getChannelInfo(), authItems);
            task = new AuthFlowTask(activity2, loginData.payload, request, false, stateHandler);
        }
        task.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Callbacks still pending in the shared dispatcher are cleared when the page goes, so
        // that none reach a page that is gone.
        LineGameSdk.CallbackDispatcher.getInstance().clearCallbacks();
    }
}
