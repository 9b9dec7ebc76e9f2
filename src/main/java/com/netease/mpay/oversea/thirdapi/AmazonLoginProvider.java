/*
 * Logs a user in through the Login with Amazon SDK and reports the outcome to a LoginCallback
 * through LoginCallbackDispatcher. login2 makes a new RequestContext, attaches the shared
 * authorize listener with the new callback, and hooks the login window so the context is resumed
 * when it is created. It then takes one of two paths. If publishSession is true, it silently
 * fetches a token and the callback is passed straight to that request. Otherwise it runs an
 * interactive authorize request, and the result comes back through the registered listener. Both
 * paths end in handleAuthResult or reportFailure.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.ui.ActivityDelegate;
import com.netease.mpay.oversea.ui.WindowLoginUi;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class AmazonLoginProvider implements LoginProvider {

    /**
     * Replaced on every login2 call and read later by startAuthorize and by the window delegate's
     * onCreate.
     */
    private RequestContext requestContext;

    /**
     * Receives results of interactive authorize requests. It is created once per provider and
     * reused, so each login swaps in its own callback instead of registering a second listener.
     */
    private class AmazonAuthorizeListener extends AuthorizeListener {

        private LoginCallback callback;
        /**
         * Makes sure the current callback hears at most one of success, error or cancel.
         * setCallback clears it so the next login can report again.
         */
        private boolean responded = false;

        /**
         * Synchronized with the three result methods so a callback swap cannot interleave with a
         * result being delivered.
         */
        public synchronized void setCallback(LoginCallback callback) {
            this.callback = callback;
            responded = false;
        }

        @Override
        public synchronized void onSuccess(AuthorizeResult result) {
            Logger.log("amazon service: authorize succeed");
            if(!responded) {
                handleAuthResult(result, callback);
                responded = true;
            }
        }

        @Override
        public synchronized void onError(AuthError authError) {
            Logger.log("amazon service: authorize error : " + (authError != null ? authError.getMessage() : ""));
            if(!responded) {
                reportFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED), callback);
                responded = true;
            }
        }

        @Override
        public synchronized void onCancel(AuthCancellation cancellation) {
            Logger.log("amazon service: authorize cancel");
            if(!responded) {
                reportFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_CANCEL), callback);
                responded = true;
            }
        }
    }

    private AmazonAuthorizeListener authorizeListener;

    /**
     * Scopes are built on both paths. Only the interactive path uses requestContext, so login2
     * must set it first.
     */
    private void startAuthorize(Activity activity, boolean publishSession, LoginCallback callback) {
        Scope[] scopes = buildScopes();
        AuthorizeRequest authorizeRequest;
        if (publishSession) {
            fetchToken(activity, scopes, callback);
        } else {
            Logger.log("amazon service: authorize");
            authorizeRequest = new AuthorizeRequest.Builder(requestContext)
                    .addScopes(scopes)
                    .build();

            AuthorizationManager.authorize(authorizeRequest);
        }
    }

    /**
     * Used for the silent path and by authorize(). The result goes to the given callback directly
     * and never reaches the listener's responded guard.
     */
    private void fetchToken(final Activity activity, final Scope[] scopes, final @Nullable LoginCallback callback) {
        AuthorizationManager.getToken(activity, scopes, new Listener<AuthorizeResult, AuthError>() {
            @Override
            public synchronized void onSuccess(AuthorizeResult authorizeResult) {
                handleAuthResult(authorizeResult, callback);
            }

            @Override
            public synchronized void onError(AuthError authError) {
                reportFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED), callback);
            }
        });
    }

    /**
     * Succeeds only when the result carries a non-empty access token. The local named amazonId
     * holds that token and is passed as the token, with the user id as account id, or null when
     * getUser() is null. A null result or an empty token becomes LOGIN_FAILED.
     */
    private void handleAuthResult(AuthorizeResult result, @Nullable LoginCallback callback) {
        if(result != null && !TextUtils.isEmpty(result.getAccessToken())) {
            String amazonId = result.getAccessToken();
            LoginCallbackDispatcher.dispatchSuccess(result.getUser() != null ? result.getUser().getUserId() : null, amazonId, callback);
        } else {
            reportFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED), callback);
        }
    }

    private void reportFailure(LoginFailure failure, @Nullable LoginCallback callback) {
        LoginCallbackDispatcher.dispatchFailure(failure, callback);
    }

    /**
     * Maps the channel items configured for AMAZON to profile scopes in a fixed order, whatever
     * the order in the list. Example: items ["postal_code", "x"] give [postalCode]. Items that are
     * null, empty or hold no known name give [profile], so the array is never empty.
     */
    private Scope[] buildScopes() {
        ArrayList<Scope> scopeList = new ArrayList<>();
        ArrayList<String> channelScopes = SdkManager.getSessionState().getChannelItems(LoginType.AMAZON);

        if (null != channelScopes && !channelScopes.isEmpty()) {
            if (channelScopes.contains("profile")) {
                scopeList.add(ProfileScope.profile());
            }
            if (channelScopes.contains("profile:user_id")) {
                scopeList.add(ProfileScope.userId());
            }
            if (channelScopes.contains("postal_code")) {
                scopeList.add(ProfileScope.postalCode());
            }
        }

        if (scopeList.size() < 1) {
            scopeList.add(ProfileScope.profile());
        }

        Scope[] convertedArray = new Scope[scopeList.size()];
        scopeList.toArray(convertedArray);

        return convertedArray;
    }

    @Override
    public void logout2() {
    }

    /**
     * Entry point for refreshing a login without a window. It skips RequestContext and the
     * listener and goes straight to a silent token fetch.
     */
    public void authorize(Activity activity, @Nullable LoginCallback callback) {
        Scope[] scopes = buildScopes();
        fetchToken(activity, scopes, callback);
    }

    @Override
    public void login2(final Activity activity, WindowLoginUi ui, boolean publishSession, LoginCallback callback) {
        requestContext = RequestContext.create(activity);
        // The listener is registered only on the context created by the first login2. Later calls
        // just give it the new callback.
        if(authorizeListener == null) {
            authorizeListener = new AmazonAuthorizeListener();
            authorizeListener.setCallback(callback);
            requestContext.registerListener(authorizeListener);
        } else {
            authorizeListener.setCallback(callback);
        }

        ui.setDelegate(new ActivityDelegate() {
            @Override
            public void onCreate() {
                if (requestContext != null) {
                    requestContext.onResume();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

            }
        });

        startAuthorize(activity, publishSession, callback);
    }
}
