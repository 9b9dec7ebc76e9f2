/*
 * Signs a user in with plain Google sign-in, without the Games API, and reports either the account
 * id with a server auth code or a failure. prepare builds the client and stores the activity and
 * callback, and connect triggers onConnected or onConnectionFailed. From there REFRESH uses silent
 * sign-in and other scenes start the sign-in intent on request code 32, whose result returns
 * through the delegate set on the caller UI. It also records whether the sign-in screen closed
 * without RESULT_OK, so a failed result can be reported as a cancel. toErrorCode maps a failure's
 * code onto a fixed set of outward codes.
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
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.ui.ActivityDelegate;
import com.netease.mpay.oversea.ui.ChannelPermissions;
import com.netease.mpay.oversea.ui.WindowLoginUi;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class GoogleLoginProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LoginProvider {

    private GoogleApiClient googleApiClient;
    private boolean firstLogin = true;
    /**
     * Set from the sign-in intent's result code before that result is parsed. handleSignInResult
     * reads it to choose LOGIN_CANCEL over LOGIN_FAILED.
     */
    private boolean signInCancelled = false;
    private Activity activity;
    private LoginCallback callback;
    private GoogleSignInResult signInResult;
    LoginScene loginType;

    public GoogleLoginProvider(LoginScene loginType) {
        this.loginType = loginType;
    }

    /**
     * A null failure gives 10001. Codes 1 and 9 give 10005, codes 3 and 19 give 10007, and codes 2
     * and 18 give 10006. Any other code gives 10001; for example, 21 for a missing server auth
     * code gives 10001. The starting 13 stays only if reading the code throws, and it also maps to
     * 10001.
     */
    public static int toErrorCode(LoginFailure failure) {
        if (null == failure) {
            return 10001;
        }

        int code = 13;
        try {
            code = failure.code;
        } catch (Exception e) {
        }

        switch (code) {
            case 1:
            case 9:
                return 10005;
            case 3:
            case 19:
                return 10007;
            case 18:
            case 2:
                return 10006;
            default:
                break;
        }

        return 10001;
    }

    private void startSignInIntent(Activity activity, int requestCode) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        activity.startActivityForResult(signInIntent, requestCode);
    }

    /**
     * On success, the switch-account and bind scenes sign out and rebuild the client once per
     * instance, keeping the stored callback. The intent then starts on the activity argument with
     * request code 32. Any other result goes to handleConnectionError.
     */
    private void handleConnectionResult(Activity activity, ConnectionResult result, LoginCallback callback) {
        if (result.isSuccess()) {
            boolean interactive = LoginScene.SWITCH_ACCOUNT == loginType
                    || LoginScene.LOGIN_BIND == loginType
                    || LoginScene.BIND_USER == loginType;

            if (firstLogin && interactive) {
                logout2();
                prepare(activity, this.callback);
                firstLogin = false;
            }

            startSignInIntent(activity, 32);
        } else {
            handleConnectionError(activity, result, callback);
        }
    }

    /**
     * A failed or null result reports its status code, or -1, as LOGIN_CANCEL when signInCancelled
     * is set and as LOGIN_FAILED otherwise. Silent sign-in does not touch the flag, so it keeps
     * the value from the last intent result.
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
            reportResult(new LoginFailure(signInCancelled ? LoginFailure.FailureKind.LOGIN_CANCEL : LoginFailure.FailureKind.LOGIN_FAILED, code), callback);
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
            handleSignInResult(pendingResult.get(), callback);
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

    private boolean isServiceAvailable(Activity activity) {
        return SdkAvailability.isGooglePlayServicesAvailable(activity);
    }

    /**
     * A result with a resolution still starts the sign-in intent instead of failing. An
     * unresolvable one reports LOGIN_FAILED with its error code, or -1 for null.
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
     * prepare must come first because it creates the client that connect uses.
     */
    private void connectClient(Activity activity, LoginCallback callback) {
        prepare(activity, callback);
        googleApiClient.connect(2);
    }

    /**
     * Acts only on a connected client. It signs out of Google sign-in when that API connected,
     * then disconnects and drops the client so prepare creates a new one.
     */
    @Override
    public void logout2() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
                Auth.GoogleSignInApi.signOut(googleApiClient);
            }
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    /**
     * Builds the client once, with default sign-in, a server auth code for the web client id, and
     * email when it is enabled. Every call replaces the stored activity and callback that the
     * connection callbacks read.
     */
    public synchronized void prepare(Activity context, LoginCallback callback) {
        if (googleApiClient == null) {
            GoogleSignInOptions.Builder gsob = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(SdkAvailability.getWebClientId(context)
                    );
            if(ChannelPermissions.isGoogleEmailEnabled()){
                gsob.requestEmail();
            }

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addApi(Auth.GOOGLE_SIGN_IN_API, gsob.build());

            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);

            googleApiClient = builder.build();
        }
        this.callback = callback;
        this.activity = context;
    }

    @Override
    public void login2(Activity activity, WindowLoginUi callerUi, boolean useCachedToken, LoginCallback callback) {
        if (!isServiceAvailable(activity)) {
            // Only Play services availability is checked here, and its status code becomes the
            // failure code.
            final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            reportResult(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, code), callback);
            return;
        }
        connectClient(activity, callback);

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
                // The flag is set before parsing so handleSignInResult can tell a dismissed screen
                // from an error. For example, resultCode RESULT_CANCELED with a failed result
                // reports LOGIN_CANCEL. Codes 33 and 34 report a cancel to login2's callback.
                if (requestCode == 32) {
                    synchronized (GoogleLoginProvider.class) {
                        signInCancelled = resultCode != Activity.RESULT_OK;
                        signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                        handleSignInResult(signInResult, GoogleLoginProvider.this.callback);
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
        // The sign-in API's connection result decides the next step, and a missing result becomes
        // ConnectionResult(17), which is not a success. The hasConnectedApi value is only logged.
        ConnectionResult result = googleApiClient.getConnectionResult(Auth.GOOGLE_SIGN_IN_API);
        boolean logged = googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API);
        Logger.logTagged("QA", "auth:" + logged);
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
