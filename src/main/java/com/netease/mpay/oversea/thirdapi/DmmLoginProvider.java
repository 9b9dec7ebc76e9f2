/*
 * Logs a user in through the DMM OLG ID SDK singleton. Login runs as a chain: log in to DMM,
 * publish an internal session, then fetch the OLG id. On success the response body text becomes
 * the token, with an empty account id. login2 stores publishSession and the client id, then starts
 * either by publishing a session directly or by a fresh logout and login. When login opens a
 * screen, the chain resumes from the window delegate's onActivityResult. In publish mode some
 * errors trigger restartLogin, which clears publishSession, so the chain is retried at most once.
 * Failure messages start with "A", "B" or "C" for the activity result, the session publish and the
 * id fetch.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dmm.android.sdk.olgid.DmmGetOlgIdCallback;
import com.dmm.android.sdk.olgid.DmmGetOlgIdProgress;
import com.dmm.android.sdk.olgid.DmmOlgId;
import com.dmm.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.dmm.android.sdk.olgid.DmmOlgIdResult;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.ui.ActivityDelegate;
import com.netease.mpay.oversea.ui.WindowLoginUi;

import javax.annotation.Nullable;

public class DmmLoginProvider implements LoginProvider {

    /**
     * Request codes that onActivityResult reacts to. A successful result with the first code
     * continues with session publishing, and one with the second goes straight to fetching the OLG
     * id.
     */
    private static final int REQ_CODE_FIRST_LOGIN_COOKIE = 975914;
    private static final int REQ_CODE_EXTRA_PUBLISH_AUTH_TOKEN = 374016;
    /**
     * A result code, not a request code. onActivityResult reads error details from the returned
     * intent when it gets this value.
     */
    private static final int RESULT_ERROR = 238499;

    /**
     * Set by login2 and passed to every getOlgId call, so fetchOlgId depends on login2 having run
     * first.
     */
    private String clientId = null;
    /**
     * Turns on retry-by-relogin in the error handlers. restartLogin clears it, so errors after a
     * restart are reported instead of retried again.
     */
    private boolean publishSession = false;

    public DmmLoginProvider() {
    }

    /**
     * If login returns false, the chain goes straight on to session publishing. If it returns
     * true, nothing more happens here, and the flow continues only from onActivityResult.
     */
    private void restartLogin(final Activity activity, final LoginCallback callback) {
        publishSession = false;
        DmmOlgId dmmId = DmmOlgId.getInstance();
        dmmId.logout();
        if (!DmmOlgId.getInstance().login(activity)) {
            publishInternalSession2(activity, callback);
        }
    }

    /**
     * With a null callback, nothing is reported and the result is dropped. Any result that is
     * missing or not successful becomes LOGIN_FAILED with no message.
     */
    private void handleResult(DmmOlgIdResult result, LoginCallback callback) {
        if (callback == null) {
            return;
        }
        if (result != null && result.isSuccess()) {
            LoginCallbackDispatcher.dispatchSuccess("", result.getCallbackResponseBody().toString(), callback);
        } else {

            reportFailure(null, callback);
        }
    }

    /**
     * The message may be null, and it is attached to a LOGIN_FAILED failure.
     */
    private void reportFailure(@Nullable String errorMessage, @Nullable LoginCallback callback) {
        if(callback != null) {
            LoginCallbackDispatcher.dispatchFailure(
                    new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED).setMessage(errorMessage),
                    callback);
        }
    }

    private void publishInternalSession2(final Activity activity, final LoginCallback callback) {
        DmmOlgId.getInstance().publishInternalSession(new DmmOlgIdAccessTokenCallback() {
            @Override
            public void onSuccess(DmmOlgId dmmId, DmmOlgIdAccessTokenCallback.Kind kind) {
                fetchOlgId(activity, callback);
            }

            // A true return means a relogin was started and the failure must not be reported. This
            // only happens in publish mode with a known error kind.
            private boolean handleErrorKind(DmmOlgIdAccessTokenCallback.ErrorKind errorKind) {
                if(!publishSession || errorKind == null) {
                    return false;
                }

                // 1 Analyze the error content
                // 2 Perform a login again

                switch (errorKind) {
                    case ACCESS_TOKEN_EXPIRED:
                    case REQUIRE_LOGIN:
                        restartLogin(activity, callback);
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onFailure(DmmOlgId dmmId, DmmOlgIdAccessTokenCallback.Kind kind, DmmOlgIdAccessTokenCallback.ErrorKind errorKind) {
                if (!handleErrorKind(errorKind)) {
                    // Example: an error kind with ordinal 3 gives "B3", and a null kind gives
                    // "B-1".
                    String callbackMessage = "B" + (errorKind != null ? String.valueOf(errorKind.ordinal()) : "-1");
                    reportFailure(callbackMessage, callback);
                }
            }

            @Override
            public void onApiFailure(DmmOlgId dmmId, DmmOlgIdAccessTokenCallback.Kind kind, String errorCode, String errorMessage) {
                // Example: code "E1" with message "x" gives "BE1-x".
                String callbackMessage = "B" + errorCode + "-" + errorMessage;
                reportFailure(callbackMessage, callback);
            }
        });
    }

    private void fetchOlgId(final Activity activity, final LoginCallback callback) {
        DmmOlgId.getInstance().getOlgId(new DmmGetOlgIdCallback() {
            @Override
            public void onSuccess(DmmOlgId dmmId, DmmOlgIdResult result) {
                handleResult(result, callback);
            }

            @Override
            public void onFailure(DmmOlgId dmmId, DmmGetOlgIdProgress progress, DmmOlgIdResult result) {
                // A true return means a retry or profile registration is handling the failure, so
                // nothing is reported.
                if (shouldRetry(result)) {
                    return;
                }

                // Example: error kind ordinal 2 with error code 500 gives "C2-500". A null result
                // gives just "C", and a null kind leaves out the ordinal and dash.
                StringBuilder builder = new StringBuilder("C");
                if (result != null) {
                    DmmOlgIdResult.ErrorKind errorKind = result.getErrorKind();
                    if (errorKind != null) {
                        builder.append(errorKind.ordinal()).append("-");
                    }
                    builder.append(result.getErrorCode());
                }

                reportFailure(builder.toString(), callback);
            }

            @Override
            public void onCancel(DmmOlgId dmmId) {
                reportFailure(null, callback);
            }

            private boolean shouldRetry(DmmOlgIdResult result) {
                DmmOlgIdResult.ErrorKind errorKind = null;
                if (result != null) {
                    errorKind = result.getErrorKind();
                }

                // Outside publish mode, or with no error kind, the only recovery is a
                // CheckUserError with code 2000. In that case registerProfile's return value
                // decides whether the failure is suppressed.
                if(!publishSession || errorKind == null) {

                    if (DmmOlgIdResult.ErrorKind.CheckUserError == errorKind) {
                        if (result != null && 2000 == result.getErrorCode()) {
                            return DmmOlgId.getInstance().registerProfile(activity);
                        }
                    }
                    return false;
                }

                // 1 Analyze the error content
                // 2 Perform a login again
                switch (errorKind) {
                    case RequireLogin:
                    case AccessTokenExpired:
                    case NotPublishedIntSession:
                    case CheckUserError:
                    case OlgIdValidityError:
                        restartLogin(activity, callback);
                        return true;
                    default:
                        return false;
                }
            }

        }, clientId);
    }

    @Override
    public void logout2() {
        DmmOlgId.getInstance().logout();
    }

    @Override
    public void login2(final Activity activity, WindowLoginUi ui, boolean publishSession, LoginCallback callback) {
        this.publishSession = publishSession;
        clientId = SdkAvailability.getDmmClientId(activity);
        ui.setDelegate(new ActivityDelegate() {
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
                // Activity results with other request codes are ignored, and so are result codes
                // other than the three handled here.
                if (REQ_CODE_FIRST_LOGIN_COOKIE == requestCode || REQ_CODE_EXTRA_PUBLISH_AUTH_TOKEN == requestCode) {
                    switch (resultCode) {
                        case Activity.RESULT_CANCELED:
                            reportFailure(null, callback);
                            break;
                        case Activity.RESULT_OK:
                            if (REQ_CODE_EXTRA_PUBLISH_AUTH_TOKEN == requestCode) {
                                fetchOlgId(activity, callback);
                            } else {
                                publishInternalSession2(activity, callback);
                            }
                            break;
                        case RESULT_ERROR:
                            // Example: error_code "E1", error_message "m" and no failing_url give
                            // "AE1 - m - ".
                            String callbackErrorMessage = "A";
                            if (data != null) {
                                Bundle extras = data.getExtras();
                                if (extras.containsKey("error_code")) {
                                    String errorCode = extras.getString("error_code");
                                    if (!TextUtils.isEmpty(errorCode)) {
                                        callbackErrorMessage += errorCode + " - ";
                                    }
                                }
                                if (extras.containsKey("error_message")) {
                                    String errorMessage = extras.getString("error_message");
                                    if (!TextUtils.isEmpty(errorMessage)) {
                                        callbackErrorMessage += errorMessage + " - ";
                                    }
                                }
                                if (extras.containsKey("failing_url")) {
                                    String failingUrl = extras.getString("failing_url");
                                    if (!TextUtils.isEmpty(failingUrl)) {
                                        callbackErrorMessage += failingUrl;
                                    }
                                }
                            }
                            reportFailure(callbackErrorMessage, callback);
                        default:
                            break;
                    }
                }
            }
        });

        // Publish mode reuses the existing DMM login. Otherwise the user is logged out and logged
        // in again.
        if(this.publishSession) {
            publishInternalSession2(activity, callback);
        } else {
            restartLogin(activity, callback);
        }
    }
}
