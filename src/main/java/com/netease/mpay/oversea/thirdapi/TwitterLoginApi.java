/*
 * Signs users in with Twitter and turns the active session into a user id plus a JSON string of
 * OAuth Echo headers that can be sent on to verify the credentials. Each entry point first calls
 * initTwitter. It then either reads the session TwitterCore has stored or, in login2, runs
 * interactive authorization whose activity result comes back through an ActivityDelegate installed
 * on the login UI. completeLogin is the shared end point that maps a session to success or
 * LOGIN_FAILED through LoginCallbackDispatcher. checkSyncAuth tries the stored session first and
 * otherwise opens ThirdApiLoginPage with a callback that checks the returned id against the
 * allowed ids.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.ui.ActivityDelegate;
import com.netease.mpay.oversea.ui.ThirdApiLoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.TwitterLoginPage;
import com.netease.mpay.oversea.ui.WindowLoginUi;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Map;

public class TwitterLoginApi implements LoginProvider {

    /**
     * Created lazily by getAuthClient; volatile so the double-checked lock publishes the fully
     * built client to other threads.
     */
    volatile TwitterAuthClient authClient;
    /**
     * Holds the callback of the most recent interactive login2; each such call replaces it.
     */
    private Callback<TwitterSession> loginCallback;

    /**
     * Signs OAuth Echo headers for the verify-credentials request from the app's consumer config
     * and the session's token, then flattens the header map into a JSON object string with one
     * property per header. Returns null only for a null session.
     */
    private String buildOAuthEchoHeaders(TwitterSession session) {
        if (session == null) {
            return null;
        }

        TwitterAuthToken authToken = session.getAuthToken();
        TwitterAuthConfig config = TwitterCore.getInstance().getAuthConfig();

        OAuthSigning oauthSigning = new OAuthSigning(config, authToken);
        Map<String, String> authHeaders = oauthSigning
                .getOAuthEchoHeadersForVerifyCredentials();
        JsonObject jsonObject = new JsonObject();
        for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
            jsonObject.addProperty(entry.getKey(), entry.getValue());
        }
        return jsonObject.toString();
    }

    /**
     * Uses whatever session TwitterCore has stored and shows no UI; with no session, completeLogin
     * reports LOGIN_FAILED.
     */
    private void loginWithActiveSession(@Nullable final LoginCallback cb) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager()
                .getActiveSession();
        completeLogin(session, cb);
    }

    private void reportResult(LoginFailure failure, @Nullable final LoginCallback loginCallback) {
        LoginCallbackDispatcher.dispatchFailure(failure, loginCallback);
    }

    /**
     * Success needs a session and a non-empty header string; the user id is the session's numeric
     * id in decimal, e.g. 12345 becomes "12345".
     */
    private void completeLogin(final TwitterSession session,
                               final LoginCallback callback) {
        if (session == null) {
            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED),
                    callback);
            return;
        }
        String authToken = buildOAuthEchoHeaders(session);
        String userId = Long.toString(session.getUserId());
        if (TextUtils.isEmpty(authToken)) {
            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED),
                    callback);
        } else {
            LoginCallbackDispatcher.dispatchSuccess(userId, authToken, callback);
        }
    }

    private TwitterAuthClient getAuthClient() {
        // Double-checked locking: the first test skips the lock once a client exists, and the
        // second test inside the lock stops two threads from each creating one. The lock is the
        // TwitterLoginPage class object, shared with any other code that synchronizes on it.
        if (null == authClient) {
            synchronized (TwitterLoginPage.class) {
                if (null == authClient) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }

    /**
     * Builds the Twitter config from the consumer key and secret that SdkAvailability reads for
     * this activity, then initializes the SDK; each entry point calls this before touching
     * TwitterCore.
     */
    public void initTwitter(Activity activity) {
        String consumerKey = SdkAvailability.getTwitterKey(activity);
        String consumerSecret = SdkAvailability
                .getTwitterSecret(activity);
        TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey,
                consumerSecret);
        TwitterConfig config = new TwitterConfig.Builder(activity)
                .twitterAuthConfig(authConfig).build();
        Twitter.initialize(config);
    }

    /**
     * Reports whether a stored session can produce credentials: 300 with true when both the header
     * string and the user id are non-empty, otherwise 303 with false; nothing is reported when the
     * callback is null.
     */
    public void checkAuthValid(Activity activity, CheckApiAuthCallback checkApiAuthCallback) {
        String authToken = null;
        String userId = null;
        // Any exception is swallowed and leaves both values null. With no active session,
        // buildOAuthEchoHeaders returns null and session.getUserId() then throws, which lands in
        // the catch and gives the 303 result.
        try {
            initTwitter(activity);
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            authToken = buildOAuthEchoHeaders(session);
            userId = Long.toString(session.getUserId());
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(userId)) {
            if (checkApiAuthCallback != null) {
                checkApiAuthCallback.isAuthValid(303, false);
            }
        } else {
            if (checkApiAuthCallback != null) {
                checkApiAuthCallback.isAuthValid(300, true);
            }
        }

    }

    public void loginWithTwitter(Activity activity,@Nullable final LoginCallback cb) {
        initTwitter(activity);
        loginWithActiveSession(cb);
    }

    @Override
    public void login2(Activity activity, WindowLoginUi loginUi,
                       boolean useCachedToken, final LoginCallback callback) {
        initTwitter(activity);
        // A silent login reuses the stored session. Otherwise the code starts interactive
        // authorization.
        if (useCachedToken) {
            loginWithActiveSession(callback);
            return;
        }

        // Drops any authorization still pending on the shared client before a new one starts.
        getAuthClient().cancelAuthorize();
        loginCallback = new Callback<TwitterSession>() {

            @Override
            public void failure(TwitterException e) {
                TwitterLoginApi.this.reportResult(new LoginFailure(
                                LoginFailure.FailureKind.LOGIN_FAILED),
                        callback);
            }

            @Override
            public void success(Result<TwitterSession> result) {
                completeLogin(result.data, callback);
            }
        };

        ActivityDelegate twitterActivityDelegate = new ActivityDelegate() {
            @Override
            public void onCreate() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // The result of the SDK's login screen reaches the host activity, which hands it
                // here; only results carrying the auth client's request code are passed on, and
                // the client then calls loginCallback.
                if (requestCode == getAuthClient().getRequestCode()) {
                    getAuthClient().onActivityResult(requestCode, resultCode, data);
                }
            }
        };

        // The delegate is installed before authorize starts the SDK's activity, so the result has
        // a receiver when it comes back.
        loginUi.setDelegate(twitterActivityDelegate);

        getAuthClient().authorize(activity, loginCallback);
    }

    @Override
    public void logout2() {
    }

    /**
     * Reports the Twitter id and header string for a user allowed by userIds, or an error code:
     * 205 for empty userIds, 204 for a null or finishing activity, 203 when the page's login
     * returns an id not in userIds; other codes come from ThirdApiLoginPage.
     */
    public void checkSyncAuth(Activity activity, final String userIds, final SyncApiAuthCallback callback) {
        if (TextUtils.isEmpty(userIds)) {
            if (callback != null) {
                callback.onFailure(205);
            }
            return;
        }

        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onFailure(204);
            }
            return;
        }

        String authToken = null;
        String userId = null;
        // Same probe as checkAuthValid: a missing session or any exception leaves authToken and
        // userId null, which sends the flow to the login page.
        try {
            initTwitter(activity);
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            authToken = buildOAuthEchoHeaders(session);
            userId = Long.toString(session.getUserId());
        } catch (Exception e) {
        }

        // Wraps the caller's callback for ThirdApiLoginPage: it admits only an id that
        // LoginInfo.containsId finds in userIds, and every failure, including the 203 mismatch,
        // first clears the active Twitter session.
        SyncApiAuthCallback syncApiAuthCallback = new SyncApiAuthCallback() {
            @Override
            public void onSuccess(String userId, String authToken) {
                // The id must exactly match one of the ids in userIds.
                if (LoginInfo.containsId(userIds, userId)) {
                    if (callback != null) {
                        callback.onSuccess(userId, authToken);
                    }
                } else {
                    onFailure(203);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                try {
                    TwitterCore.getInstance().getSessionManager().clearActiveSession();
                } catch (Exception e) {
                }

                if (callback != null) {
                    callback.onFailure(errorCode);
                }


            }
        };
        if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(userId)) {
            // The page gets the game id as payload and reaches the wrapper through
            // TransmissionData's callback registry, since only an int id travels in the parcel.
            ThirdApiLoginPage.start(activity, LoginType.TWITTER.getValue(), new TransmissionData.ApiLoginData(SdkManager.getInstance().getGameId(), syncApiAuthCallback));
        } else {
            // A stored session is accepted straight away when its id occurs within the userIds
            // string; otherwise the login page runs with the checking wrapper.
            if (userIds.contains(userId)) {
                if (callback != null) {
                    callback.onSuccess(userId, authToken);
                }
            } else {
                ThirdApiLoginPage.start(activity, LoginType.TWITTER.getValue(), new TransmissionData.ApiLoginData(SdkManager.getInstance().getGameId(), syncApiAuthCallback));
            }
        }


    }

}
