/*
 * Signs a user in to Google with the Games API on the client and reports either the account id
 * with a server auth code or a failure code. login2 and connect store the activity and callback in
 * fields, build the GoogleApiClient on demand and connect it. The Play services connection
 * callbacks then choose between silent sign-in for the REFRESH scene and the interactive sign-in
 * intent on request code 32. That intent's result comes back through the ActivityDelegate
 * installed on the caller UI. The connection callbacks take no activity or callback argument, so
 * prepare must have filled those fields before connect runs.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.ui.ActivityDelegate;
import com.netease.mpay.oversea.ui.ChannelPermissions;
import com.netease.mpay.oversea.ui.WindowLoginUi;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class GoogleGamesLoginProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LoginProvider {

    /**
     * Created by prepare when null. logout2 disconnects and clears it, so the next prepare builds
     * a fresh client.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Set by prepare and read by the connection callbacks, which receive no activity of their own.
     */
    private Activity activity;
    /**
     * Overwritten by each prepare, so results from the connection callbacks and the sign-in intent
     * go to the most recent caller.
     */
    private LoginCallback callback;
    /**
     * Limits the sign-out and rebuild in handleConnectionResult to the first successful connection
     * of this instance.
     */
    private boolean firstLogin = true;
    private GoogleSignInResult signInResult;
    /**
     * Fixed at construction. REFRESH selects silent sign-in, QUERY is refused by isLoginAllowed
     * when Play Games is missing, and the switch-account and bind scenes sign out first.
     */
    LoginScene loginType;

    public GoogleGamesLoginProvider(LoginScene loginType) {
        this.loginType = loginType;
    }

    /**
     * The intent comes from the current client, so after a rebuild in prepare the new client is
     * the one used.
     */
    private void startSignInIntent(Activity activity, int requestCode) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        activity.startActivityForResult(signInIntent, requestCode);
    }

    /**
     * On success, interactive scenes sign out, drop the client and rebuild it through prepare on
     * the stored activity, once per instance. The sign-in intent then starts on request code 32
     * from the stored activity, not the argument. Any other result goes to handleConnectionError.
     */
    private void handleConnectionResult(Activity activity, ConnectionResult result, LoginCallback callback) {
        if (result.isSuccess()) {
            boolean interactive = LoginScene.SWITCH_ACCOUNT == loginType
                    || LoginScene.LOGIN_BIND == loginType
                    || LoginScene.BIND_USER == loginType;
            
            if (firstLogin && interactive) {
                logout2();
                prepare(this.activity, callback);
                firstLogin = false;
            }

            startSignInIntent(this.activity, 32);
        } else {
            handleConnectionError(activity, result, callback);
        }
    }

    /**
     * Success needs a successful result with an account and a non-empty server auth code. A
     * success without a code reports LOGIN_FAILED with 21. Any other result reports its status
     * code, or -1 when the result or its status is null.
     */
    private void handleSignInResult(GoogleSignInResult signInResult, LoginCallback callback) {
        if (null != signInResult && signInResult.isSuccess() && null != signInResult.getSignInAccount()) {
            String serverAuthCode = signInResult.getSignInAccount().getServerAuthCode();
            String openid = signInResult.getSignInAccount().getId();
            if (!TextUtils.isEmpty(serverAuthCode)) {
                LoginCallbackDispatcher.dispatchSuccess(openid, serverAuthCode, callback);
            } else {
                reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, 21), callback);
            }
        } else {
            int code = null == signInResult || null == signInResult.getStatus() ? -1 : signInResult.getStatus().getStatusCode();
            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, code), callback);
        }
    }

    /**
     * Used only in the REFRESH scene. A failed or null connection reports its error code, with -1
     * for null. Otherwise the silent result is handled at once if it is ready, or else through a
     * callback with a 5-second timeout.
     */
    private void silentSignIn(ConnectionResult result, final LoginCallback callback) {
        final int errorCode = null == result ? -1 : result.getErrorCode();
        if (null == result || !result.isSuccess()) {
            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, errorCode), callback);
            return;
        }

        OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (pendingResult.isDone()) {
            handleSignInResult(pendingResult.get(),callback);
        } else {
            pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                                                @Override
                                                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                                                    handleSignInResult(googleSignInResult, callback);
                                                }
                                            }, 5,
                    TimeUnit.SECONDS);
        }
    }

    private void reportResult(LoginFailure failure, LoginCallback callback) {
        LoginCallbackDispatcher.dispatchFailure(failure, callback);
    }

    /**
     * A result with a resolution still starts the sign-in intent on request code 32 instead of
     * failing. An unresolvable one reports LOGIN_FAILED with its error code, or -1 for null.
     */
    private void handleConnectionError(Activity activity, @NonNull ConnectionResult result, LoginCallback callback) {
        int error = null != result ? result.getErrorCode() : -1;
        Logger.log("QA:error code:" + error);
        boolean resolvable = null != result && result.hasResolution();
        if (resolvable) {
            startSignInIntent(activity, 32);
        } else {
            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, error), callback);
        }
    }

    /**
     * Play services must be available. When Play Games is installed any scene may go on; when it
     * is not, only QUERY is refused. For example, REFRESH without Play Games is allowed, but QUERY
     * is not.
     */
    private boolean isLoginAllowed(Activity activity) {
        if (!SdkAvailability.isGooglePlayServicesAvailable(activity)) {
            return false;
        }

        if (SdkAvailability.isPlayGamesInstalled(activity)) {
            return true;
        }

        return LoginScene.QUERY != loginType;
    }

    /**
     * prepare has to run first because it creates the client that connect uses. Connecting in
     * sign-in mode 2 leads to onConnected or onConnectionFailed.
     */
    private void connectClient(Activity activity, LoginCallback callback) {
        prepare(activity, callback);
        googleApiClient.connect(2);
    }

    /**
     * Adds Games.API and games-style Google sign-in that requests a server auth code for the web
     * client id and the profile, plus email when ChannelPermissions enables it. This instance
     * receives all connection callbacks.
     */
    public GoogleApiClient buildClient(Activity context) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addApi(Games.API)
                ;

        GoogleSignInOptions.Builder gsob = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(SdkAvailability.getWebClientId(context))
                .requestProfile();
        if(ChannelPermissions.isGoogleEmailEnabled()){
            gsob.requestEmail();
        }

        builder.addApi(Auth.GOOGLE_SIGN_IN_API, gsob.build());

        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);

        return builder.build();
    }

    /**
     * Does nothing unless the client is connected. Games sign-out runs only in debug sessions, and
     * Google sign-out runs when that API connected. The client is then disconnected and cleared,
     * so later use must go through prepare again.
     */
    @Override
    public void logout2() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (SdkManager.getSessionState().isDebug()
                    && googleApiClient.hasConnectedApi(Games.API)) {
                Games.signOut(googleApiClient);
            }
            if (googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
                Auth.GoogleSignInApi.signOut(googleApiClient);
            }
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    /**
     * Synchronized so that concurrent callers create only one client. Every call replaces the
     * stored activity and callback even when the client already exists.
     */
    public synchronized void prepare(Activity activity, LoginCallback callback) {
        if (googleApiClient == null) {
           googleApiClient = buildClient(activity);
        }
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void login2(Activity activity, WindowLoginUi callerUi, boolean useCachedToken, LoginCallback callback) {
        if (!isLoginAllowed(activity)) {
            // A refused login carries the Play services availability status as its failure code.
            final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, code), callback);
            return;
        }
        connectClient(activity, callback);

        // Disconnects the client when the host UI is destroyed and turns the host's activity
        // results into sign-in outcomes.
        ActivityDelegate delegate = new ActivityDelegate() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCreate() {
            }

            @Override
            public void onDestroy() {
                if (null != googleApiClient && googleApiClient.isConnected()) {
                    googleApiClient.disconnect();
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Request code 32 is the sign-in intent started in this class, and its result goes
                // to the stored callback. Codes 33 and 34 report LOGIN_CANCEL to the callback
                // passed to login2.
                if (requestCode == 32) {
                    synchronized (GoogleGamesLoginProvider.class) {
                        signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                        handleSignInResult(signInResult, GoogleGamesLoginProvider.this.callback);
                    }
                } else if (requestCode == 34
                        || requestCode == 33) {
                    reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_CANCEL), callback);
                }
            }
        };
        callerUi.setDelegate(delegate);
    }

    /**
     * Same steps as connectClient, but without the availability check and without installing a UI
     * delegate.
     */
    public void connect(final Activity activity, @Nullable final LoginCallback callback) {
        prepare(activity, callback);
        googleApiClient.connect(2);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The Games API's connection result decides the next step. When it is missing, a
        // ConnectionResult with code 17 is used; that is not a success, so REFRESH reports failure
        // and other scenes go to handleConnectionError.
        ConnectionResult result = googleApiClient.getConnectionResult(Games.API);
        if (null == result) {
            result = new ConnectionResult(17);
        }

        if (LoginScene.REFRESH == loginType) {
            silentSignIn(result, callback);
        } else {
            handleConnectionResult(activity, result, callback);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // REFRESH reports the failure directly. Other scenes may still start the sign-in intent
        // when the failure has a resolution.
        if (LoginScene.REFRESH == loginType) {
            final int code = (connectionResult == null) ? -1 : connectionResult.getErrorCode();
            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, code), callback);
        } else {
            handleConnectionError(activity, connectionResult, callback);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The suspension cause becomes the failure code.
        reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, i), callback);
    }

}
