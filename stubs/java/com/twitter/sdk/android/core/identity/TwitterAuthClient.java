// Stand-in for the Twitter SDK (Twitter Kit): authorization through the stand-in sign-in screen.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.netease.hyxd.standin.SignInActivity;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/** The screen's answer comes back through the activity result, which the app hands to onActivityResult. */
public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    /**
     * A second call replaces the pending callback; Twitter Kit fails it as already in progress.
     */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(SignInActivity.intent(TwitterCore.getInstance().getSessionManager().getApp()), REQUEST_CODE);
    }

    public void cancelAuthorize() {
        callback = null;
    }

    /** Signed in: success with the new session; backed out: failure. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> pending = callback;
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        callback = null;
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (resultCode == Activity.RESULT_OK && session != null) {
            pending.success(new Result<>(session));
        } else {
            pending.failure(new TwitterException("authorization canceled"));
        }
    }
}
