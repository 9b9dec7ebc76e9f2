/*
 * Runs WeChat sign-in: login2 installs an ActivityDelegate on the login UI that waits until the
 * window is resumed or focused, then asks WeChatAuthorizer to send a SendAuth request to the
 * WeChat app. The request carries a random state from NonceGenerator, and the singleton
 * WeChatAuthorizer keeps it so a later response can be checked with isStateValid. A response fed
 * to the singleton's onSuccess or onError is forwarded to the callback set by the latest authorize
 * call. The delegate's finished flag lets only the first outcome reach the caller, whether
 * success, error, a refused send or a timeout.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.ui.ActivityDelegate;
import com.netease.mpay.oversea.ui.WindowLoginUi;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class WeChatLoginApi implements LoginProvider {

    /**
     * Result of an authorization request: an error code, or the authorization code WeChat
     * returned.
     */
    public interface WeChatAuthCallback {
        void onError(int errorCode);

        void onSuccess(String code);
    }

    // 随机生成的state动态码
    public static class NonceGenerator {
        /**
         * One SecureRandom shared by every generator.
         */
        private static final SecureRandom RANDOM = new SecureRandom();
        private final String packageName;

        public NonceGenerator(Context context) {
            this.packageName = context.getPackageName();
        }

        /**
         * Each call returns a fresh 32-byte random value encoded by ByteCodec.
         */
        public String generateState() {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            return ByteCodec.encode(bytes);
        }

        /**
         * Compares the given state with the one the singleton sent last, using
         * MessageDigest.isEqual so the time taken does not depend on where the bytes differ; a
         * null on either side fails. Both strings become bytes in the platform default charset.
         */
        public boolean isStateValid(String state) {
            if (state == null) {
                return false;
            }
            String expected = WeChatAuthorizer.getInstance().getState();
            if (expected == null) {
                return false;
            }
            return MessageDigest.isEqual(expected.getBytes(), state.getBytes());
        }
    }

    public static class WeChatAuthorizer implements WeChatAuthCallback {
        /**
         * Holder idiom: the JVM creates the single instance the first time getInstance touches
         * InstanceHolder.
         */
        private static class InstanceHolder {
            static WeChatAuthorizer instance = new WeChatAuthorizer();
        }

        /**
         * State sent with the latest request; each authorize call replaces it.
         */
        private String state;

        /**
         * Only the latest caller's callback is kept; onError and onSuccess do nothing when none
         * has been set.
         */
        private WeChatAuthCallback callback;

        private WeChatAuthorizer() {

        }

        public static WeChatAuthorizer getInstance() {
            return InstanceHolder.instance;
        }

        @Override
        public void onError(int errorCode) {
            if (callback != null) {
                callback.onError(errorCode);
            }
        }

        @Override
        public void onSuccess(String code) {
            if (callback != null) {
                callback.onSuccess(code);
            }
        }

        /**
         * Registers appId, sets a new state and sends the request, returning sendReq's result;
         * false makes login2 fail at once.
         */
        public boolean authorize(Activity activity, String appId, WeChatAuthCallback callback) {
            this.callback = callback;
            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
            api.registerApp(appId);
            SendAuth.Req req = new SendAuth.Req();

            req.scope = "snsapi_userinfo";
            state = new NonceGenerator(activity).generateState();
            req.state = state;
            return api.sendReq(req);
        }

        public String getState() {
            return state;
        }
    }

    @Override
    public void login2(final Activity activity, WindowLoginUi loginUi, boolean useCachedToken,
                       final LoginCallback callback) {

        final ActivityDelegate weChatActivityDelegate = new ActivityDelegate() {
            // State of this one login attempt; tryLaunch and the result callbacks are synchronized
            // on the delegate, and once finished is true, later outcomes return early.
            private boolean launched = false;
            private boolean resumed = false;
            private boolean focused = false;
            private boolean finished = false;

            private synchronized void tryLaunch() {
                if (finished) {
                    return;
                }

                // Launching needs the window either resumed or focused; e.g. after onStart clears
                // resumed, a focus gain still allows it.
                if (!resumed && !focused) {
                    return;
                }

                // The first allowed call sends the request; any later call, such as after a return
                // to the app, starts the timeout below instead.
                if (!launched) {
                    // The app id is the WeChat key, the one the availability check reads.
                    if (!WeChatAuthorizer.getInstance().authorize(activity, SdkAvailability.getWeChatKey(activity),
                            new WeChatAuthCallback() {

                                @Override
                                public synchronized void onError(int errorCode) {
                                    if (finished) {
                                        return;
                                    }

                                    finished = true;
                                    callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
                                }

                                @Override
                                public synchronized void onSuccess(String code) {
                                    if (finished) {
                                        return;
                                    }

                                    finished = true;
                                    // The user id is passed as null and the authorization code
                                    // takes the token's place.
                                    callback.onSuccess(null, code);
                                }
                            })) {
                        // The send was refused: fail now unless an outcome has already arrived.
                        if (finished) {
                            return;
                        }

                        finished = true;
                        callback.onFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
                        return;
                    }

                    launched = true;
                } else {
                    // already launched: fail if no result arrives within 5 seconds
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each later tryLaunch call starts its own thread; the sleep runs off
                            // the UI thread, and the failure check then runs on the UI thread.
                            SystemClock.sleep(5000);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (finished) {
                                        return;
                                    }

                                    finished = true;
                                    callback.onFailure(
                                            new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED));
                                }
                            });
                        }
                    }).start();
                    return;
                }
            }

            @Override
            public void onCreate() {
                Logger.log("onResume");
                // Marks the window resumed and tries to launch; onStart clears the same flag.
                resumed = true;
                tryLaunch();
            }

            @Override
            public void onStart() {
                Logger.log("onPause");
                resumed = false;
            }

            @Override
            public void onDestroy() {
                Logger.log("onDestroy");
            }


            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

            }

            @Override
            public void onCallbackResult(boolean hasFocus) {
                Logger.log("onWindowFocusChanged:" + hasFocus);
                this.focused = hasFocus;
                // Focus changes also drive tryLaunch, so a focus gain alone can start the request
                // or the timeout.
                tryLaunch();
            }
        };

        // Nothing is sent here; the first request waits for the delegate's onCreate or a focus
        // callback.
        loginUi.setDelegate(weChatActivityDelegate);
    }

    @Override
    public void logout2() {
    }
}
