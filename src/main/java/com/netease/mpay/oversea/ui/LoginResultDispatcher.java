/*
 * Carries the outcome of a login screen back to its caller: screens wrap an outcome in a Result2
 * subtype, finishWithResult stores it in the result Intent and finishes the host, and handleResult
 * or dispatchResult parse it and route it to an MpayLoginCallback. Successes may first show a
 * guest-bind prompt, then open a review web page for non-guest logins and report a User. Cancels
 * show an alert before reporting, failures map to numeric error codes, and close-view results
 * rebuild the user from stored login data.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.MpayInterimActivity;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.data.request.account.UrlRequest;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.widget.Alerter;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginResultDispatcher {

    /**
     * Host whose result is set and which is finished; every handler reads resources and storage
     * through it.
     */
    private Activity activity;

    LoginResultDispatcher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each constant's ordinal becomes the activity result code in finishWithResult (CANCEL 0,
     * LOGIN_SUCCESS 1, LOGOUT 2, CLOSE_VIEW 3), so reordering them changes the codes the caller
     * sees.
     */
    enum ResultType {
        CANCEL, LOGIN_SUCCESS, LOGOUT, CLOSE_VIEW
    }

    /**
     * Base outcome carried through the Intent as Serializable, so every field of every subclass
     * must stay serializable; type selects the cast made in dispatchResult.
     */
    static class Result2 implements Serializable {
        ResultType type;
        LoginScene scene;
        Result2(ResultType type, LoginScene scene) {
            this.type = type;
            this.scene = scene;
        }
    }

    static class LoginSuccessResult extends Result2 {

        public final String account;
        public final String accessToken;
        public final String userId;
        public final String sessionId;
        public final LoginType platform;
        public final ArrayList<LoginType> platforms;
        /**
         * Filled from the account's notifyGuestBind flag; when true, dispatchResult shows the
         * guest-bind prompt before reporting success.
         */
        public final boolean autoLogin;

        LoginSuccessResult(LoginScene scene, String account, AccountInfo2 info) {
            this(scene, account, info.userId, info.token, info.accountType, info.loginToken, info.boundAccountTypes, info.notifyGuestBind);
        }

        private LoginSuccessResult(LoginScene scene, String account, String userId, String accessToken, LoginType platform, String sessionId, ArrayList<LoginType> platforms, boolean autoLogin) {
            super(ResultType.LOGIN_SUCCESS, scene);
            this.account = account;
            this.accessToken = accessToken;
            this.userId = userId;
            this.sessionId = sessionId;
            this.platforms = platforms;
            // A missing platform is stored as UNKNOWN so handleLoginSuccess can call getValue()
            // without a null check.
            this.platform = platform != null ? platform : LoginType.UNKNOWN;
            this.autoLogin = autoLogin;
        }
    }

    static class ErrorResult extends Result2 {
        public LoginError error;
        /**
         * When set, handleCancel skips its alert and goes straight to handleFailure; it starts
         * false here.
         */
        private boolean consumed;

        ErrorResult(ResultType type, LoginScene scene, LoginError error) {
            super(type, scene);
            this.error = error;
            this.consumed = false;
        }
    }

    public static class CancelResult extends ErrorResult {
        CancelResult(LoginScene scene) {
            // Cancels without a specific error get a LoginError built from an empty string; if its
            // message ends up empty, handleFailure substitutes the default cancel text.
            this(scene, new LoginError(""));
        }

        public CancelResult(LoginScene scene, LoginError error) {
            super(ResultType.CANCEL, scene, error);
        }
    }

    static class LogoutResult extends ErrorResult {
        LogoutResult(LoginScene scene, LoginError error) {
            super(ResultType.LOGOUT, scene, error);
        }
    }

    static class CloseViewResult extends Result2 {

        /**
         * True means the login finished and the page should close; handleCloseView then rebuilds
         * the User from stored data. Both constructors leave the scene null.
         */
        public boolean closed = false;

        CloseViewResult() {
            super(ResultType.CLOSE_VIEW, null);
        }

        CloseViewResult(boolean closed) {
            this();
            this.closed = closed;
        }
    }

    private enum ResultExtraKey {
        RESULT
    }


    /**
     * No-op when the host is gone, finishing, or not one of the three SDK host activities, so
     * results are only returned from those containers. Example: a LOGOUT result finishes the host
     * with result code 2 and the result stored under the key RESULT.
     */
    private void finishWithResult(Result2 result) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!(activity instanceof MpayActivity) && !(activity instanceof MpayInterimActivity) && !(activity instanceof ChannelLoginStub)) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(ResultExtraKey.RESULT.name(), result);

        activity.setResult(result.type.ordinal(), intent);
        activity.finish();
    }

    private void handleCloseView(CloseViewResult result, final MpayLoginCallback callback) {
        User user = null;
        // 完成登录并关闭SDK登录页面
        if (result.closed) {
            String gameId = SdkManager.getInstance().getGameId();
            LoginInfo _loginInfo = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
            AccountDetail accountDetail = new AccountStore(activity, gameId).accountDetailStore().getDeviceInfo();
            // Any missing token, user id, device record or device id reports a null user and
            // returns before finishWithResult, so the host is not finished on this path.
            if (_loginInfo == null || TextUtils.isEmpty(_loginInfo.loginToken) || TextUtils.isEmpty(_loginInfo.userId) || accountDetail == null || TextUtils.isEmpty(accountDetail.id)) {
                callback.onDialogFinish(null);
                return;
            }
            // The device id from the account detail fills the User's account field.
            user = new User(_loginInfo.userId, _loginInfo.loginToken, _loginInfo.loginType.getValue(), accountDetail.id, LoginType.toPublicTypes(_loginInfo.boundAccountTypes));

        }
        // A result with closed false also reaches here and reports a null user after finishing.
        finishWithResult(result);
        callback.onDialogFinish(user);
    }

    private void handleCancel(final ErrorResult result, final MpayLoginCallback callback) {

        // A consumed result skips the alert and is reported at once.
        if (result != null && result.consumed) {
            handleFailure(result, callback);
            return;
        }

        // mpay 容器界面给出提示
        if (activity instanceof MpayActivity || activity instanceof MpayInterimActivity || activity instanceof ChannelLoginStub) {
            Alerter.AlertDialogBuilder.fromLoginError(activity, result.error, new Alerter.DialogButtonCallback() {
                @Override
                public void onClick() {
                    if (callback != null) {
                        handleFailure(result, callback);
                    }
                }
            }).show();

        } else {
            // Outside an SDK host nothing is finished: 1001 when the error requires binding,
            // otherwise 1002, with an empty message when there is no error.
            int errorCode;
            if (result.error != null && result.error.isBindRequired()) {
                errorCode = 1001;
            } else {
                errorCode = 1002;
            }
            if (callback != null) {
                callback.onFailure(errorCode, result.error != null ? result.error.message : "");
            }
        }
    }

    /**
     * Offers binding to an auto-logged-in guest. Choosing to bind launches BindChannelPage with a
     * callback; declining takes the same path as a normal success. Every outcome except logout
     * opens the review page and finishes the host with the original success result before telling
     * the caller.
     */
    private void handleBindPrompt(final LoginSuccessResult result, final MpayLoginCallback callback) {
        String bindPositiveText = activity.getString(R.string.netease_mpay_oversea__go_bind);
        String bindNegativeText = activity.getString(R.string.netease_mpay_oversea__login_guest_bind_tips_ignore);
        String bindMessage = activity.getString(R.string.netease_mpay_oversea__login_guest_bind_tips);
        Alerter.AlertDialogBuilder.dialog(activity, bindMessage, bindPositiveText
                , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String gameId = SdkManager.getInstance().getGameId();
                                TransmissionData.LoginDataWithUI data = new TransmissionData.LoginDataWithUI(gameId, LoginScene.BIND_USER, false, new MpayLoginCallback() {
                                    @Override
                                    public void onDialogFinish(User user) {
                                        // A bind that ends with no user still reports the original
                                        // login; otherwise the bound user is reported and the
                                        // session marked logged in.
                                        openWebPage();
                                        finishWithLoginSuccess(result);
                                        if (user == null) {
                                            handleLoginSuccess(result, callback);
                                            return;
                                        }

                                        SdkManager.getSessionState().loggedIn.set(true);
                                        if (callback != null)
                                            callback.onLoginSuccess(user);
                                    }

                                    @Override
                                    public void onFailure(final int errorCode, final String errorMessage) {
                                        openWebPage();
                                        finishWithLoginSuccess(result);
                                        handleLoginSuccess(result, callback);
                                    }

                                    @Override
                                    public void onLoginSuccess(User user) {
                                        openWebPage();
                                        finishWithLoginSuccess(result);
                                        if (callback != null)
                                            callback.onLoginSuccess(user);
                                    }

                                    @Override
                                    public void onUserLogout() {
                                        // Logout from the bind page finishes the host without
                                        // setting a result and only reports the logout.
                                        if (activity != null && !activity.isFinishing())
                                            activity.finish();
                                        if (callback != null)
                                            callback.onUserLogout();
                                    }

                                });
                                BindChannelPage.launch(activity, data);

                            }
                        }
                , bindNegativeText
                , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openWebPage();
                                finishWithLoginSuccess(result);
                                handleLoginSuccess(result, callback);
                            }
                        }
                , null).show();
    }


    private void openWebPage() {
        String gameId = SdkManager.getInstance().getGameId();
        // Guest logins open nothing; any other stored login type starts the review page for the
        // current game.
        if (LoginType.GUEST != new AccountStore(activity, gameId).loginInfoStore().getLoginType()) {
            WebLoginUi.start2(activity, new TransmissionData.WebData(gameId, UrlRequest.ReviewRequest.requestUrl(activity, gameId)));
        }
    }

    private void handleFailure(ErrorResult result, final MpayLoginCallback callback) {

        // A LOGOUT in any scene but LOGIN_BIND ends as a logout; in LOGIN_BIND it falls through
        // and is reported as a failure code instead.
        if (ResultType.LOGOUT == result.type && result.scene != LoginScene.LOGIN_BIND) {
            finishWithResult(result);
            callback.onUserLogout();
            return;
        }

        int errorCode;
        // BIND_USER and API_BIND give 1003; other scenes give 1001 if the error requires binding,
        // else 1002. Example: a CANCEL in BIND_USER with an empty message reports 1003 with the
        // bind-cancel string.
        if (LoginScene.BIND_USER != result.scene && LoginScene.API_BIND != result.scene) {
            if (result.error != null && result.error.isBindRequired()) {
                errorCode = 1001;
            } else {
                errorCode = 1002;
            }
        } else {
            errorCode = 1003;
        }

        String errorMessage = result.error != null ? result.error.message : "";
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(LoginScene.BIND_USER != result.scene && LoginScene.API_BIND != result.scene ? R.string.netease_mpay_oversea__login_error_cancel : R.string.netease_mpay_oversea__bind_error_cancel);
        }

        // The host is finished before the callback runs, so the result is already set when the
        // caller receives the code.
        finishWithResult(result);
        callback.onFailure(errorCode, errorMessage);
    }

    private void handleLoginSuccess(final LoginSuccessResult result, final MpayLoginCallback callback) {
        // Marks the SDK session as logged in before the caller hears of it; the User gets the
        // session id as its token and the account name as its account field.
        SdkManager.getSessionState().loggedIn.set(true);
        User user = new User(result.userId, result.sessionId, result.platform.getValue(), result.account, LoginType.toPublicTypes(result.platforms));
        if (callback != null) {
            callback.onLoginSuccess(user);
        }
    }

    @Nullable
    public Result2 parseResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Result2 result;
        try {
            Bundle bundle = intent.getExtras();
            // Reads the RESULT key from the Intent, then retries the same key on the extras
            // Bundle; a failed cast or an unreadable extra is logged and yields null.
            result = (Result2) intent.getSerializableExtra(ResultExtraKey.RESULT.name());
            if (bundle != null && result == null) {
                result = (Result2) bundle.getSerializable(ResultExtraKey.RESULT.name());
            }
        } catch (Exception e) {
            result = null;
            Logger.logError(e);
        }
        return result;
    }

    void finish() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.finish();
    }

    void handleResult(Intent data, final MpayLoginCallback callback) {
        Result2 result = parseResult(data);
        if (result == null) {
            return;
        }

        // Cancels arriving here only show an alert and never reach the callback; other types are
        // dispatched.
        if (ResultType.CANCEL == result.type) {
            Alerter.AlertDialogBuilder.fromLoginError(activity, ((CancelResult) result).error, null).show();
            return;
        }

        dispatchResult(result, callback);
    }

    void dispatchResult(Result2 result, final MpayLoginCallback callback) {

        if (result == null || activity == null || activity.isFinishing())
            return;

        // With no callback the result is only passed on by finishing the host with it.
        if (callback == null) {
            finishWithResult(result);
            return;
        }

        switch (result.type) {
            case LOGIN_SUCCESS:
                LoginSuccessResult loginSuccessResult = (LoginSuccessResult) result;
                if (loginSuccessResult.autoLogin) {
                    // Auto-login results wait for the user's choice in the bind prompt before
                    // anything is reported.
                    handleBindPrompt(loginSuccessResult, callback);
                } else {
                    // The review page is started before the host finishes, since it is launched
                    // from this activity.
                    openWebPage();
                    finishWithLoginSuccess(loginSuccessResult);
                    handleLoginSuccess(loginSuccessResult, callback);
                }
                break;
            case CANCEL:
                handleCancel((CancelResult) result, callback);
                break;
            case LOGOUT:
                // Logouts take the cancel path too, so in an SDK host they show the alert before
                // handleFailure reports the logout.
                handleCancel((LogoutResult) result, callback);
                break;
            case CLOSE_VIEW:
                handleCloseView((CloseViewResult) result, callback);
                break;
        }
    }

    /**
     * Success results go back to the host's caller through the same finishWithResult as every
     * other type.
     */
    private void finishWithLoginSuccess(LoginSuccessResult result) {
        finishWithResult(result);
    }
}
