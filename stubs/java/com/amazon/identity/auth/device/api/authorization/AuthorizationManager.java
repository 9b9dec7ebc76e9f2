// Stand-in for Login with Amazon: sign-in to the local account of this app, and its token.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.netease.hyxd.standin.LocalAccounts;
import com.netease.hyxd.standin.SignInActivity;

public final class AuthorizationManager {
    private static final String APP = "amazon";

    private AuthorizationManager() {
    }

    /** Opens the sign-in screen; the request context hands its outcome to its listener when the app resumes. */
    public static void authorize(AuthorizeRequest request) {
        request.requestContext.startSignIn(SignInActivity.intent(APP));
    }

    /** The token of the signed-in account, or an error when none is signed in. */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        String token = LocalAccounts.token(APP);
        if (token == null) {
            // With no account signed in, this stub calls onError. Login with Amazon instead calls
            // onSuccess with a null access token.
            listener.onError(new AuthError("no account is signed in"));
        } else {
            listener.onSuccess(new AuthorizeResult(token, new User(LocalAccounts.accountId(APP))));
        }
    }
}
