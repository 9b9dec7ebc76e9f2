// Stand-in for Login with Amazon: the app's request context, which hands a finished sign-in to its listener when the app resumes.
package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.netease.hyxd.standin.SignInActivity;

public class RequestContext {
    private final Activity activity;
    private AuthorizeListener listener;
    private Integer signInResult;

    private RequestContext(Activity activity) {
        this.activity = activity;
    }

    public static RequestContext create(Activity activity) {
        return new RequestContext(activity);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /** Called by AuthorizationManager.authorize. */
    public void startSignIn(Intent signIn) {
        signInResult = null;
        activity.startActivity(signIn.putExtra(SignInActivity.EXTRA_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                signInResult = resultCode;
            }
        }));
    }

    /** Signed in: the listener gets the token; backed out: onCancel. */
    public void onResume() {
        Integer result = signInResult;
        if (result == null || listener == null) {
            return;
        }
        signInResult = null;
        if (result == Activity.RESULT_OK) {
            AuthorizationManager.getToken(activity, null, listener);
        } else {
            listener.onCancel(new AuthCancellation());
        }
    }
}
