/*
 * Static entry points for channel bind, login, unbind and auto login, plus pass-throughs for API
 * auth checks. Each reads the stored LoginInfo for the given channel through AccountStore and
 * rejects missing or unusable state with an error code before starting anything. Logins go through
 * startLogin, which wraps LoginLauncher and throws IllegalArgumentException when no provider can
 * start; loginChannel and autoLogin catch that and report a failure instead. Results from the
 * internal flows are translated into the codes and calls of the public bind, unbind and login
 * callbacks.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login2.LoginLauncher;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.login.data.model.RefreshResult;
import com.netease.mpay.oversea.login.task.LoginCallback;
import com.netease.mpay.oversea.login.task.RefreshTask;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.DeviceInfoStore;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.thirdapi.ApiAuthDispatcher;
import com.netease.mpay.oversea.widget.Alerter;

public class LoginHelper {
    public static void bindChannel(Activity activity, String channelId, int loginType, MpayBindCallback callback) {
        // Binding needs a valid stored login with a type and at least one bound account type;
        // otherwise 1006 is reported without starting a login.
        AccountStore store = new AccountStore(activity, channelId);
        LoginInfo loginInfo = store.loginInfoStore().getLoginInfo();
        if (loginInfo == null || !loginInfo.isValid() || loginInfo.loginType == null ||
                loginInfo.boundAccountTypes == null || loginInfo.boundAccountTypes.isEmpty()) {
            callback.onFailure(1006, null);
            return;
        }

        LoginType type = LoginType.fromValue(loginType);
        // Guest and unknown are not bindable targets and fail with 1007.
        if (LoginType.GUEST == type || LoginType.UNKNOWN == type) {
            callback.onFailure(1007, null);
            return;
        }
        // The bind runs as a normal provider login in the API bind scene; an exception from
        // startLogin is not caught here and reaches the caller of bindChannel.
        startLogin(activity, channelId, type, LoginScene.API_BIND, new MpayLoginCallback() {
            @Override
            public void onDialogFinish(User user) {
                if (callback == null) {
                    return;
                }
                // A dialog finish without a user counts as failure 1004.
                if (user != null) {
                    callback.onBindSuccess(user);
                } else {
                    callback.onFailure(1004, null);
                }
            }

            @Override
            public void onFailure(int i, String s) {
                int result;
                // Internal codes map onto bind codes: 1001, 1004 and 1006 pass through, 1002 and
                // 1003 both become 1003, and anything else becomes 1005. Example: 1002 becomes
                // 1003, 42 becomes 1005.
                switch (i) {
                    case 1001:
                        result = 1001;
                        break;

                    case 1002:
                    case 1003:
                        result = 1003;
                        break;

                    case 1004:
                        result = 1004;
                        break;

                    case 1006:
                        result = 1006;
                        break;
                    default:
                        result = 1005;
                        break;
                }
                if (callback != null) {
                    callback.onFailure(result, s);
                }
            }

            @Override
            public void onLoginSuccess(User user) {
                if (callback != null) {
                    callback.onBindSuccess(user);
                }
            }

            @Override
            public void onUserLogout() {
                if (callback != null) {
                    callback.onUserLogout();
                }
            }
        });
    }

    public static void loginChannel(final Activity activity, final String channelId, int loginType, final MpayLoginCallback loginCallback) {
        final LoginType type = LoginType.fromValue(loginType);
        boolean emergencyLogin = false;

        // A non-guest login while the stored session is a guest is treated as an emergency login.
        // It first runs LoginFlow in the bind scene and only starts the provider when that flow
        // continues.
        if (!type.equals(LoginType.GUEST)) {
            AccountStore store = new AccountStore(activity, channelId);
            LoginInfo loginInfo = store.loginInfoStore().getLoginInfo();
            if (loginInfo != null && LoginType.GUEST == loginInfo.loginType) {
                emergencyLogin = true;
            }
        }

        if (emergencyLogin) {
            new LoginFlow().start(activity, channelId, LoginScene.LOGIN_BIND, new LoginFlow.Callback2() {
                @Override
                public void onCancel() {
                    // Cancel and failure of the preceding flow both surface as 1002 and differ
                    // only in their message.
                    loginCallback.onFailure(1002, AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_error_cancel));
                }

                @Override
                public void onFailure(LoginError error) {
                    loginCallback.onFailure(1002, AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_channel_not_support));

                }

                @Override
                public void onContinue() {
                    try {
                        // startLogin throws when the provider cannot start; that is reported as
                        // 1002 with the not-supported message, the same as on the direct path
                        // below.
                        startLogin(activity, channelId, type, LoginScene.LOGIN_BIND, loginCallback);
                    } catch (IllegalArgumentException e) {
                        loginCallback.onFailure(1002, AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_channel_not_support));
                    }
                }
            });
        } else {
            try {
                startLogin(activity, channelId, type, LoginScene.LOGIN_BIND, loginCallback);
            } catch (IllegalArgumentException e) {
                String message = AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_channel_not_support);
                loginCallback.onFailure(1002, message);
            }
        }
    }

    public static void unbindChannel(final Activity activity, final String channelId, int loginType, final UnBindCallback unbindCallback) {
        AccountStore store = new AccountStore(activity, channelId);
        final LoginInfo loginInfo = store.loginInfoStore().getLoginInfo();
        // Same precondition as bindChannel, reported here as 3003; guest and unknown targets give
        // 3004.
        if (loginInfo == null || !loginInfo.isValid() || loginInfo.loginType == null ||
                loginInfo.boundAccountTypes == null || loginInfo.boundAccountTypes.isEmpty()) {
            unbindCallback.onFailure(3003, null);
            return;
        }

        final LoginType type = LoginType.fromValue(loginType);
        if (LoginType.GUEST == type || LoginType.UNKNOWN == type) {
            unbindCallback.onFailure(3004, AndroidUtils.getString(activity, R.string.netease_mpay_oversea__unbind_not_support));
            return;
        }

        // The unbind runs as a RefreshTask with the stored user id and token for the given type;
        // the callbacks below translate its outcome into UnBindCallback calls.
        new RefreshTask(activity, channelId, loginInfo.userId, loginInfo.token, type, new LoginCallback<RefreshResult>(activity, channelId, LoginScene.BIND_USER) {
            @Override
            public void onSuccess(RefreshResult result) {
                if (unbindCallback != null) {
                    // The returned user keeps the stored id, token and type, takes the device id
                    // as username (empty if there is none), and reports the bound types from the
                    // refresh result.
                    AccountDetail accountDetail = DeviceInfoStore.getInstance(activity, channelId).getDeviceInfo();
                    String username = accountDetail == null ? "" : accountDetail.id;
                    User user = new User(loginInfo.userId, loginInfo.loginToken, loginInfo.loginType.getValue(),
                            username, LoginType.toPublicTypes(result.getBoundAccountTypes()));
                    unbindCallback.onSuccess(user);
                }
            }

            @Override
            public void onUserCancelled(LoginError result) {
                if (unbindCallback != null) {
                    unbindCallback.onFailure(10001, result.message);
                }
            }

            @Override
            public void onLoginFailed(int errCode, LoginError result) {
                // The failure reaches the caller only after the user confirms the alert, with its
                // code mapped through mapErrorCode.
                Alerter.AlertDialogBuilder.cancellableDialog(activity,
                        result.message,
                        AndroidUtils.getString(activity, R.string.netease_mpay_oversea__confirm_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (unbindCallback != null) {
                                    int unBindErr = mapErrorCode(errCode);
                                    unbindCallback.onFailure(unBindErr, result.message);
                                }
                            }
                        }).show();
            }

            @Override
            public void onGuestLogin(String token, AccountInfo2 account) {
                if (unbindCallback != null) {
                    // Here the token argument fills the slot that onSuccess fills with the
                    // username.
                    unbindCallback.onSuccess(new User(account.userId, account.loginToken, account.accountType.getValue(), token, LoginType.toPublicTypes(account.boundAccountTypes)));
                }
            }

            @Override
            public void onCancelled(LoginError error) {
                if (unbindCallback != null) {
                    unbindCallback.onLogout();
                }
            }

            /**
             * onError相关错误码映射到api层
             */
            private int mapErrorCode(int errCode) {
                // Example: 10004 gives 3001; 10002, 10003 and 10005 give 3002; any other code
                // gives 3005.
                int apiCode = 3005;
                switch (errCode) {
                    case 10004:
                        apiCode = 3001;
                        break;

                    case 10002:
                    case 10003:
                    case 10005:
                        apiCode = 3002;
                        break;

                    default:
                        apiCode = 3005;
                        break;
                }
                return apiCode;
            }
        }).execute();
    }

    public static void autoLogin(final Activity activity, String extraParam, final MpayLoginCallback loginCallback) {
        final AccountStore store = new AccountStore(activity, extraParam);

        LoginInfo loginInfo = store.loginInfoStore().getLoginInfo();
        // Only a stored, unexpired login qualifies; otherwise 1006 with an empty message is
        // reported and the activity finishes.
        if (loginInfo != null && !loginInfo.isExpired()) {
            // With no token the stored info is refreshed and the stored login type is relaunched
            // in the auto-login scene; with a token the default login page is opened instead. Both
            // paths finish the calling activity.
            if (TextUtils.isEmpty(loginInfo.token)) {
                loginInfo.refresh();
                // The token itself is never logged, only three stars when one is present.
                Logger.log("new LoginInfo:\n" +
                        "uid:" + loginInfo.userId + "\n" +
                        "token:" + (TextUtils.isEmpty(loginInfo.token) ? "" : "***") + "\n" +
                        "type:" + loginInfo.loginType.name() + "\n" +
                        "account:" + loginInfo.account);

                try {
                    // finish runs only after startLogin returned; if startLogin throws, the
                    // activity stays open for the alert below.
                    startLogin(activity, extraParam, loginInfo.loginType, LoginScene.AUTO_LOGIN, loginCallback);
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                } catch (IllegalArgumentException e) {
                    // 该登录方式无法启动时提示登录过期
                    final LoginError error = new LoginError(1006,
                            SdkAvailability.getStringResource(activity, R.string.netease_mpay_oversea__login_expired));
                    Alerter.AlertDialogBuilder.fromLoginError(activity, error, new Alerter.DialogButtonCallback() {

                        @Override
                        public void onClick() {
                            // Clearing the ready flag makes isAutoLoginPending return false
                            // afterwards, so auto login is not tried again this session.
                            SdkManager.getSessionState().ready.set(false);
                            loginCallback.onFailure(1006, error.message);
                            if (activity != null && !activity.isFinishing()) {
                                activity.finish();
                            }
                        }

                    }).show();
                }
            } else {
                Logger.log("LoginInfo:\n" +
                        "uid:" + loginInfo.userId + "\n" +
                        "token:" + (TextUtils.isEmpty(loginInfo.token) ? "" : "***") + "\n" +
                        "type:" + loginInfo.loginType.name() + "\n" +
                        "account:" + loginInfo.account);
                TransmissionData.LoginData data = new TransmissionData.LoginData(extraParam, LoginScene.AUTO_LOGIN, loginCallback);
                DefaultLoginPage.launch(activity, data);

                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        } else {
            loginCallback.onFailure(1006, "");
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public static boolean isAutoLoginPending(Activity activity, String extra) {
        boolean autoLoginPending = false;
        AccountStore store = new AccountStore(activity, extra);

        LoginInfo loginInfo = store.loginInfoStore().getLoginInfo();
        if (loginInfo != null && !loginInfo.isExpired()) {
            // Pending needs both an unexpired stored login and the session ready flag; if either
            // is missing the result is false.
            autoLoginPending = SdkManager.getSessionState().ready.get();
        }
        return autoLoginPending;
    }

    public static boolean checkApiAuth(Activity activity, String channelId, int loginType, CheckApiAuthCallback apiAuthCallback) {
        // Both auth helpers delegate unchanged to ApiAuthDispatcher and return its result.
        return ApiAuthDispatcher.checkAuth(activity, channelId, loginType, apiAuthCallback);
    }

    public static boolean syncApiAuth(Activity activity, String channelId, int loginType, SyncApiAuthCallback apiAuthCallback) {
        return ApiAuthDispatcher.syncAuth(activity, channelId, loginType, apiAuthCallback);
    }

    public static void refreshLoginInfo(Activity activity, String channelId) {
        // The stored login is cleared only while the session is marked logged in; otherwise
        // nothing changes.
        if (SdkManager.getSessionState().loggedIn.get()) {
            AccountStore store = new AccountStore(activity, channelId);
            store.loginInfoStore().logout();
        }
    }

    private static boolean startLogin(Activity activity, String channelId, LoginType type, LoginScene loginType, MpayLoginCallback loginCallback) {
        // The scene passed in as loginType is packed together with the channel and the callback
        // into the data handed to the provider.
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(channelId, loginType, loginCallback);

        // A false result is never returned: a provider that cannot start becomes an
        // IllegalArgumentException, which loginChannel and autoLogin catch.
        if (!LoginLauncher.loginWithProvider(activity, type, loginData)) {
            throw new IllegalArgumentException();
        }

        return true;
    }
}
