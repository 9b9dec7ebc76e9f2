/*
 * Adapts the Google login flow to Play Games: it supplies a Play Games provider built from the
 * caller's login type and turns provider failures into a LoginError whose message carries the
 * failure code.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login2.SessionTag;
import com.netease.mpay.oversea.thirdapi.GoogleGamesLoginProvider;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;

public class GooglePlayGamesLoginView extends GoogleLogin {
    public GooglePlayGamesLoginView(Activity activity, TransmissionData.LoginData data) {
        super(activity, activity.getString(R.string.netease_mpay_oversea__google_play_games), data);
    }

    @Override
    protected LoginError toLoginError(LoginFailure failure) {
        LoginError error = new LoginError(activity.getString(R.string.netease_mpay_oversea__login_google_play_games_connect_err));
        error.title = buildAccountText(null, 3);
        // Defaults to the connect-error text and switches to the retry text only while a guest
        // login is pending; either way the failure code is appended as suffix through a session
        // tag, unlike the plain-string error text above.
        int errorMessage = R.string.netease_mpay_oversea__login_google_play_games_connect_err;

        if (guestLoginPending) {
            errorMessage = R.string.netease_mpay_oversea__login_google_play_games_connect_retry;
        }
        error.message = new SessionTag.Builder(loginData.payload).setPrefixFromResource(activity, errorMessage).setSuffixFromId(activity, failure.code).build().getValue();
        return error;
    }

    @Override
    protected LoginProvider createApiClient() {
        return new GoogleGamesLoginProvider(loginData.loginType);
    }
}
