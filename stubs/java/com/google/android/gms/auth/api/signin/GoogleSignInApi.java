// Stand-in for Google Play services: Google sign-in to the local account for the web client id.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;
import com.netease.hyxd.standin.LocalAccounts;
import com.netease.hyxd.standin.SignInActivity;

/**
 * The sign-in screen answers with the account id and a token, which stands in for the server auth
 * code; the account stays signed in until signOut.
 */
public class GoogleSignInApi {
    private static final int SUCCESS = 0;
    private static final int SIGN_IN_REQUIRED = 4;
    /**
     * Google sign-in reports a cancel as 12501; 16 is the common CANCELED code.
     */
    private static final int SIGN_IN_CANCELLED = 16;

    private static String app(GoogleApiClient client) {
        return "google:" + client.getOptions(Auth.GOOGLE_SIGN_IN_API).serverClientId;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return SignInActivity.intent(app(client));
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_TOKEN);
        if (token == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(SignInActivity.EXTRA_ID), token), new Status(SUCCESS));
    }

    /** Signs in without a screen when the account is still signed in. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        String app = app(client);
        String token = LocalAccounts.token(app);
        GoogleSignInResult result = token == null
                ? new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED))
                : new GoogleSignInResult(new GoogleSignInAccount(LocalAccounts.accountId(app), token), new Status(SUCCESS));
        return new OptionalPendingResult<>(result);
    }

    public void signOut(GoogleApiClient client) {
        LocalAccounts.signOut(app(client));
    }
}
