/*
 * Wraps the LGCoreLite API for login and credential checks. Each public entry point first calls
 * initSdk and reports a failure code if init has not succeeded. SDK results reach LoginListener
 * and SocialGraphCallback, which do not call callers directly; they post messages to the singleton
 * CallbackDispatcher. That handler runs on the main looper and drains, in order, every queued
 * LoginCallback or AuthValidCallback. Callers must therefore queue their callback before issuing
 * the SDK call, and each method here does so.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.linecorp.lgcorelite.LGCoreLiteAPIFactory;
import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGInitState;
import com.linecorp.lgcorelite.state.LGLoginState;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.WindowLoginUi;
import com.netease.mpay.oversea.util.Logger;

import java.util.ArrayList;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

public class LineGameSdk implements LoginProvider {
    private final String logLevel = "HIGH";
    private final String environment = "REAL";
    /**
     * Outcome of the last init attempt. It stays UNKNOWN until initSdk runs, and every method that
     * checks for SUCCESS shares it.
     */
    private LGInitState initState = LGInitState.UNKNOWN;

    @Override
    public void logout2() {
        clearAuthInfo();
    }

    /**
     * Stored credentials are deleted only when an API instance already exists, so logging out
     * before any init does nothing.
     */
    private void clearAuthInfo() {
        //清理登录数据
        if (LGCoreLiteAPIFactory.getInstance() != null) {
            LGCoreLiteAPIFactory.getInstance().deleteAuthInfo();
        }
    }

    /**
     * Re-initializes whenever the last attempt did not succeed or no instance exists; once init
     * has succeeded, later calls do nothing. Any exception thrown while creating or initializing
     * records FAIL instead of propagating, so callers only need to check initState.
     */
    public void initSdk(Activity activity) {
        if (LGInitState.SUCCESS != initState || LGCoreLiteAPIFactory.getInstance() == null) {
            try {
                // The LoginListener given here receives the results of every later login call on
                // this instance.
                LGCoreLiteAPIFactory.createInstance(activity, SdkAvailability.getLineGameAppId(activity), logLevel, environment, new LoginListener());
                initState = LGCoreLiteAPIFactory.getInstance().init();
            } catch (Exception e) {
                initState = LGInitState.FAIL;
            }
            Logger.log("lgInitState:" + initState.getCode());
        }
    }

    /**
     * Reports 300 with true when the stored credentials are valid. It reports 303 with false when
     * they are invalid, and also when init fails; invalid credentials are deleted as well.
     */
    public void checkAuthValid(Activity activity, final CheckApiAuthCallback callback) {
        initSdk(activity);

        if (LGInitState.SUCCESS != initState) {
            callback.isAuthValid(303, false);
            return;
        }
        // The callback is queued before isAuthValid is issued, so the MSG_AUTH_VALID message that
        // SocialGraphCallback posts finds it.
        CallbackDispatcher.getInstance().addAuthCallback(new AuthValidCallback() {
            @Override
            public void onAuthValid(boolean isValid) {
                // 返回结果为不可用时，建议调用清理登录数据接口
                if (!isValid) {
                    LGCoreLiteAPIFactory.getInstance().deleteAuthInfo();
                }
                int code = isValid ? 300 : 303;
                if(callback != null){
                    callback.isAuthValid(code, isValid);
                }
            }
        });
        //验证登录状态 Verify Line Game login credentials
        //包含登录数据的清理 Include the cleanup of the Invalid Line Game login credentials
        LGCoreLiteAPIFactory.getInstance().isAuthValid(new SocialGraphCallback());
    }

    /**
     * Checks the stored credentials first and starts an interactive login only when they are
     * valid; invalid credentials or an init failure give LOGIN_FAILED. The inner callback turns an
     * empty token into a failure and replaces any SDK failure with a plain LOGIN_FAILED, dropping
     * its error code.
     */
    public void login3(Activity activity, final LoginCallback callback) {
        initSdk(activity);

        if (LGInitState.SUCCESS != initState) {
            //登录失败
            if (callback != null) {
                callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
            }
            return;
        }
        CallbackDispatcher.getInstance().addAuthCallback(new AuthValidCallback() {
            @Override
            public void onAuthValid(boolean isValid) {
                if (isValid) {
                    // Queued from inside the auth result, which runs on the main looper, and
                    // before login is called, so the login result message finds it.
                    CallbackDispatcher.getInstance().addLoginCallback(new LoginCallback() {
                        @Override
                        public void onFailure(LoginFailure loginFailure) {
                            Logger.log("Line Game:onFailure:" + (loginFailure != null ? loginFailure.kind : "unknown"));
                            if (callback != null) {
                                callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
                            }
                        }

                        @Override
                        public void onSuccess(final String uid, final String token) {
                            Logger.log("Line Game:onSuccess, uid:" + uid);

                            if (callback == null) {
                                return;
                            }
                            if (TextUtils.isEmpty(token)) {
                                callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
                                return;
                            }
                            callback.onSuccess(uid, token);
                        }
                    });
                    LGCoreLiteAPIFactory.getInstance().login(activity);
                } else {
                    //登录失败
                    if (callback != null) {
                        callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
                    }
                }
            }
        });

        //验证登录状态 Verify Line Game login credentials
        //包含登录数据的清理 Include the cleanup of the Invalid Line Game login credentials
        LGCoreLiteAPIFactory.getInstance().isAuthValid(new SocialGraphCallback());
    }

    /**
     * The caller's callback goes straight to the dispatcher, so it receives the uid and token as
     * delivered, including an empty token. It also receives failures that carry the SDK error
     * code.
     */
    @Override
    public void login2(Activity activity, WindowLoginUi loginUi, boolean fastLogin, final LoginCallback callback) {
        initSdk(activity);

        if (LGInitState.SUCCESS != initState) {
            //登录失败
            if (callback != null) {
                callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
            }
            return;
        }
        CallbackDispatcher.getInstance().addLoginCallback(callback);
        LGCoreLiteAPIFactory.getInstance().login(activity);
    }

    /**
     * Logs in and accepts the result only if the returned uid is one of expectedUid's ids; codes:
     * 205 empty expectedUid, 204 init or login failure or empty uid, 203 uid mismatch.
     */
    public void syncAuth(Activity activity, final String expectedUid, final SyncApiAuthCallback syncCallback) {
        if (TextUtils.isEmpty(expectedUid)) {
            //登录失败
            if (syncCallback != null) {
                syncCallback.onFailure(205);
            }
            return;
        }
        initSdk(activity);

        if (LGInitState.SUCCESS != initState) {
            //登录失败
            syncCallback.onFailure(204);
            return;
        }
        // Every failure this callback reports also deletes the stored credentials, so a rejected
        // or mismatched account is not reused by a later check.
        CallbackDispatcher.getInstance().addLoginCallback(new LoginCallback() {
            @Override
            public void onFailure(LoginFailure loginFailure) {
                Logger.log("Line Game:onFailure:" + (loginFailure != null ? loginFailure.kind : "unknown"));
                LGCoreLiteAPIFactory.getInstance().deleteAuthInfo();

                if (syncCallback != null) {
                    syncCallback.onFailure(204);
                }
            }

            @Override
            public void onSuccess(final String uid, final String token) {
                Logger.log("Line Game:onSuccess, uid:" + uid);
                if (syncCallback == null) {
                    return;
                }
                if (TextUtils.isEmpty(uid)) {
                    LGCoreLiteAPIFactory.getInstance().deleteAuthInfo();
                    syncCallback.onFailure(204);
                    return;
                }

                // The uid must exactly match one of the ids in expectedUid.
                if (LoginInfo.containsId(expectedUid, uid)) {
                    syncCallback.onSuccess(uid, token);
                } else {
                    LGCoreLiteAPIFactory.getInstance().deleteAuthInfo();
                    syncCallback.onFailure(203);
                }

            }
        });
        LGCoreLiteAPIFactory.getInstance().login(activity);
    }

    /**
     * Only the auth-validity result is acted on; the friend, profile and message results are only
     * logged.
     */
    private static class SocialGraphCallback implements LGCoreLiteSocialGraphListener {
        @Override
        public void onGetMyFriendsAsyncComplete(int status, String statusMessage, Users friends) {
            Logger.log("Line Game:status:" + status + ", statusMessage:" + statusMessage);
        }

        @Override
        public void onGetMyGameFriendsAsyncComplete(int status, String statusMessage, Users friends) {
            Logger.log("Line Game:status:" + status + ", statusMessage:" + statusMessage);
        }

        @Override
        public void onGetMyNonGameFriendsAsyncComplete(int status, String statusMessage, Users friends) {
            Logger.log("status:" + status + ", statusMessage:" + statusMessage);
        }

        @Override
        public void onGetMyProfileAsyncComplete(int status, String statusMessage, Profile profile) {
            Logger.log("Line Game:status:" + status + ", statusMessage:" + statusMessage);
        }

        @Override
        public void onGetProfilesAsyncComplete(int status, String statusMessage, Users friends) {
            Logger.log("Line Game:status:" + status + ", statusMessage:" + statusMessage);
        }

        /**
         * Method invoked when isAuthValid is called.
         *
         * @param status        the status of API
         * @param statusMessage the statusMessage of API
         * @param isValid       Whether LINE Sign in is available
         */
        @Override
        public void onIsAuthValidAsyncComplete(int status, String statusMessage, boolean isValid) {
            Logger.log("status:" + status + ", statusMessage:" + statusMessage + ", isValid:" + isValid);

            // Forwarded through the dispatcher so AuthValidCallbacks run on the main looper. arg2
            // carries validity as 1 or 0, and arg1 carries the SDK status.
            Message message = CallbackDispatcher.getInstance().obtainMessage();
            message.what = CallbackDispatcher.MSG_AUTH_VALID;
            message.arg1 = status;
            message.arg2 = isValid ? 1 : 0;
            message.obj = statusMessage;
            message.sendToTarget();
        }

        @Override
        public void onSendMessageAsyncComplete(int status, String statusMessage) {
            Logger.log("Line Game:status:" + status + ", statusMessage:" + statusMessage);
        }
    }


    /**
     * Turns each SDK login outcome into one dispatcher message. Success needs a SUCCESS state,
     * non-null login data and a non-empty access token; anything else becomes MSG_LOGIN_FAILED,
     * with the error code when there is one.
     */
    private static class LoginListener implements LGCoreLiteListener {

        /**
         * onLoginResult
         *
         * @param status    {@link LGLoginState}
         * @param authToken {@link LGLoginData}
         * @param errRes    {@link LGErrorResponse}
         */
        @Override
        public void onLoginResult(LGLoginState status, LGLoginData authToken, LGErrorResponse errRes) {
            Logger.log("Line Game:status:" + status.getCode());
            Message message = CallbackDispatcher.getInstance().obtainMessage();
            if (status == LGLoginState.SUCCESS && authToken != null) {
                String accessToken = authToken.accessToken();
                Logger.log("Line Game:success");
                if (!TextUtils.isEmpty(accessToken)) {
                    // The whole login data object travels in obj, and the handler reads both the
                    // mid and the access token from it.
                    message.obj = authToken;
                    message.what = CallbackDispatcher.MSG_LOGIN_SUCCESS;
                } else {
                    message.what = CallbackDispatcher.MSG_LOGIN_FAILED;
                    // arg1 keeps its default when the SDK gives no error response.
                    if (errRes != null) {
                        message.arg1 = errRes.code();
                    }
                }
            } else {
                message.what = CallbackDispatcher.MSG_LOGIN_FAILED;
                if (errRes != null) {
                    message.arg1 = errRes.code();
                }
            }

            message.sendToTarget();
        }

        /**
         * A retry request ends the pending login: waiting callbacks get a plain LOGIN_FAILED.
         */
        @Override
        public void onRetryLogin() {
            Message message = CallbackDispatcher.getInstance().obtainMessage();
            message.what = CallbackDispatcher.MSG_LOGIN_RETRY;
            message.sendToTarget();
        }
    }

    /**
     * Receives the result of a credential check; the dispatcher passes true only when the
     * message's arg2 is 1.
     */
    public interface AuthValidCallback {
        void onAuthValid(boolean isValidity);
    }

    /**
     * Single handler bound to the main looper that holds the pending callbacks of both kinds.
     * Adding and handling are synchronized on the instance. Each message consumes every callback
     * of the matching kind, so one SDK result answers all requests queued before it.
     */
    public static class CallbackDispatcher extends Handler {
        /**
         * Message codes shared by the listeners that post messages and the handler that consumes
         * them.
         */
        private final static int MSG_LOGIN_SUCCESS = 100;
        private final static int MSG_LOGIN_FAILED = 101;
        private final static int MSG_LOGIN_UNKNOWN = 102;
        private final static int MSG_LOGIN_RETRY = 103;
        private final static int MSG_AUTH_VALID = 104;

        private final ArrayList<LoginCallback> loginCallbacks = new ArrayList<>();
        private final ArrayList<AuthValidCallback> authCallbacks = new ArrayList<>();

        private CallbackDispatcher() {
            super(Looper.getMainLooper());
        }

        private static CallbackDispatcher instance;

        /**
         * Creates the instance lazily under a class lock. Because the constructor binds it to the
         * main looper, messages are handled on the main thread whichever thread first calls this.
         */
        public static CallbackDispatcher getInstance() {
            synchronized (CallbackDispatcher.class) {
                if (instance == null) {
                    instance = new CallbackDispatcher();
                }
            }
            return instance;
        }

        /**
         * Null callbacks are dropped, so a login method called with null queues nothing and its
         * result is not delivered.
         */
        public synchronized void addLoginCallback(LoginCallback callback) {
            if (callback != null) {
                loginCallbacks.add(callback);
            }
        }

        public synchronized void addAuthCallback(AuthValidCallback callback) {
            if (callback != null) {
                authCallbacks.add(callback);
            }
        }

        /**
         * Empties both queues, so the pending callbacks never get a result.
         */
        public void clearCallbacks() {
            loginCallbacks.clear();
            authCallbacks.clear();
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            LoginCallback callback;
            LGLoginData authToken;
            switch (msg.what) {
                // If reading the login data or any callback throws, the callbacks still queued get
                // LOGIN_FAILED instead. Ones already notified were removed first and are not
                // called again.
                case MSG_LOGIN_SUCCESS:
                    Logger.log("LOGIN SUCCESS，handle message, callback:" + loginCallbacks.size());
                    try {
                        authToken = (LGLoginData) msg.obj;
                        String uid = authToken.mid();
                        String accessToken = authToken.accessToken();
                        // Every callback queued when the message arrives is removed and called in
                        // order; ones added meanwhile stay queued.
                        for (int i = loginCallbacks.size(); i > 0; i--) {
                            callback = loginCallbacks.remove(0);
                            callback.onSuccess(uid, accessToken);
                        }
                    } catch (Exception e) {
                        for (int i = loginCallbacks.size(); i > 0; i--) {
                            callback = loginCallbacks.remove(0);
                            callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
                        }
                    }
                    break;
                case MSG_LOGIN_FAILED:
                    Logger.log("LOGIN FAILED，handle message, callback:" + loginCallbacks.size());
                    // Each failure carries msg.arg1, which is the SDK error code, or 0 from
                    // obtainMessage when there was no error response. For example, two queued
                    // callbacks both get LOGIN_FAILED with the same code.
                    for (int i = loginCallbacks.size(); i > 0; i--) {
                        callback = loginCallbacks.remove(0);
                        callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, msg.arg1));
                    }
                    break;
                case MSG_LOGIN_RETRY:
                    Logger.log("LOGIN RETRY，handle message, callback:" + loginCallbacks.size());
                    for (int i = loginCallbacks.size(); i > 0; i--) {
                        callback = loginCallbacks.remove(0);
                        callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
                    }
                    break;
                case MSG_LOGIN_UNKNOWN:
                    Logger.log("LOGIN UNKNOWN，handle message, callback:" + loginCallbacks.size());
                    for (int i = loginCallbacks.size(); i > 0; i--) {
                        callback = loginCallbacks.remove(0);
                        callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
                    }
                    break;
                // arg2 of 1 means valid; with two pending checks, both receive the same result.
                case MSG_AUTH_VALID:
                    Logger.log("AUTH VALID，handle message, callback:" + authCallbacks.size());
                    for (int i = authCallbacks.size(); i > 0; i--) {
                        AuthValidCallback authCallback = authCallbacks.remove(0);
                        authCallback.onAuthValid(msg.arg2 == 1);
                    }
                    break;
                default:
            }
        }
    }
}
