/*
 * Drives the Google sign-in page on top of BaseLoginPage by supplying the provider client, the
 * credential request and the mapping of provider failures to LoginError messages. The provider's
 * result arrives either in onCredentials, which sends the returned password as an auth code
 * through an AuthFlowTask, or in onApiLoginFailed, which builds an error and reports it to
 * stateHandler. Three provider error codes in a normal login scene get their own message text, and
 * two of them first show a confirm dialog that opens either a settings screen or a store page.
 * Every dialog button ends by reporting the error to stateHandler, so the flow ends on the error
 * path either way.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.SessionTag;
import com.netease.mpay.oversea.login.task.AuthFlowTask;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.thirdapi.GoogleLoginProvider;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.widget.Alerter;

import java.util.ArrayList;

/**
 * 谷歌登录相关ui
 */
public class GoogleLogin extends BaseLoginPage {

    /**
     * Uses the localized Google label string as the login tag.
     */
    public GoogleLogin(Activity activity, TransmissionData.LoginData data) {
        super(activity, LoginType.GOOGLE, activity.getString(R.string.netease_mpay_oversea__google), data);
    }

    /**
     * Lets subclasses pass their own login tag while keeping the GOOGLE login type.
     */
    protected GoogleLogin(Activity activity, String loginTag, TransmissionData.LoginData data) {
        super(activity, LoginType.GOOGLE, loginTag, data);
    }

    public static void launch(Activity activity, TransmissionData.LoginData data) {
        Intent intent = new Intent();
        Bundle bd = new Bundle();
        // The data is wrapped in a Bundle under "data" and that Bundle is put on the intent under
        // the same key, so the page that is launched must read it back in two steps.
        bd.putParcelable("data", data);
        intent.putExtra("data", bd);
        MpayActivity.launchGoogleLogin(activity, intent);
    }

    /**
     * Both buttons end by clearing the message and calling stateHandler.onError with error.code,
     * so the handler gets the error without the text the dialog already showed.
     */
    private void showSettingsPrompt(final LoginError error) {
        showConfirmDialog(error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    Intent googleServiceSettings = new Intent();
                    // NEW_TASK together with CLEAR_TASK opens the app details settings screen for
                    // the package in the URI in a fresh task.
                    googleServiceSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    googleServiceSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    googleServiceSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    googleServiceSettings.setData(Uri.parse("package:com.google.android.gms"));
                    // The finally block reports the error even when no activity can handle the
                    // intent, but the dialog is only dismissed when the launch succeeds.
                    activity2.startActivityForResult(googleServiceSettings, 33);
                    dialogInterface.dismiss();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    error.message = null;
                    stateHandler.onError(error.code, error);
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                error.message = null;
                stateHandler.onError(error.code, error);
            }
        });
    }

    /**
     * The dialog takes its body from error.message and its title from error.title, so callers must
     * fill both before calling.
     */
    private void showConfirmDialog(LoginError error,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnClickListener cancelListener) {

        String sure = activity2.getString(R.string.netease_mpay_oversea__confirm_sure);
        String cancel = activity2.getString(R.string.netease_mpay_oversea__confirm_cancel);

        Alerter
                .AlertDialogBuilder
                .dialog(activity2, error.message, sure, okListener, cancel, cancelListener, error.title)
                .show();
    }

    private void showMarketPrompt(final LoginError error) {
        showConfirmDialog(error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // Opens the store details page for the package named in the URI; as in the
                    // settings prompt, the finally block always reports the error.
                    Intent launchMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                    activity2.startActivityForResult(launchMarket, 34);
                    dialogInterface.dismiss();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    error.message = null;
                    stateHandler.onError(error.code, error);
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                error.message = null;
                stateHandler.onError(error.code, error);
            }
        });
    }

    @Override
    protected LoginError toLoginError(LoginFailure failure) {
        // Builds a default error; its message is then replaced by the SessionTag value below.
        LoginError error = new LoginError(activity2.getString(R.string.netease_mpay_oversea__login_google_connect_err));
        // The title comes from buildAccountText with null and 3, and the confirm dialogs show it.
        error.title = buildAccountText(null, 3);

        int messageTemplate = R.string.netease_mpay_oversea__login_google_connect_err;

        // While a guest login is pending, the retry text is used as the prefix instead of the
        // connect-error text.
        if (guestLoginPending) {
            messageTemplate = R.string.netease_mpay_oversea__login_google_connect_retry;
        }

        // The message is the chosen resource string as a prefix plus a suffix built from the
        // failure code, scoped by the payload.
        SessionTag tag = new SessionTag
                .Builder(loginData.payload)
                .setPrefixFromResource(activity2, messageTemplate)
                .setSuffixFromId(activity2, failure.code)
                .build();

        error.message = tag.getValue();
        return error;
    }

    @Override
    protected void onCredentials(String username, String password) {
        ArrayList<AuthItem> params = new ArrayList<>();
        // The provider's result arrives in the password argument and is sent as the "auth_code"
        // parameter; the username is not used.
        params.add(new RequestParam("auth_code", password));
        AuthFlowTask task;
        // With a guest login pending, no bind user id or token is sent and the flag passed to
        // LoginRequest.create is false.
        if (guestLoginPending) {
            LoginRequest request = LoginRequest.create(LoginType.GOOGLE, null, null, currentAccount != null ? currentAccount.userId : null, false,
                    stateHandler.getChannelInfo(), params);
            task = new AuthFlowTask(activity2, loginData.payload, request, true, stateHandler);
        } else {
            // Outside bind mode the bind user id and token are null; inside bind mode they come
            // from currentAccount.
            LoginRequest request = LoginRequest.create(LoginType.GOOGLE, bindMode ? currentAccount.userId : null, bindMode ? currentAccount.token : null, currentAccount != null ? currentAccount.userId : null, true, stateHandler.getChannelInfo(), params);
            task = new AuthFlowTask(activity2, loginData.payload, request, true, stateHandler);
        }
        task.execute();
    }

    @Override
    protected LoginProvider createApiClient() {
        // The provider gets the current login scene from loginData.
        return new GoogleLoginProvider(loginData.loginType);
    }

    @Override
    protected void onApiLoginFailed(LoginFailure failure) {
        LoginError error = toLoginError(failure);
        final Integer code = failure.code;

        // errorCode is the provider-mapped code that is reported to stateHandler; the raw failure
        // code only feeds the message suffix.
        int errorCode = GoogleLoginProvider.toErrorCode(failure);

        // The special messages only apply to real login failures with no guest login pending; a
        // cancel, which comes in with the LOGIN_CANCEL kind, skips this block.
        if (!guestLoginPending && LoginFailure.FailureKind.LOGIN_FAILED == failure.kind) {
            if (LoginScene.REFRESH != loginData.loginType && LoginScene.QUERY != loginData.loginType) {
                // For 10005 only the message text changes, and the error still falls through to
                // the plain onError call below.
                if (errorCode == 10005) {
                    SessionTag tag = new SessionTag
                            .Builder(loginData.payload)
                            .setPrefixFromResource(activity2, R.string.netease_mpay_oversea__login_google_unsupported)
                            .setSuffixFromId(activity2, code)
                            .build();
                    error.message = tag.getValue();
                } else if (errorCode == 10007) {
                    SessionTag tag = new SessionTag
                            .Builder(loginData.payload)
                            .setPrefixFromResource(activity2, R.string.netease_mpay_oversea__login_google_service_disabled)
                            .setSuffixFromId(activity2, code)
                            .build();
                    error.message = tag.getValue();
                    showSettingsPrompt(error);
                    return;
                } else if (errorCode == 10006) {
                    SessionTag tag = new SessionTag
                            .Builder(loginData.payload)
                            .setPrefixFromResource(activity2, R.string.netease_mpay_oversea__login_google_service_need_update)
                            .setSuffixFromId(activity2, code)
                            .build();
                    error.message = tag.getValue();
                    showMarketPrompt(error);
                    return;
                }
            }
        }

        // Reached for every case except 10007 and 10006 in a qualifying scene.
        stateHandler.onError(errorCode, error);
    }

    @Override
    protected boolean isApiLoginNeeded() {
        // Returns false, so BaseLoginPage starts without an API login pending.
        return false;
    }

    @Override
    protected void onApiLoginCancel() {
        // Routes a cancel through the failure path, so it reaches stateHandler.onError like any
        // other failure.
        onApiLoginFailed(new LoginFailure(LoginFailure.FailureKind.LOGIN_CANCEL));
    }
}
