/*
 * Public entry point that games call for login, binding, payment, feedback and role sync. Most
 * calls follow the same pattern: reject a null callback, ask SdkManager's session state whether
 * this action may start, and read the stored login and device data from an AccountStore built from
 * the activity and gameId. Login-style calls then wait for the game's config to load through
 * whenConfigLoaded before launching a page with a TransmissionData bundle. The constructor must
 * run first: it sets the activity and gameId used everywhere and initialises SdkManager.
 * updateConfig can later replace gameId for all later calls.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.mpay.oversea.channel.ActionType;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login2.LoginLauncher;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.RoleInfoCache;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.data.refresh.RefreshHelper;
import com.netease.mpay.oversea.data.refresh.SilentRefresher;
import com.netease.mpay.oversea.data.request.account.UrlRequest;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.login.task.LoginCallback;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.payment.PaymentOrderTask;
import com.netease.mpay.oversea.payment.order.PaymentResult;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.FeedbackTask;
import com.netease.mpay.oversea.task.ItemSyncTask;
import com.netease.mpay.oversea.task.RoleUploadTask;
import com.netease.mpay.oversea.task.api.RoleUploadResponse;
import com.netease.mpay.oversea.ui.BindChannelPage;
import com.netease.mpay.oversea.ui.DefaultLoginPage;
import com.netease.mpay.oversea.ui.LoginFlow;
import com.netease.mpay.oversea.ui.LoginHelper;
import com.netease.mpay.oversea.ui.StoragePermissionPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.WebLoginUi;
import com.netease.mpay.oversea.widget.Alerter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MpayOverseaApi {

    /**
     * Host activity used to launch every page and to open AccountStore; it may be null, so several
     * methods test it (and isFinishing) before use.
     */
    Activity activity;
    /**
     * Application context taken from the activity in the constructor, or null when no activity was
     * given; only updateConfig passes it on.
     */
    Context appContext;
    /**
     * Game id that keys every AccountStore lookup and page launch; set from the GameConfig in the
     * constructor and replaced by updateConfig.
     */
    String gameId;


    /**
     * Builds a readable log string, one entry per line, in the map's iteration order, with no
     * trailing newline. Example: {role_id=7, level=3} gives "【role_id】: 7" and "【level】: 3" joined
     * by '\n'. A null map yields the text "null".
     */
    private String formatMap(Map<String, String> map) {
        if (null == map) {
            return "" + map;
        }
        final StringBuilder sb = new StringBuilder();
        final Set<Map.Entry<String, String>> entries = map.entrySet();
        final Iterator<Map.Entry<String, String>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, String> entry = iterator.next();
            sb.append("【");
            sb.append(entry.getKey());
            sb.append("】");
            sb.append(':');
            sb.append(' ');
            sb.append(entry.getValue());
            if (iterator.hasNext()) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Unlike the other login calls, this one declares no checked exception: every Throwable,
     * including the one thrown for a null callback, is rethrown unchanged through sneakyThrow.
     */
    public void autoLogin(final MpayLoginCallback callback) {
        try {
            if (callback == null) {
                throw new Exception("LoginCallback is null");
            }
            // A refused action is reported through the callback as 1005 instead of being thrown,
            // so the caller still gets one answer.
            if (!SdkManager.getSessionState().isEnterAllowed(ActionType.AUTO_LOGIN)) {
                callback.onFailure(1005, "you have already called autoLogin().");
                return;
            }

            // The listener has two onLoginSuccess overloads. The LoginInfo one starts a
            // SilentRefresher for the fresh session. The User one first syncs item data through
            // sendReceiptInfo and only then tells the game.
            final TransmissionData.LoginData data = new TransmissionData.LoginData(gameId, LoginScene.AUTO_LOGIN, new DefaultLoginPage.LoginResultListener() {
                @Override
                public void onLoginSuccess(LoginInfo loginInfo) {
                    SilentRefresher silentRefresher = new SilentRefresher(activity, gameId, loginInfo);
                    silentRefresher.refresh();
                }

                @Override
                public void onLoginSuccess(User user) {
                    // Passing null for both the order id and the extras makes sendReceiptInfo sync
                    // with no order; it does nothing if no valid login is stored.
                    sendReceiptInfo(null, null);
                    callback.onLoginSuccess(user);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    callback.onFailure(errorCode, errorMessage);
                }

                @Override
                public void onUserLogout() {
                    callback.onUserLogout();
                }

                @Override
                public void onDialogFinish(User user) {
                    callback.onDialogFinish(user);
                }
            });
            // The login page opens only after SdkManager has loaded the config; a load failure
            // goes to callback.onFailure and the page is never opened.
            whenConfigLoaded(callback, new Runnable() {
                @Override
                public void run() {
                    LoginLauncher.openMpayLogin(activity, data);
                }
            });
        } catch (Throwable err) {
            // Returns nothing in practice: sneakyThrow always throws. The throw keyword only
            // satisfies the compiler.
            throw sneakyThrow(err);
        }
    }

    /**
     * Binding needs a live activity, but only when the session allows API_BIND; a refused call
     * answers 1005 without checking the activity.
     */
    public void bind(final int bindChannel, final MpayBindCallback callback) throws Exception {
        if (callback == null) {
            throw new Exception("MpayBindCallback is null");
        }
        if (SdkManager.getSessionState().isEnterAllowed(ActionType.API_BIND)) {
            if (activity == null || activity.isFinishing()) {
                throw new Exception("Activity is null or Activity is finishing");
            }
            // All three conditions must hold before the permission page is shown: the feature is
            // enabled, it was not checked before in the stored settings, and
            // WRITE_EXTERNAL_STORAGE is not yet granted.
            if (SdkManager.getInstance().isStoragePermissionRequired() && !SdkManager.getSettings().storagePermissionChecked && !AndroidUtils.hasPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                StoragePermissionPage.start(activity, gameId, new StoragePermissionPage.PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        // The bind goes ahead whether or not permission was granted; the page only
                        // gives the user the chance to grant it.
                        LoginHelper.bindChannel(activity, gameId, bindChannel, callback);
                    }
                });
                // Without this return, the bind below would also run at once, and the channel
                // would be bound twice.
                return;
            }
            LoginHelper.bindChannel(activity, gameId, bindChannel, callback);
        } else {
            callback.onFailure(1005, "you have already called bind().");
        }
    }

    public void channelLogin(int channelId, final MpayLoginCallback callback) throws Exception {
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (!SdkManager.getSessionState().isEnterAllowed(ActionType.CHANNEL_LOGIN)) {
            callback.onFailure(1005, "you have already called channelLogin().");
            return;
        }
        // Unknown channel ids are rejected with 1002 and a localised message before any config
        // loading starts.
        final LoginType loginType = LoginType.fromValue(channelId);
        if (LoginType.UNKNOWN == loginType) {
            callback.onFailure(1002, AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_channel_not_support));
            return;
        }
        whenConfigLoaded(callback, new Runnable() {
            @Override
            public void run() {
                startChannelLogin(loginType, callback);
            }
        });
    }

    /**
     * A bind step is needed only when the target channel is not GUEST and the stored login is a
     * GUEST one. Example: stored GUEST, target another channel: LoginFlow asks first. Stored
     * non-guest or nothing stored: login starts at once. Both paths use the LOGIN_BIND scene.
     */
    private void startChannelLogin(final LoginType loginType, final MpayLoginCallback callback) {
        boolean needBind = !loginType.equals(LoginType.GUEST);
        if (needBind) {
            LoginInfo loginInfo = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
            needBind = null != loginInfo && LoginType.GUEST == loginInfo.loginType;
        }
        if (needBind) {
            new LoginFlow().start(activity, gameId, LoginScene.LOGIN_BIND, new LoginFlow.Callback2() {
                @Override
                public void onCancel() {
                    // A cancel in the bind prompt is reported as 1002 with the localised cancel
                    // text; the channel login is not started.
                    callback.onFailure(1002, AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_error_cancel));
                }

                @Override
                public void onContinue() {
                    TransmissionData.LoginData data = new TransmissionData.LoginData(
                            gameId,
                            LoginScene.LOGIN_BIND,
                            callback);
                    // Same launch as the direct branch below, deferred until the user chooses to
                    // continue.
                    LoginLauncher.login(activity, loginType, data);
                }

                @Override
                public void onFailure(LoginError err) {
                    // Any LoginError from the flow is reported as 1002 with the
                    // channel-not-supported message, whatever the error held.
                    callback.onFailure(1002, AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_channel_not_support));
                }
            });
        } else {
            TransmissionData.LoginData data = new TransmissionData.LoginData(
                    gameId,
                    LoginScene.LOGIN_BIND,
                    callback);
            LoginLauncher.login(activity, loginType, data);
        }
    }

    public void enableDebugMode(boolean enable) {
        SdkManager.getInstance().setDebugMode(enable);
    }

    public void enablePermissionRetry(boolean enable) {
        SdkManager.getInstance().setLogEnabled(enable);
    }

    public void enableRequestSdcardPermission(boolean enable) {
        SdkManager.getInstance().setStoragePermissionRequired(enable);
    }

    /**
     * Unlike login, this call does not wait for config loading. It needs a stored device id and a
     * valid login, and answers 1006 with an empty message otherwise.
     */
    public void generateMigrateCode(final MpayLoginCallback callback) throws Exception {
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (!SdkManager.getSessionState().isEnterAllowed(ActionType.GENERATE_MIGRATE_CODE)) {
            callback.onFailure(1005, "you have already called generateMigrateCode().");
            return;
        }

        // Two separate AccountStore instances are built, one for device details and one for login
        // info, both keyed by the current activity and gameId.
        AccountDetail accountDetail = new AccountStore(activity, gameId).accountDetailStore().getDeviceInfo();
        final LoginInfo loginInfo = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
        if (null == accountDetail || TextUtils.isEmpty(accountDetail.id) || null == loginInfo || !loginInfo.isValid()) {
            callback.onFailure(1006, "");
            return;
        }
        // The web page URL is built from the stored device id and the logged-in user id; the page
        // reports its result straight to the given callback.
        final String url = UrlRequest.MigrateCodeRequest.requestUrl(activity, gameId, accountDetail.id, loginInfo.userId);
        final TransmissionData.WebData data = new TransmissionData.WebData(
                gameId,
                LoginScene.DYNAMIC_WEB,
                url,
                "",
                callback);
        WebLoginUi.start2(activity, data);
    }

    /**
     * Returns null when the activity is null or finishing, when no login is stored or it was
     * cleared, or when device details or their id are missing. It tests the cleared flag, not
     * isValid(), so the returned token is not checked here.
     */
    public User getCurrentUser() {
        if (activity != null) {
            if (activity.isFinishing()) {
                return null;
            }
            AccountDetail accountDetail = new AccountStore(activity, gameId).accountDetailStore().getDeviceInfo();
            LoginInfo loginInfo = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
            if (loginInfo != null && !loginInfo.cleared && accountDetail != null) {
                if (accountDetail.id == null) {
                    return null;
                }
                // Bound account types are mapped to their public values before being handed to the
                // game.
                return new User(loginInfo.userId, loginInfo.loginToken, loginInfo.loginType.getValue(), accountDetail.id, LoginType.toPublicTypes(loginInfo.boundAccountTypes));
            }
        }
        return null;
    }

    /**
     * Reads the stored login type straight from AccountStore, with no check on the activity.
     */
    public int getLastLoginType() {
        return new AccountStore(activity, gameId).loginInfoStore().getLoginType().getValue();
    }

    /**
     * Delegates to LoginHelper and returns its answer directly; the callback receives the
     * credentials.
     */
    public boolean getThirdPartyCredentials(int channelId, SyncApiAuthCallback callback) {
        return LoginHelper.syncApiAuth(activity, gameId, channelId, callback);
    }

    public boolean isThirdPartyAuthValid(int channelId, CheckApiAuthCallback callback) {
        return LoginHelper.checkApiAuth(activity, gameId, channelId, callback);
    }

    /**
     * Same as autoLogin except for the LOGIN scene and the openMpayActivity launcher; this one
     * declares a checked exception for a null callback.
     */
    public void login(final MpayLoginCallback callback) throws Exception {

        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        if (!SdkManager.getSessionState().isEnterAllowed(ActionType.LOGIN)) {
            callback.onFailure(1005, "you have already called login().");
            return;
        }

        final TransmissionData.LoginData data = new TransmissionData.LoginData(gameId, LoginScene.LOGIN, new DefaultLoginPage.LoginResultListener() {
            @Override
            public void onLoginSuccess(LoginInfo loginInfo) {
                SilentRefresher silentRefresher = new SilentRefresher(activity, gameId, loginInfo);
                silentRefresher.refresh();
            }

            @Override
            public void onLoginSuccess(User user) {
                sendReceiptInfo(null, null);
                callback.onLoginSuccess(user);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }

            @Override
            public void onUserLogout() {
                callback.onUserLogout();
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }
        });
        whenConfigLoaded(callback, new Runnable() {
            @Override
            public void run() {
                LoginLauncher.openMpayActivity(activity, data);
            }
        });
    }

    /**
     * A login starts once the game's config is loaded (SdkManager.login); a failure to load it
     * reaches the callback.
     */
    private void whenConfigLoaded(final MpayLoginCallback callback, Runnable login) throws Exception {
        // Only failures are wired to the game's callback. On success SdkManager runs the given
        // Runnable, and the page it opens reports the login result.
        SdkManager.getInstance().login(activity, gameId, new SdkManager.AppCallback() {
            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }, login);
    }

    /**
     * Logout loads the config first and then refreshes the stored login info through LoginHelper.
     * Config failures and exceptions are swallowed, so logout never throws and never reports an
     * outcome.
     */
    public void logout() {

        try {
            SdkManager.getInstance().login(activity, gameId, new SdkManager.AppCallback() {
                @Override
                public void onFailure(int code, String description) {
                }
            }, new Runnable() {
                @Override
                public void run() {
                    LoginHelper.refreshLoginInfo(activity, gameId);
                }
            });
        } catch (Exception exception) {
            // do nothing
        }
    }

    public void migrateCodeLogin(MpayLoginCallback callback) throws Exception {

        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        if (!SdkManager.getSessionState().isEnterAllowed(ActionType.INHERIT_LOGIN)) {
            callback.onFailure(1005, "you have already called migrateCodeLogin().");
            return;
        }

        // The web data carries no URL or extra value; LoginLauncher.openWeb works from the
        // INHERIT_LOGIN scene alone.
        final TransmissionData.WebData data = new TransmissionData.WebData(gameId, LoginScene.INHERIT_LOGIN, null, null, callback);
        whenConfigLoaded(callback, new Runnable() {
            @Override
            public void run() {
                LoginLauncher.openWeb(activity, data);
            }
        });
    }

    /**
     * Needs a valid stored login. Without one, an alert is shown, and the 1003 failure reaches the
     * game only when the user taps the dialog button. No config loading is awaited.
     */
    public void openBindCenter(final MpayLoginCallback callback) throws Exception {

        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (!SdkManager.getSessionState().isEnterAllowed(ActionType.OPEN_BIND_CENTER)) {
            callback.onFailure(1005, "you have called openBindCenter().");
            return;
        }
        final TransmissionData.LoginDataWithUI data;
        final LoginInfo loginInfo = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
        // Held in a final local so the dialog button callback can read its message.
        final LoginError err;
        if (null == loginInfo || !loginInfo.isValid()) {
            err = new LoginError(1003,
                    SdkAvailability.getStringResource(activity, R.string.netease_mpay_oversea__bind_error_required_login)
            );
            Alerter.AlertDialogBuilder.fromLoginError(activity, err, new Alerter.DialogButtonCallback() {
                @Override
                public void onClick() {
                    callback.onFailure(1003, err.message);
                }
            }).show();
        } else {
            data = new TransmissionData.LoginDataWithUI(gameId, LoginScene.BIND_USER, true, callback);
            BindChannelPage.launch(activity, data);
        }
    }

    /**
     * Returns silently when the activity is null or finishing. A null callback is allowed and only
     * means no failure is reported when no valid login is stored.
     */
    public void openFeedback(FeedbackCallback callback) {

        if (activity != null) {
            if (activity.isFinishing()) {
                return;
            }
            LoginInfo loginInfo = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
            if (loginInfo != null && loginInfo.isValid()) {
                TransmissionData.FeedbackData data = new TransmissionData.FeedbackData(gameId, callback);
                LoginLauncher.openFeedback(activity, data);
            } else {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }
    }

    /**
     * The session gate checks OPEN_USER_CENTER before the user center opens, with the user-center
     * scene and the UI flag set to true.
     */
    public void openUserCenter(final MpayLoginCallback callback) throws Exception {

        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (!SdkManager.getSessionState().isEnterAllowed(ActionType.OPEN_USER_CENTER)) {
            callback.onFailure(1005, "you have called presentAccountSwitch().");
            return;
        }

        TransmissionData.LoginDataWithUI data = new TransmissionData.LoginDataWithUI(gameId, LoginScene.USER_CENTER, true, callback);
        LoginLauncher.openLoginWithUi(activity, data);
    }

    /**
     * Outcomes go through onPaymentFinish codes only. 2003: the session refuses PAY. 2001: the
     * request is invalid, the order fails, or no pay URL comes back. 2004: no valid login or
     * device details, a cancel, or a guest-login result.
     */
    public void pay(PaymentRequest request, final PaymentCallback callback) throws Exception {
        if (callback == null) {
            throw new Exception("PaymentCallback is null");
        }
        if (!SdkManager.getSessionState().isEnterAllowed(ActionType.PAY)) {
            callback.onPaymentFinish(2003);
            return;
        }
        if (request == null || !request.isValid()) {
            callback.onPaymentFinish(2001);
            return;
        }
        LoginInfo loginInfo = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
        if (loginInfo == null || !loginInfo.isValid()) {
            callback.onPaymentFinish(2004);
            return;
        }
        AccountDetail accountDetail = new AccountStore(activity, gameId).accountDetailStore().getDeviceInfo();
        if (accountDetail == null) {
            callback.onPaymentFinish(2004);
            return;
        }
        // The order is created on the server from the stored device id, the login and every
        // request field. The payment page opens only after this task succeeds.
        PaymentOrderTask orderTask = new PaymentOrderTask(
                activity,
                gameId,
                accountDetail.id,
                loginInfo,
                request.payMethod,
                request.currency,
                request.orderId,
                request.goodsId,
                request.goodsName,
                request.goodsCount,
                request.price,
                request.orderInfo,
                new LoginCallback<PaymentResult>(activity, gameId, LoginScene.PAYMENT) {
                    @Override
                    public void onFailure(int errorCode, LoginError err) {
                        callback.onPaymentFinish(2001);
                    }

                    @Override
                    public void onCancelled(LoginError err) {
                        callback.onPaymentFinish(2004);
                    }

                    @Override
                    public void onSuccess(PaymentResult result) {
                        // Only a non-empty payUrl leads to the payment page, which then reports
                        // the final result to the same callback.
                        if (result != null && !TextUtils.isEmpty(result.payUrl)) {
                            LoginLauncher.startPayment(activity, gameId, result.payUrl, callback);
                        } else {
                            callback.onPaymentFinish(2001);
                        }
                    }

                    @Override
                    public void onGuestLogin(String obj, AccountInfo2 accountInfo2) {
                        callback.onPaymentFinish(2004);
                    }

                    @Override
                    public void onLoginFailed(int errorCode, LoginError err) {
                        callback.onPaymentFinish(2001);
                    }

                    @Override
                    public void onUserCancelled(LoginError err) {
                        callback.onPaymentFinish(2004);
                    }
                });
        orderTask.execute();
    }

    /**
     * The OPEN_SWITCH_CENTER gate is checked before the account-switch dialog opens.
     */
    public void presentAccountSwitch(MpayLoginCallback callback) throws Exception {
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (!SdkManager.getSessionState().isEnterAllowed(ActionType.OPEN_SWITCH_CENTER)) {
            callback.onFailure(1005, "you have already called presentAccountSwitch().");
            return;
        }
        TransmissionData.LoginDataWithUI data = new TransmissionData.LoginDataWithUI(gameId, LoginScene.SWITCH_ACCOUNT, true, callback);
        LoginLauncher.openUiDialog(activity, data);
    }

    /**
     * The gate checks the AUTO_LOGIN action, and a refusal is reported before the activity is
     * checked. Refresh runs only when the session has already loaded the config and some login
     * info is stored; its validity is not checked.
     */
    public void refresh(RefreshCallback callback) throws Exception {
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (!SdkManager.getSessionState().isEnterAllowed(ActionType.AUTO_LOGIN)) {
            callback.onFailure();
            return;
        }
        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }

        LoginInfo info = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
        if (SdkManager.getSessionState().isConfigLoaded() && info != null) {
            RefreshHelper helper = new RefreshHelper(activity);
            helper.refresh(callback);
        } else {
            callback.onFailure();
        }
    }

    public boolean reset() {

        return false;
    }

    public void setLanguage(GameLanguage language) {
        SdkManager.getInstance().setLanguage(language);
    }

    /**
     * Item sync needs a valid stored login and returns ItemSyncTask.sync()'s result. Otherwise it
     * logs and returns false.
     */
    private boolean sendReceiptInfo(String orderId, HashMap<String, String> extra) {
        LoginInfo loginInfo = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
        if (loginInfo != null && loginInfo.isValid()) {
            final ItemSyncTask itemSyncTask = new ItemSyncTask(activity, gameId, loginInfo, orderId, extra);
            return itemSyncTask.sync();
        } else {
            Logger.log("Enter setReceiptInfo, user has logout");
            return false;
        }
    }

    /**
     * Returns false without syncing when the activity is null, extras are null or empty, or
     * deviceId is empty; otherwise it returns the sync result.
     */
    public boolean setReceiptInfo(String deviceId, HashMap<String, String> extra) {
        if (activity == null) {
            return false;
        }
        if (extra == null || extra.isEmpty()) {
            return false;
        }
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        return sendReceiptInfo(deviceId, extra);
    }

    public void setSkinPath(String path) {
        SdkManager.getInstance().setExtraParam(path);
    }

    /**
     * No session gate here. The same storage-permission check as bind may show the permission page
     * first, and the answer is computed afterwards whatever the user chose.
     */
    public void shouldAutoLogin(final CheckAutoLoginCallback callback) throws Exception {
        if (callback == null) {
            throw new Exception("CheckAutoLoginCallback is null");
        }
        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");

        }
        if (SdkManager.getInstance().isStoragePermissionRequired() && !SdkManager.getSettings().storagePermissionChecked && !AndroidUtils.hasPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            StoragePermissionPage.start(activity, gameId, new StoragePermissionPage.PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    boolean isAutoLogin = LoginHelper.isAutoLoginPending(activity, gameId);
                    callback.shouldAutoLogin(isAutoLogin);
                }
            });
        } else {
            callback.shouldAutoLogin(LoginHelper.isAutoLoginPending(activity, gameId));
        }
    }

    /**
     * Uploads role data only when it changed since the last upload. Invalid input, a serialization
     * error, a logged-out state or a user mismatch all return silently, with no callback.
     */
    public void syncRoleInfo(String userId, Map<String, String> roleInfo) {
        if (activity == null) {
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (roleInfo == null || roleInfo.isEmpty()) {
            return;
        }
        Logger.log("Enter syncRoleInfo \n" + formatMap(roleInfo));
        // Null when the map has no "role_id" entry; the whole map is still uploaded as JSON.
        final String roleId = roleInfo.get("role_id");
        final String data;
        final String hash;
        try {
            // The map is serialised to JSON and its bytes are digested and encoded. Equal maps
            // give the same hash as long as key order is the same.
            data = (new JSONObject(roleInfo)).toString();
            // 角色信息未变化时不重复上报
            hash = ByteCodec.encode(ByteCodec.digest(data.getBytes()));
            // RoleInfoCache.infoHash is a static field, so all instances share one record of the
            // last role data uploaded.
            if (RoleInfoCache.infoHash.equals(hash)) {
                return;
            }
        } catch (Exception err) {
            Logger.logError(err);
            return;
        } catch (OutOfMemoryError err) {
            Logger.logError(err);
            return;
        } catch (Throwable ignored) {
            return;
        }
        final LoginInfo loginInfo = new AccountStore(activity, gameId).loginInfoStore().getLoginInfo();
        if (loginInfo == null || !loginInfo.isValid()) {
            Logger.log("Enter syncRoleInfo, user has logout");
            return;
        }
        // Data for a different user than the stored login is dropped, and the cache is left as it
        // was.
        if (!loginInfo.userId.equals(userId)) {
            return;
        }
        // Cached only once the checks pass, so a rejected call does not mark its data as sent. An
        // empty hash is stored as "NONE". The cached value is therefore never empty.
        RoleInfoCache.infoHash = TextUtils.isEmpty(hash) ? "NONE" : hash;
        // The upload result only feeds debug dialogs and logs; the game gets no callback either
        // way.
        final RoleUploadTask roleUploadTask = new RoleUploadTask(activity, gameId, loginInfo, roleId, data, new RoleUploadTask.UploadCallback() {
            private void showDialog(String title, String msg) {
                Logger.log("*****************");
                // The dialog appears only in sandbox mode, with an activity, on the main thread.
                // Otherwise only the separator lines are logged.
                if (SdkManager.getInstance().isSandbox() && null != activity && Looper.myLooper() == Looper.getMainLooper()) {
                    Alerter.AlertDialogBuilder.cancellableDialog(activity, title + "\n" + msg,
                            activity.getString(R.string.netease_mpay_oversea__confirm_sure),
                            null).show();
                }
                Logger.log("*****************");
            }

            @Override
            public void onSuccess(RoleUploadResponse result, String msg) {
                if (null != result) {
                    // The response data is shown in the same labelled layout that formatMap builds
                    // for logs.
                    showDialog(msg, formatMap(result.data));
                }
            }

            @Override
            public void onError(int code, String msg, String tip) {
                showDialog(tip, msg);
            }
        });
        roleUploadTask.execute();
    }

    /**
     * Same shape as bind, including the storage-permission step, but a refused session answers
     * 3005.
     */
    public void unBind(final int channelId, final UnBindCallback callback) throws Exception {
        if (callback == null) {
            throw new Exception("UnBindCallback is null");
        }
        if (SdkManager.getSessionState().isEnterAllowed(ActionType.UNBIND)) {
            if (activity == null || activity.isFinishing()) {
                throw new Exception("Activity is null or Activity is finishing");
            }
            if (SdkManager.getInstance().isStoragePermissionRequired()
                    && !SdkManager.getSettings().storagePermissionChecked
                    && !AndroidUtils.hasPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                StoragePermissionPage.start(activity, gameId, new StoragePermissionPage.PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        LoginHelper.unbindChannel(activity, gameId, channelId, callback);
                    }
                });
            } else {
                LoginHelper.unbindChannel(activity, gameId, channelId, callback);
            }
        } else {
            callback.onFailure(3005, "you have already called unbind().");
        }
    }

    /**
     * A null config is ignored. Otherwise the new gameId applies to every later call, and
     * SdkManager gets the application context saved at construction.
     */
    public void updateConfig(GameConfig config) {
        if (config == null) {
            return;
        }
        this.gameId = config.gameId;
        SdkManager.getInstance().applyConfig(appContext, config);
    }

    public MpayFeedbackResult uploadEmail(final String text, final String logFile) {
        // Returns whatever FeedbackTask.submitFeedback gives back for the current activity and
        // gameId.
        return FeedbackTask.submitFeedback(activity, gameId, text, logFile);
    }

    /**
     * The config must not be null, since its gameId is read directly. A null activity is accepted
     * and leaves appContext null, but most later calls rely on the activity.
     */
    public MpayOverseaApi(Activity activity, String appKey, GameConfig config) {
        this.activity = activity;
        appContext = null != activity ? activity.getApplicationContext() : null;
        gameId = config.gameId;
        Logger.log("reset: logout:init");
        SdkManager.getInstance().init(activity, appKey, config);
    }

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
