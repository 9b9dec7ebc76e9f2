// Stand-in for the LINE SDK: login to the local account of the channel through the stand-in sign-in screen.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.netease.hyxd.standin.SignInActivity;

public final class LineLoginApi {
    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId) {
        return SignInActivity.intent("line:" + channelId);
    }

    /** Signed in: SUCCESS with the token and profile; backed out: CANCEL. */
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        // Null data gives CANCEL here; the LINE SDK answers INTERNAL_ERROR.
        String token = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_TOKEN);
        if (token == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null);
        }
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken(token)),
                new LineProfile(data.getStringExtra(SignInActivity.EXTRA_ID)));
    }
}
