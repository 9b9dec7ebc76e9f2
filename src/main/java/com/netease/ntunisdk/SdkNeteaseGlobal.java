/*
 * Connects a game-facing SdkBase to the MpayOverseaApi account and payment service, and to
 * optional channel sub-SDK instances held in sdkInstMap and loginSdkInstMap. init builds a
 * GameConfig and the MpayOverseaApi instance; many methods that use mSdkInstance return early with
 * a log while it is still null. Login, bind, unbind and user-center results come back through
 * shared callback objects. These copy the user's uid, token, device id and bound types into props
 * and fields, which getters such as getLoginUid and isBinded read back, then report through
 * loginDone or logoutDone. Orders go to a packaged pay sub-SDK when one exists, otherwise to the
 * payment wall, and successful GOOGLE_PLAY orders are joined with SKU details through replaced
 * listeners before a receipt is uploaded.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.CheckAutoLoginCallback;
import com.netease.mpay.oversea.FeedbackCallback;
import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.MpayFeedbackResult;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.PaymentRequest;
import com.netease.mpay.oversea.RefreshCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OnQuerySkuDetailsListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkNeteaseGlobal extends SdkBase {
    private final static String TAG = "UniSDK netease_global";
    /**
     * getSDKVersion and getUniSDKVersion both return this value.
     */
    private final static String VER = "2.4.0";
    
    /**
     * getChannel returns this value, and checkOrder logs it when it falls back to the payment
     * wall.
     */
    private static final String CHANNEL = "netease_global";
    /**
     * These names are keys into sdkInstMap or loginSdkInstMap, and some are also AUTH_CHANNEL
     * values. GOOGLE_PLAY is the pay instance whose listeners are wrapped; GOOGLE is the login
     * instance that rank, achievement and event calls go to.
     */
    private static final String GOOGLE_PLAY = "google_play";
    private static final String AMAZON = "amazon";
    private static final String MYCARD = "mycard";
    private static final String LINE = "line";
    private static final String FACEBOOK_SDK = "facebook_sdk";
    private static final String LINEGAME = "linegame";
    private static final String TWITTER = "twitter";
    private static final String GOOGLE = "google";
    private static final String KAKAO = "kakao";
    
    /**
     * Unified auth codes from getUniAuthType, index-aligned with mBoundTypeNames. Null until
     * setLoginType or processCurrentUser runs, and set back to null by a login failure other than
     * code 1003.
     */
    private int[] mBoundTypes = null;
    /**
     * Unified code of the last login or binding result; only setLoginType writes it.
     */
    private int mLoginType = 0;
    private String[] mBoundTypeNames = null;
    /**
     * getLineGameUid compares this against LINEGAME, and getAuthTypeName returns it as is.
     */
    private String mLoginTypeName = "unlogin";
    /**
     * updateConfig rebuilds this config and takes its defaults from this one, so every key left
     * out of the JSON keeps its current value.
     */
    private GameConfig mGameConfig;
    /**
     * Null until init runs; methods that guard it treat null as "not initialized".
     */
    private MpayOverseaApi mSdkInstance;
    /**
     * Filled asynchronously by getLineGameUid and sent as "mid" by getJfQueryOrderlMap. It stays
     * empty for any login that is not LINEGAME and until the credential request succeeds.
     */
    private String lineGameMid = "";
    /**
     * Read only inside init, so setDebugMode must be called before init to have any effect.
     */
    private boolean debugMode = false;
    /**
     * Maps product id to the SKU details received from GOOGLE_PLAY. Nothing here ever removes an
     * entry, so once a product is cached, later successful orders for it upload their receipt at
     * once.
     */
    private Map<String, SkuDetailsInfo> mCachedSkuDetails = new HashMap<String, SkuDetailsInfo>();
    /**
     * Successful orders waiting for their product's SKU details. PayRecord does not override
     * equals or hashCode, so the set keeps each record by identity and two orders for the same
     * product are two entries.
     */
    private Set<PayRecord> mCachedSet = new HashSet<PayRecord>();
    /**
     * Becomes true when resetQuerySkuCallback starts wrapping the GOOGLE_PLAY SKU listener. The
     * order wrapper reads it so that it does not install a second wrapper on top of the first.
     */
    private boolean queryRewrite = false;
    
    /**
     * The context is kept by the base class as myCtx; init later casts it to Activity.
     */
    public SdkNeteaseGlobal(Context ctx) {
        super(ctx);
    }

    /**
     * Runs synchronously and always reports finishInit(0) to a non-null listener once it reaches
     * the end, even when APPID or DOMAIN is empty.
     */
    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "try netease init" + " current thread:" + Thread.currentThread().getId());
        
        //SDK功能特性配置
        //如果不需要游客，更改以下设置为false
        setFeature("FEATURE_HAS_GUEST", true);
        // These flags are set on every init, whatever the props say.
        setFeature("FEATURE_HAS_GUEST_BIND", true);
        setFeature("FEATURE_HAS_SHARE", true);
        setFeature("FEATURE_NEED_UNITED_LOGIN", true);
        setFeature("FEATURE_HAS_QUERYSKUDETAILS", true);
        
        setFeature("FEATURE_HAS_ACHIEVEMENT", true); //成就系统
        
        //有用户中心的需要打开，否则不开启用户中心功能
        setFeature("FEATURE_HAS_MANAGER", true);
        // 支持切换帐号
        setFeature("FEATURE_HAS_SWITCH_ACCOUNT", true);
        // 支持登出
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_FRIEND", true); //好友系统
        setFeature("FEATURE_HAS_RANK", true);
        
        String appid = getPropStr("APPID");
        String domain = getPropStr("DOMAIN");
        boolean isValidDomain = !TextUtils.isEmpty(domain) && (domain.startsWith("http://") || domain.startsWith("https://"));

        // Debug mode turns on when setDebugMode(true) ran before init, or when a file named
        // netease_global_debug_on exists in the app's external files directory.
        boolean openDebug = debugMode || new File(myCtx.getExternalFilesDir(null), "netease_global_debug_on").exists();
        // The custom-domain branch calls getLanguage again instead of using this variable; both
        // calls read the same LANGUAGE_CODE prop, so the two branches get the same language.
        GameLanguage mLanguage = getLanguage();
        if (!isValidDomain) {
            UniSdkUtils.i(TAG, "invalid domain: " + domain + ", use default");
            mGameConfig = GameConfig.genDefaultConfig(appid, getAppChannel(), mLanguage, openDebug);
        } else {
            UniSdkUtils.i(TAG, "use custom domain: " + domain);
            mGameConfig = new GameConfig(appid, getAppChannel(), domain, getLanguage(), openDebug);
        }

        // myCtx must be an Activity here, or the cast throws. super.getDeviceId() is used because
        // this class's own getDeviceId returns "" until a login completes.
        mSdkInstance = 
                new MpayOverseaApi((Activity) myCtx, super.getDeviceId(), mGameConfig);
        UniSdkUtils.i(TAG, "openDebug=" + openDebug);
        mSdkInstance.enableDebugMode(openDebug);
        // ENABLE_REQUEST_SDCARD_PERMISSION defaults to 1, so permission requests stay on unless
        // the prop is set to another value, such as 0. extendFunc can reapply it later.
        boolean requestSdcardPermission = (1 == getPropInt("ENABLE_REQUEST_SDCARD_PERMISSION", 1));
        mSdkInstance.enableRequestSdcardPermission(requestSdcardPermission);

        //line 游戏调用 JfQueryOrder 需要 region 参数
        String region = myCtx.getResources().getConfiguration().locale.getCountry();
        SdkMgr.getInst().setPropStr("line_region", region);
        
        //设置皮肤
        String skinType = getPropStr("SKIN_TYPE");
        // SKIN_TYPE is optional; when it is empty the default skin stays, and extendFunc "setSkin"
        // can change it later.
        if (!TextUtils.isEmpty(skinType)) {
            mSdkInstance.setSkinPath(skinType);
        }
        
        //初始化完成时回调
        if (null != listener) {
            // 表示初始化成功
            listener.finishInit(0);
        }
    }
    
    /**
     * Lets internal callers act on credentials directly instead of getting an extendFuncCall
     * reply. getThirdPartyCredentials calls it only on success, so a failure never reaches it.
     */
    public interface UniThirdPartyCredentialsCallback{
        public void callback(String uid,String result);
    }
    
    //region 支付相关
    private static final String[] PAY_CHANNELS_ORDER = new String[]{
            AMAZON,
            MYCARD,
            GOOGLE_PLAY,
    };
    
    /**
     * The base class stores the listener first. resetOrderCallback then wraps whatever
     * orderListener the GOOGLE_PLAY instance holds at that moment.
     */
    @Override
    public void setOrderListener(OnOrderCheckListener l, int flag) {
        super.setOrderListener(l, flag);
        // Does nothing unless GOOGLE_PLAY is already in sdkInstMap when the game sets its
        // listener.
        resetOrderCallback();
    }
    
    /**
     * Same pattern as setOrderListener, but it wraps the GOOGLE_PLAY querySkuDetailsListener that
     * feeds mCachedSkuDetails.
     */
    @Override
    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener l, int flag) {
        super.setQuerySkuDetailsListener(l, flag);
        resetQuerySkuCallback();
    }

    /**
     * Shared by the login-dialog, single-bind and unbind success paths. A null user is ignored, so
     * no loginDone is reported for it.
     */
    private void didBind(User user) {
        if (user == null) {
            return;
        }

        String bindTypes = "boundTypes=" + Arrays.toString(user.boundTypes);
        UniSdkUtils.i(TAG, "onBindSuccess," + bindTypes);
        // Bound types and the login type are refreshed before loginDone, so the game's callback
        // already sees the new binding through isBinded and BOUND_TYPES.
        setLoginType(user);
        getLineGameUid();

        saveClientLog(
                "func", "MpayLoginCallback.onDialogFinish",
                "step", "loginDone",
                "unisdk_code", "13",
                "raw_code", "onDialogFinish",
                "raw_msg", bindTypes
        );
        // Reports code 13, unlike the 0 used by onLoginSuccess, so the game can tell a binding
        // change from a fresh login.
        loginDone(13);
    }

    /**
     * Matches LANGUAGE_CODE exactly and case-sensitively. An empty or unknown value, such as
     * lowercase "zh_cn", falls through to EN.
     */
    private GameLanguage getLanguage() {
        String languageCode = getPropStr("LANGUAGE_CODE");
        GameLanguage mLanguage = GameLanguage.EN;
        if ("ZH_HANS".equals(languageCode) || "ZH_CN".equals(languageCode)) {
            mLanguage = GameLanguage.ZH_CN;
        } else if ("ZH_HANT".equals(languageCode) || "ZH_HK".equals(languageCode)) {
            mLanguage = GameLanguage.ZH_HK;
        } else if ("ZH_TW".equals(languageCode)) {
            mLanguage = GameLanguage.ZH_TW;
        } else if ("EN".equals(languageCode)) {
            mLanguage = GameLanguage.EN;
        } else if ("PT".equals(languageCode)) {
            mLanguage = GameLanguage.PT;
        } else if ("RU".equals(languageCode)) {
            mLanguage = GameLanguage.RU;
        } else if ("DE".equals(languageCode)) {
            mLanguage = GameLanguage.DE;
        } else if ("ES".equals(languageCode)) {
            mLanguage = GameLanguage.ES;
        } else if ("JA".equals(languageCode)) {
            mLanguage = GameLanguage.JA;
        } else if ("KO".equals(languageCode)) {
            mLanguage = GameLanguage.KO;
        } else if ("TH".equals(languageCode)) {
            mLanguage = GameLanguage.TH;
        } else if ("VI".equals(languageCode)) {
            mLanguage = GameLanguage.VI;
        }
        return mLanguage;
    }
    
    /**
     * Reuses mLoginCallback, so the result of a switch goes through the same success and failure
     * handling as login. Any exception, including one thrown before init, is only logged.
     */
    @Override
    public void switchAccount() {
        UniSdkUtils.i(TAG, "switchAccount");
        try {
            mSdkInstance.presentAccountSwitch(mLoginCallback);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }
    }



    /**
     * A single instance shared by login, auto-login, channel login, migrate-code login and
     * switchAccount.
     */
    private LoginCallback mLoginCallback = new LoginCallback();
    /**
     * Turns MpayLoginCallback events into props, login-type fields and loginDone or logoutDone
     * calls. CenterCallback extends it and changes only the failure handling.
     */
    private class LoginCallback implements MpayLoginCallback {

        @Override
        public void onLoginSuccess(User user) {
            String loginInfo = String.format(Locale.US, 
                    "%s-onLoginSuccess, uid=%s, devId=%s", 
                    this.getClass().getSimpleName(), 
                    user.uid, user.deviceId);
            UniSdkUtils.i(TAG, loginInfo);

            String bindTypes = ", boundTypes=" + Arrays.toString(user.boundTypes) + ", loginType=" + user.loginType;
            UniSdkUtils.i(TAG, "onLoginSuccess" + bindTypes);

            // Props are written before loginDone(0), so the game can read UIN, SESSION and
            // DEVICE_ID inside its login callback. The getters return them only while hasLogin()
            // is true.
            setPropStr("UIN", user.uid);
            setPropStr("SESSION", user.token);
            setPropStr("DEVICE_ID", user.deviceId);
            setLoginType(user);
            setPropInt("LOGIN_STAT", 1);
            setJFSauth("deviceid", user.deviceId, false);
            // Runs after setLoginType, so getAuthTypeName already holds this login's type when it
            // is checked against LINEGAME.
            getLineGameUid();

            saveClientLog(
                    "func", "MpayLoginCallback.onLoginResult",
                    "step", "loginDone",
                    "unisdk_code", "0",
                    "raw_code", "onLoginSuccess",
                    "raw_msg", loginInfo + bindTypes
            );
            loginDone(0);
        }

        @Override
        public void onDialogFinish(User user) {
            UniSdkUtils.i(TAG, this.getClass().getSimpleName() + ": " + user);
            if (user != null) {
                String logInfo = String.format(Locale.US, 
                        "%s-onDialogFinish, thread=%d, uid=%s, devId=%s",
                        this.getClass().getSimpleName(), Thread.currentThread()
                                .getId(), user.uid, user.deviceId);
                UniSdkUtils.i(TAG, logInfo);
            }

            didBind(user);
        }

        /**
         * Code and message are stored in props in every case, so the game can inspect them even
         * when no loginDone follows.
         */
        @Override
        public void onFailure(int code, String msg) {
            UniSdkUtils.w(TAG, String.format(Locale.US, "%s-onFailure, code=%d, msg=%s", this.getClass().getSimpleName(), code, msg));
            setPropInt("NETEASE_GLOBAL_LOGIN_CODE", code);
            setPropStr("NETEASE_GLOBAL_LOGIN_MSG", msg);

            // -1 is what the client log records when the failure is not reported to the game.
            int unisdkCode = -1;
            // Code 1003 is only logged and keeps the current login state. Any other code clears
            // bound types and props and reports loginDone(10). For example, the -1 sent by login()
            // when auto-login is refused becomes loginDone(10).
            if (code != 1003) {
                unisdkCode = 10;
                mBoundTypes = null;
                resetCommonProp();
                loginDone(10);
            } else {
                UniSdkUtils.i(TAG, "bind cancel or failure.");
            }

            saveClientLog(
                    "func", "MpayLoginCallback.onFailure",
                    "step", "loginDone",
                    "unisdk_code", "" + unisdkCode,
                    "raw_code", "" + code,
                    "raw_msg", msg
            );
        }

        /**
         * A logout started by the service is reported as logoutDone(3), while a logout() called by
         * the game reports 0.
         */
        @Override
        public void onUserLogout() {
            UniSdkUtils.i(TAG, this.getClass().getSimpleName() + "-onUserLogout");
            resetCommonProp();
            logoutDone(3);
        }
    }

    /** 单个渠道绑定的回调 */
    private SingleBindCallback mBindCallback = new SingleBindCallback();
    /**
     * Used by guestBind for binding a single channel. Success goes through didBind and reports
     * loginDone(13); failure is only logged and leaves login state as it is.
     */
    private class SingleBindCallback implements MpayBindCallback {

        @Override
        public void onBindSuccess(User user) {
            UniSdkUtils.i(TAG, this.getClass().getSimpleName() + ": " + user);
            if (user != null) {
                String logInfo = String.format(Locale.US, 
                        "%s-onBindSuccess, thread=%d, uid=%s, devId=%s",
                        this.getClass().getSimpleName(), Thread.currentThread()
                                .getId(), user.uid, user.deviceId);
                UniSdkUtils.i(TAG, logInfo);
            }
            didBind(user);
        }

        @Override
        public void onFailure(int code, String msg) {
            UniSdkUtils.w(TAG, String.format(Locale.US, "%s-onFailure, code=%d, msg=%s", this.getClass()
                    .getSimpleName(), code, msg));
        }

        @Override
        public void onUserLogout() {
            UniSdkUtils.i(TAG, this.getClass().getSimpleName() + "-onUserLogout");
            resetCommonProp();
            logoutDone(3);
        }
    }

    /** 用户中心及绑定中心的回调，失败时不做处理 */
    private CenterCallback mCenterCallback = new CenterCallback();
    /**
     * Used for the user center and the bind center. Success, dialog and logout events behave as in
     * LoginCallback, but failures do nothing, so closing the center never resets props or reports
     * loginDone(10).
     */
    private class CenterCallback extends LoginCallback {
        @Override
        public void onFailure(int code, String msg) {
        }
    }
    
    private UniUnbindCallback mUnbindCallback = new UniUnbindCallback();
    /**
     * Unbind success refreshes bound types through didBind and reports loginDone(13). Failure
     * writes a client log without any unisdk_code and changes no state.
     */
    private class UniUnbindCallback implements UnBindCallback {

        @Override
        public void onSuccess(User user) {
            UniSdkUtils.i(TAG, "UnBindCallback-onSuccess: " + user);
            if (user != null) {
                String logInfo = String.format(Locale.US, 
                        "UnBindCallback-onSuccess, thread=%d, uid=%s, devId=%s",
                        Thread.currentThread().getId(), user.uid,
                        user.deviceId);
                UniSdkUtils.i(TAG, logInfo);
            }

            didBind(user);
        }

        @Override
        public void onFailure(int code, String msg) {
            UniSdkUtils.w(TAG, String.format(Locale.US, 
                    "UnBindCallback-onFailure, code=%d, msg=%s", code, msg));

            saveClientLog(
                    "func", "UnBindCallback.onFailure",
                    "step", "loginDone",
                    "raw_code", "" + code,
                    "raw_msg", msg
            );
        }

        /**
         * Handled like the other service-side logouts: props are reset and logoutDone(3) is
         * reported.
         */
        @Override
        public void onLogout() {
            UniSdkUtils.w(TAG, "onLogout");
            resetCommonProp();
            logoutDone(3);
        }
    }
    
    //endregion

    @Override
    public void setDebugMode(boolean debug) {
        UniSdkUtils.i(TAG, "setDebugMode to " + debug);
        // Calling this after init does not change the debug mode of the running MpayOverseaApi
        // instance.
        debugMode = debug;
    }

    /**
     * Returns "not_login" both before init and when hasLogin() is false; otherwise it returns the
     * token stored by onLoginSuccess.
     */
    @Override
    public String getLoginSession() {
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return "not_login";
        }
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    /**
     * Returns "" until a login completes, not a hardware id, which is why init asks the base class
     * for the id instead.
     */
    @Override
    public String getDeviceId() {
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return "";
        }
        
        if (hasLogin()) {
            return getPropStr("DEVICE_ID");
        }
        
        return "";
    }

    /**
     * syncRoleInfo, uploadRecord and UploadEmailTask send this value, so before login they send
     * "".
     */
    @Override
    public String getLoginUid() {
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return "";
        }

        if (hasLogin()) {
            return getPropStr("UIN");
        }
        
        return "";
    }
    
    /**
     * Extra query-order parameters: "region" comes from the locale stored during init, and "mid"
     * stays empty unless a LINEGAME login's credential request has succeeded.
     */
    @Override
    public Map<String, String> getJfQueryOrderlMap(OrderInfo orderInfo) {
        Map<String, String> extMap = new HashMap<String, String>();
        String region = SdkMgr.getInst().getPropStr("line_region");
        extMap.put("region", region);
        UniSdkUtils.d(TAG, "getJfQueryOrderlMap mid: " + lineGameMid);
        extMap.put("mid", lineGameMid);
        return extMap;
    }
    
    /**
     * Routes the order to exactly one handler, or to none when no pay sub-SDK is packaged and
     * mSdkInstance is null; in that case checkOrderDone is never called.
     */
    @Override
    public void checkOrder(OrderInfo info) {
        UniSdkUtils.i(TAG, "checkOrder: " + OrderInfo.obj2Json(info));
        
        final OrderInfo order = info;
        String orderChannel = order.getOrderChannel();
        // An order channel that names a packaged sub-SDK wins over the fixed order below.
        if (sdkInstMap.containsKey(orderChannel)) {
            UniSdkUtils.i(TAG, orderChannel + " checkOrder");
            order.setOrderChannel(orderChannel);
            sdkInstMap.get(orderChannel).checkOrder(order);
            return;
        }
        
        // Otherwise the first packaged entry of PAY_CHANNELS_ORDER takes the order: AMAZON, then
        // MYCARD, then GOOGLE_PLAY. With MYCARD and GOOGLE_PLAY both packaged and no usable order
        // channel, MYCARD gets it, and the order channel is rewritten to match.
        for (String payChannel : PAY_CHANNELS_ORDER) {
            if (sdkInstMap.containsKey(payChannel)) {
                UniSdkUtils.i(TAG, payChannel + " checkOrder");
                order.setOrderChannel(payChannel);
                sdkInstMap.get(payChannel).checkOrder(order);
                return;
            }
        }
        
        // Payment wall fallback, used only when no pay sub-SDK is packaged at all.
        if (mSdkInstance != null) {
            UniSdkUtils.i(TAG, CHANNEL + " payment-wall");
            PaymentRequest.Builder builder = new PaymentRequest.Builder();
            builder.setCurrency(order.getOrderCurrency());
            builder.setGoodsCount(order.getCount());
            builder.setGoodsID(order.getProductId());
            builder.setGoodsName(order.getProductName());
            builder.setOrderID(order.getOrderId());
            // The total is sent, not the unit price: a unit price of 5 with a count of 3 sends 15.
            builder.setPrice(order.getProductCurrentPrice()*order.getCount());
            builder.setOrderInfo(OrderInfo.obj2Json(order));
            // With the USE_BOACOMPRA_PAYMENT feature, pay method 6 is forced; without it the
            // builder's default method is used.
            if (hasFeature("USE_BOACOMPRA_PAYMENT")) {
                builder.setPayMethod(6);
            }
            try {
                mSdkInstance.pay(builder.build(), new PaymentCallback() {
                    @Override
                    public void onPaymentFinish(int resultCode) {
                        UniSdkUtils.i(TAG, "onPaymentFinish: " + resultCode);
                        // Only 2000 and 2002 have their own status (2 and 11). Any other code
                        // becomes status 3 with the raw code as the error reason, so 2001 gives
                        // status 3 with reason "2001".
                        switch (resultCode) {
                            case 2000://支付成功
                                order.setOrderStatus(2);
                                break;
                            case 2002://支付正在处理中,等待的状态
                                order.setOrderStatus(11);
                                break;
                            default://支付失败
                                order.setOrderStatus(3);
                                order.setOrderErrReason(resultCode + "");
                                break;
                        }
                        saveClientLog(
                                "func", "PaymentCallback.onPaymentFinish",
                                "step", "checkOrderDone",
                                "unisdk_code", "" + order.getOrderStatus(),
                                "raw_code", "" + resultCode
                        );
                        checkOrderDone(order);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getChannel() { return CHANNEL; }

    @Override
    public String getSDKVersion() { return VER; }

    /**
     * Left empty, so rank queries return nothing from this channel.
     */
    @Override
    public void queryRank(QueryRankInfo info) {}

    /**
     * Each key is filled from its prop; region_id and region_name read lowercase prop names,
     * unlike the USERINFO_ keys. Missing props are sent as whatever getPropStr returns for them.
     */
    @Override
    public void upLoadUserInfo() {
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK not init.");
            return;
        }

        UniSdkUtils.i(TAG, "call upLoadUserInfo...");
        Map<String, String> roleInfo = new HashMap<String, String>();
        roleInfo.put("role_id", getPropStr("USERINFO_UID"));
        roleInfo.put("nickname", getPropStr("USERINFO_NAME"));
        roleInfo.put("grade", getPropStr("USERINFO_GRADE"));
        roleInfo.put("host_id", getPropStr("USERINFO_HOSTID"));
        roleInfo.put("host_name", getPropStr("USERINFO_HOSTNAME"));
        roleInfo.put("type_id", getPropStr("USERINFO_ROLE_TYPE_ID"));
        roleInfo.put("type_name", getPropStr("USERINFO_ROLE_TYPE_NAME"));
        roleInfo.put("menpai_id", getPropStr("USERINFO_MENPAI_ID"));
        roleInfo.put("menpai_name", getPropStr("USERINFO_MENPAI_NAME"));
        roleInfo.put("capability", getPropStr("USERINFO_CAPABILITY"));
        roleInfo.put("vip", getPropStr("USERINFO_VIP"));
        roleInfo.put("gang_id", getPropStr("USERINFO_GANG_ID"));
        roleInfo.put("gang_name", getPropStr("USERINFO_ORG"));
        roleInfo.put("region_id", getPropStr("region_id"));
        roleInfo.put("region_name", getPropStr("region_name"));

        // Sent under the current login uid, which is "" when nobody is logged in.
        mSdkInstance.syncRoleInfo(getLoginUid(), roleInfo);
        UniSdkUtils.i(TAG, "upLoadUserInfo roleInfo:" + roleInfo);
    }

    /**
     * LOGIN_TYPE picks the flow: 0 for standard login, 1 for auto-login when allowed, 2 for direct
     * login with the AUTH_CHANNEL type, 3 for migrate-code login. Any other value does nothing and
     * no callback follows.
     */
    @Override
    public void login() {
        UniSdkUtils.i(TAG, "login");
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }
        
        try {
            int pLoginType = getPropInt("LOGIN_TYPE", 0);
            switch (pLoginType) {
                case 0:
                    mSdkInstance.login(mLoginCallback);
                    break;
                case 1:
                    mSdkInstance.shouldAutoLogin(new CheckAutoLoginCallback() {
                        @Override
                        public void shouldAutoLogin(boolean shouldAutoLogin) {
                            UniSdkUtils.i(TAG, "shouldAutoLogin: " + shouldAutoLogin);
                            if (shouldAutoLogin) {
                                mSdkInstance.autoLogin(mLoginCallback);
                            } else {
                                // A refused auto-login is fed to onFailure with code -1, which is
                                // not 1003, so the game gets loginDone(10).
                                mLoginCallback.onFailure(-1, "shouldAutoLogin=false");
                            }
                        }
                    });
                    break;
                case 2:
                    // An empty channel makes getMpayLoginType read the AUTH_CHANNEL prop, which
                    // defaults to "guest" and gives type 1.
                    String channel = "";
                    int loginType = getMpayLoginType(channel);
                    // For a type whose library is not packaged, only a warning is logged and no
                    // login callback ever arrives.
                    if (is3rdLibValid(loginType)) {
                        mSdkInstance.channelLogin(loginType, mLoginCallback);
                    } else {
                        UniSdkUtils.w(TAG, "library not support this channel login type");
                    }
                    break;
                case 3:
                    mSdkInstance.migrateCodeLogin(mLoginCallback);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * BIND_TYPE 0, the default, opens the bind center through CenterCallback. Any other value
     * binds the AUTH_CHANNEL type directly through mBindCallback, after the same library check
     * that login uses.
     */
    @Override
    public void guestBind() {
        UniSdkUtils.i(TAG, "bind guest");
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }
        
        int pBindType = getPropInt("BIND_TYPE", 0);
        try {
            if (pBindType == 0) {
                mSdkInstance.openBindCenter(mCenterCallback);
            } else {
                String channel = "";
                int loginType = getMpayLoginType(channel);
                if (is3rdLibValid(loginType)) {
                    mSdkInstance.bind(loginType, mBindCallback);
                } else {
                    UniSdkUtils.w(TAG, "library not support this channel bind type");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reached only through extendFunc "unBind" or "guestUnbind". It unbinds the type named by the
     * AUTH_CHANNEL prop and passes that type on without calling is3rdLibValid.
     */
    private void unBind(){
        UniSdkUtils.i(TAG, "unBind");
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }
        
        String channel = "";
        int loginType = getMpayLoginType(channel);
        try {
            mSdkInstance.unBind(loginType, mUnbindCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Compares against unified names such as "facebook" or "guest", case-sensitively, and returns
     * false before any login.
     */
    @Override
    public boolean isBinded(String authName) { return hasAuthTypeName(authName); }

    /**
     * Uses CenterCallback, so events from the user center update login state, while its failures
     * are dropped.
     */
    @Override
    public void openManager() {
        UniSdkUtils.i(TAG, "user center");
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }
        
        try {
            mSdkInstance.openUserCenter(mCenterCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Resets props and reports logoutDone(0) right after asking the service to log out, without
     * waiting for any callback.
     */
    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout");
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        mSdkInstance.logout();
        resetCommonProp();
        logoutDone(0);
    }

    /**
     * 0 until the first login or binding result arrives.
     */
    @Override
    public int getAuthType() { return mLoginType; }

    @Override
    public String getAuthTypeName() { return mLoginTypeName; }

    @Override
    public String getUniSDKVersion() { return getSDKVersion(); }

    /**
     * Expects JSON with a "methodId" key; the reply, when there is one, is the same JSON with
     * result keys added and is sent through extendFuncCall. Invalid JSON and any exception are
     * swallowed, so the caller gets no reply.
     */
    @Override
    public void extendFunc(String info) {
        UniSdkUtils.i(TAG, "extendFunc: " + info);
        
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "sdk not init successfully");
            return;
        }

        JSONObject jo;
        try {
            jo = new JSONObject(info);
            // A missing methodId gives "", which matches no branch, so nothing happens.
            final String method = jo.optString("methodId");

            // The first five method names are matched case-insensitively; every name from
            // "guestBind" on must match exactly.
            if ("setLanguage".equalsIgnoreCase(method)) {//强制刷新语言
                mSdkInstance.setLanguage(getLanguage());
            } else if ("enableRequestSdcardPermission".equalsIgnoreCase(method)) {//重新设置权限
                mSdkInstance.enableRequestSdcardPermission(1 == getPropInt("ENABLE_REQUEST_SDCARD_PERMISSION", 1));
            } else if ("generateMigrateCode".equalsIgnoreCase(method)) {//生成转移帐号的口令码
                // Results of generating a migrate code are only logged: no extendFuncCall reply is
                // sent and login state is left alone.
                mSdkInstance.generateMigrateCode(new MpayLoginCallback() {
                    @Override
                    public void onFailure(int paramInt, String paramString) {
                        UniSdkUtils.e(TAG, "generateMigrateCode-onFailure: " + paramInt + "/" + paramString);
                    }

                    @Override
                    public void onDialogFinish(User paramUser) {
                        UniSdkUtils.i(TAG, "generateMigrateCode-onDialogFinish: " + paramUser);
                    }

                    @Override
                    public void onLoginSuccess(User paramUser) {
                        UniSdkUtils.i(TAG, "generateMigrateCode-onLoginSuccess: " + paramUser);
                    }

                    @Override
                    public void onUserLogout() {
                        UniSdkUtils.i(TAG, "generateMigrateCode-onUserLogout");
                    }
                });
            } else if ("getThirdPartyCredentials".equalsIgnoreCase(method)) {//获取第三方平台凭证
                // A null callback makes getThirdPartyCredentials send its answer through
                // extendFuncCall.
                getThirdPartyCredentials(jo, null);
            } else if ("isThirdPartyAuthValid".equalsIgnoreCase(method)) {//验证第三方平台凭证的有效性
                isThirdPartyAuthValid(jo);
            } else if ("guestBind".equals(method)) {//游客绑定
                guestBind();
            } else if ("unBind".equals(method) || "guestUnbind".equals(method)) {//解绑
                unBind();
            } else if ("shouldAutoLogin".equals(method)) {//是否走自动登录的流程
                // Replies asynchronously with the boolean under "result", and does not start a
                // login.
                mSdkInstance.shouldAutoLogin(new CheckAutoLoginCallback() {
                    @Override
                    public void shouldAutoLogin(boolean result) {
                        UniSdkUtils.i(TAG, "shouldAutoLogin: " + result);
                        try {
                            jo.putOpt("result", result);
                            extendFuncCall(jo.toString());
                        } catch (Exception ignore) {
                        }
                    }
                });
            } else if ("getLastLoginType".equals(method)) {//上一次登录方式
                // The last login type is converted to a unified name, for example 4 to "facebook";
                // an unknown type gives "unlogin".
                jo.putOpt("result", getUniAuthTypeName(mSdkInstance.getLastLoginType()));
                extendFuncCall(jo.toString());
            } else if ("openFeedback".equals(method)) {//客服反馈
                mSdkInstance.openFeedback(new FeedbackCallback() {
                    @Override
                    public void onSuccess() {
                        UniSdkUtils.i(TAG, "onSuccess");
                        try {
                            jo.putOpt("result", true);
                            extendFuncCall(jo.toString());
                        } catch (Exception ignore) {
                        }
                    }
                    
                    @Override
                    public void onFailure() {
                        UniSdkUtils.e(TAG, "onFailure");
                        try {
                            jo.putOpt("result", false);
                            extendFuncCall(jo.toString());
                        } catch (Exception ignore) {
                        }
                    }
                });
            } else if ("uploadEmail".equals(method)) {//上传邮箱地址
                // The email upload is blocking, so it runs on an AsyncTask, and the reply is sent
                // from onPostExecute.
                new UploadEmailTask(this).execute(jo);
            } else if ("setSkin".equals(method)) {//设置皮肤
                // "path" is optional and falls back to SKIN_TYPE; when both are empty the skin is
                // left unchanged.
                String skinPath = jo.optString("path", getPropStr("SKIN_TYPE"));
                UniSdkUtils.i(TAG, "set skin: " + skinPath);
                if (!TextUtils.isEmpty(skinPath)) {
                    mSdkInstance.setSkinPath(skinPath);
                }
            } else if ("enablePermissionRetry".equals(method)) {//设置权限缺失后是否重试
                // A missing "shouldRetry" reads as false, which turns retry off.
                boolean shouldRetry = jo.optBoolean("shouldRetry");
                mSdkInstance.enablePermissionRetry(shouldRetry);
            } else if ("getCurrentUser".equals(method)) {//当前用户信息
                // Answers synchronously; a null current user gives result false with no user
                // fields.
                processCurrentUser(mSdkInstance.getCurrentUser(), jo);
            } else if ("refreshUser".equals(method)) {//通过后台刷新当前帐号信息
                // On failure the reply has result false. On logout, state is reset and
                // logoutDone(3) is reported, and no extendFuncCall reply is sent.
                mSdkInstance.refresh(new RefreshCallback() {

                    @Override
                    public void onFailure() {
                        UniSdkUtils.w(TAG, this.getClass().getSimpleName() + "-onFailure");
                        processCurrentUser(null, jo);
                    }

                    @Override
                    public void onSuccess(User user) {
                        UniSdkUtils.i(TAG, this.getClass().getSimpleName() + "-onSuccess");
                        processCurrentUser(user, jo);
                    }

                    @Override
                    public void onLogout() {
                        UniSdkUtils.i(TAG, this.getClass().getSimpleName() + "-onLogout");
                        resetCommonProp();
                        logoutDone(3);
                    }
                });
            } else if ("updateConfig".equals(method)) {//动态修改主要配置项
                // Each key is optional and defaults to the current config; the language is always
                // read again from LANGUAGE_CODE, not from the JSON.
                String gameId = jo.optString("gameId", mGameConfig.gameId);
                String host = jo.optString("host", mGameConfig.host);
                String channel = jo.optString("appChannel", mGameConfig.appChannel);
                boolean debug = jo.optBoolean("debug", mGameConfig.debug);
                //语言的修改, 参考"setLanguage"
                mGameConfig = new GameConfig(gameId, channel, host, getLanguage(), debug);
                mSdkInstance.updateConfig(mGameConfig);
            }
        } catch (Exception ignore) {
        }
    }
    
    /**
     * Besides building the reply, this overwrites mBoundTypes and mBoundTypeNames, so isBinded
     * follows the refreshed user. mLoginType and the BOUND_TYPES props are left unchanged.
     */
    private void processCurrentUser(User user, JSONObject jo) {
        boolean result = (user != null);
        try {
            jo.putOpt("result", result);
            if (result) {
                jo.putOpt("uid", user.uid);
                jo.putOpt("token", user.token);
                jo.putOpt("deviceId", user.deviceId);
                jo.putOpt("authType", getUniAuthType(user.loginType));
                jo.putOpt("authName", getUniAuthTypeName(user.loginType));

                // Same conversion as setLoginType, so the reply and isBinded use unified codes and
                // names.
                mBoundTypes = new int[user.boundTypes.length];
                mBoundTypeNames = new String[user.boundTypes.length];
                for (int i = 0; i != user.boundTypes.length; ++i) {
                    mBoundTypes[i] = getUniAuthType(user.boundTypes[i]);
                    mBoundTypeNames[i] = getUniAuthTypeName(user.boundTypes[i]);
                }

                StringBuilder sb = new StringBuilder();
                for (int data : mBoundTypes) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(data);
                }
                // Comma-joined unified codes: bound types {1, 4} give "2,4" here and
                // "guest,facebook" under boundNames.
                jo.putOpt("boundTypes", sb.toString());
                sb = new StringBuilder();
                for (String data : mBoundTypeNames) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(data);
                }
                jo.putOpt("boundNames", sb.toString());
            }
            extendFuncCall(jo.toString());
        } catch (Exception ignore) {
        }
    }

    /**
     * 获取第三方平台凭证
     *
     * @param jo
     * @param callback
     *            为空时结果写入jo并通过extendFuncCall返回；失败时"code"为201~205
     */
    private void getThirdPartyCredentials(final JSONObject jo, final UniThirdPartyCredentialsCallback callback) {
        // "AUTH_CHANNEL" in the JSON, not the prop, picks the platform; when it is absent it
        // defaults to LINEGAME, which is type 10.
        int loginType = getMpayLoginType(jo.optString("AUTH_CHANNEL", LINEGAME));
        UniSdkUtils.d(TAG, "getThirdPartyCredentials loginType:" + loginType);
        mSdkInstance.getThirdPartyCredentials(loginType, new SyncApiAuthCallback() {
            @Override
            public void onFailure(int reason) {
                UniSdkUtils.d(TAG, "getThirdPartyCredentials onFailure code:" + reason);
                // Reasons 202 to 205 pass through unchanged and any other reason becomes 201, so
                // 500 gives 201. The failure reply always goes to extendFuncCall, even when a
                // callback was supplied.
                int code = 201;
                switch (reason) {
                case 202: code = 202; break;
                case 203: code = 203; break;
                case 204: code = 204; break;
                case 205: code = 205; break;
                default: break;
                }
                try {
                    jo.putOpt("code", code);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "getThirdPartyCredentials JSONException:" + e.getMessage());
                }
                extendFuncCall(jo.toString());
            }

            @Override
            public void onSuccess(String uid, String result) {
                UniSdkUtils.d(TAG, "getThirdPartyCredentials onSuccess uid:" + uid);
                // With a callback, only the callback receives uid and result, and no
                // extendFuncCall reply is sent; without one, the reply carries the credential
                // under both "result" and "token".
                if (callback == null) {
                    try {
                        jo.putOpt("uid", uid);
                        jo.putOpt("result", result);
                        jo.putOpt("token", result);//同result
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "getThirdPartyCredentials JSONException:" + e.getMessage());
                    }
                    extendFuncCall(jo.toString());
                } else {
                    callback.callback(uid, result);
                }
            }
        });
    }

    /**
     * 验证本地缓存的第三方凭证的有效性
     *
     * @param jo
     *            结果写入"status"(300~304)和"isValid"，并通过extendFuncCall返回
     */
    private void isThirdPartyAuthValid(final JSONObject jo) {
        // The JSON's "AUTH_CHANNEL" defaults to LINEGAME here too. A status outside 301 to 304,
        // such as 0, is reported as 300.
        int loginType = getMpayLoginType(jo.optString("AUTH_CHANNEL", LINEGAME));
        UniSdkUtils.d(TAG, "isThirdPartyAuthValid loginType:" + loginType);
        mSdkInstance.isThirdPartyAuthValid(loginType, new CheckApiAuthCallback() {
            @Override
            public void isAuthValid(int status, boolean valid) {
                UniSdkUtils.d(TAG, "isThirdPartyAuthValid status:" + status + ",isValid:" + valid);
                int errCode = 300;
                switch (status) {
                case 301: errCode = 301; break;
                case 302: errCode = 302; break;
                case 303: errCode = 303; break;
                case 304: errCode = 304; break;
                default: break;
                }
                try {
                    jo.putOpt("status", errCode);
                    jo.putOpt("isValid", valid);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "isThirdPartyAuthValid JSONException:" + e.getMessage());
                }
                extendFuncCall(jo.toString());
            }
        });
    }
    
    /**
     * Routes by share channel code to a packaged sub-SDK, which handles the share. When that SDK
     * is not packaged, only a warning is logged and no share result comes from here.
     */
    @Override
    public void share(ShareInfo info) {
        UniSdkUtils.i(TAG, "share: " + ShareInfo.obj2JsonStr(info));
        final ShareInfo shareInfo = info;
        
        switch (info.getShareChannel()) {
        // Code 114 goes to the LINE instance in loginSdkInstMap.
        case 114:
            String[] msgLoginTypes = {
                    LINE
            };
            
            for (String loginType : msgLoginTypes) {
                if (loginSdkInstMap.containsKey(loginType)) {
                    loginSdkInstMap.get(loginType).share(shareInfo);
                    return;
                } else {
                    UniSdkUtils.w(TAG, "没有打包" + loginType + " sdk");
                    return;
                }
            }
            break;
            
        // Codes 111 and 202 go to the TWITTER instance in loginSdkInstMap.
        case 111:
        case 202:
            if (loginSdkInstMap.containsKey(TWITTER)) {
                loginSdkInstMap.get(TWITTER).share(shareInfo);
            } else {
                UniSdkUtils.w(TAG, "没有打包twitter sdk");
            }
            break;
            
        // Codes 108, 115 and 116 go to the FACEBOOK_SDK instance in loginSdkInstMap.
        case 108:
        case 115:
        case 116:
            if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
                loginSdkInstMap.get(FACEBOOK_SDK).share(shareInfo);
            } else {
                UniSdkUtils.w(TAG, "没有打包facebook sdk");
            }
            break;
            
        // Code 110 goes to the KAKAO instance, which is looked up in sdkInstMap rather than
        // loginSdkInstMap.
        case 110:
            if (sdkInstMap.containsKey(KAKAO)) {
                sdkInstMap.get(KAKAO).share(shareInfo);
            } else {
                UniSdkUtils.w(TAG, "没有打包kakao sdk");
            }
            break;
        // Code 300 first fetches LINEGAME credentials and shares only in the success callback; a
        // failed fetch sends a code reply through extendFuncCall and nothing is shared.
        case 300:
            if (sdkInstMap.containsKey(LINEGAME)) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("methodId", "getThirdPartyCredentials");
                } catch (JSONException e) {
                }
                getThirdPartyCredentials(jo, new UniThirdPartyCredentialsCallback() {
                    @Override
                    public void callback(String uid, String result) {
                        sdkInstMap.get(LINEGAME).share(shareInfo);
                    }
                });
            } else {
                UniSdkUtils.e(TAG, "no pack linegame");
            }
            break;
        default:
            UniSdkUtils.w(TAG, "没有设置分享渠道：shareInfo.setShareChannel");
        }
    }

    /**
     * An empty argument reads the AUTH_CHANNEL prop, which defaults to "guest". "native" maps to
     * 3, the same as GOOGLE, and any unlisted name maps to 1, the same as "guest". For example
     * "steam" gives 7 and "guest" gives 1.
     */
    private int getMpayLoginType(String channel) {
        if (TextUtils.isEmpty(channel)) {
            channel = getPropStr("AUTH_CHANNEL", "guest");
        }
        if (GOOGLE.equals(channel) || "native".equals(channel)) {
            return 3;
        } else if ("facebook".equals(channel)) {
            return 4;
        } else if (TWITTER.equals(channel)) {
            return 5;
        } else if ("dmm".equals(channel)) {
            return 6;
        } else if ("steam".equals(channel)) {
            return 7;
        } else if (AMAZON.equals(channel)) {
            return 8;
        } else if (LINE.equals(channel)) {
            return 9;
        } else if (LINEGAME.equals(channel)) {
            return 10;
        } else if ("psn".equals(channel)) {
            return 11;
        } else if ("wechat".equals(channel)) {
            return 14;
        } else if ("nintendo".equals(channel)) {
            return 13;
        }
        return 1;
    }
    
    /**
     * Converts each bound type and the login type to unified codes and names. For bound types {1,
     * 4} it writes BOUND_TYPES "2,4" and BOUND_TYPES_NAME "guest,facebook".
     */
    private void setLoginType(User user) {
        mBoundTypes = new int[user.boundTypes.length];
        mBoundTypeNames = new String[user.boundTypes.length];
        for (int i = 0; i != user.boundTypes.length; ++i) {
            mBoundTypes[i] = getUniAuthType(user.boundTypes[i]);
            mBoundTypeNames[i] = getUniAuthTypeName(user.boundTypes[i]);
        }

        mLoginType = getUniAuthType(user.loginType);
        mLoginTypeName = getUniAuthTypeName(user.loginType);
        
        StringBuilder sb = new StringBuilder();
        for (int data : mBoundTypes) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(data);
        }
        setPropStr("BOUND_TYPES", sb.toString());
        
        sb = new StringBuilder();
        for (String data : mBoundTypeNames) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(data);
        }
        setPropStr("BOUND_TYPES_NAME", sb.toString());
    }
    
    /**
     * Runs after each login or binding result. The user's mid is fetched only when the current
     * auth type is LINEGAME, compared case-insensitively; any other login clears it, so an earlier
     * LINEGAME mid is not sent with later orders.
     */
    private void getLineGameUid() {
        if (LINEGAME.equalsIgnoreCase(getAuthTypeName())) {// linegame登录后
            String channel = LINEGAME;
            int loginType = getMpayLoginType(channel);
            UniSdkUtils.d(TAG, "getThirdPartyCredentials loginType:" + loginType);
            // Asynchronous: lineGameMid stays at its previous value until success, and a failure
            // leaves it unchanged.
            mSdkInstance.getThirdPartyCredentials(loginType, new SyncApiAuthCallback() {
                @Override
                public void onFailure(int reason) {
                    UniSdkUtils.d(TAG, "getChannelUid by getThirdPartyCredentials onFailure code:" + reason);
                }

                @Override
                public void onSuccess(String uid, String result) {
                    UniSdkUtils.d(TAG, "getChannelUid by getThirdPartyCredentials onSuccess uid:" + uid);
                    lineGameMid = uid;
                }
            });
        } else {
            lineGameMid = "";
        }
    }
    
    /**
     * Case-sensitive exact match against the unified names; false while no bound types are known.
     */
    private boolean hasAuthTypeName(String authType) {
        if (mBoundTypeNames == null) {
            return false;
        }
        
        for (String type : mBoundTypeNames) {
            if (type.equals(authType)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * This and the following rank, leaderboard, achievement, event and quest calls only forward to
     * the GOOGLE login instance. They do nothing when it is not packaged.
     */
    @Override public void updateRank(String rank, double score) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).updateRank(rank, score);
        }
    }
    
    @Override
    public void displayLeaderboard(String rank) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).displayLeaderboard(rank);
        }
    }

    @Override
    public void displayAchievement() {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).displayAchievement();
        }
    }

    @Override
    public void updateAchievement(String rank, int value) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).updateAchievement(rank, value);
        }
    }

    @Override
    public void updateEvent(String rank, int value) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).updateEvent(rank, value);
        }
    }

    @Override
    public void displayQuests(int[] rank) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).displayQuests(rank);
        }
    }
    
    /**
     * The AUTH_CHANNEL prop defaults to "facebook" here. For LINEGAME, credentials are fetched
     * first and the friend query runs only after a successful fetch; on failure the game gets the
     * credential error reply instead.
     */
    @Override
    public void queryFriendList() {
        String channel = getPropStr("AUTH_CHANNEL", "facebook");
        if (LINEGAME.equals(channel)) {
            UniSdkUtils.e(TAG, "linegame queryFriendList");
            if (sdkInstMap.containsKey(LINEGAME)) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("methodId", "getThirdPartyCredentials");
                } catch (JSONException e) {
                }
                getThirdPartyCredentials(jo, new UniThirdPartyCredentialsCallback() {
                    @Override
                    public void callback(String uid, String result) {
                        sdkInstMap.get(LINEGAME).queryFriendList();
                    }
                });
            } else {
                UniSdkUtils.e(TAG, "no pack linegame");
            }
        } else {
            // Every channel other than LINEGAME goes to FACEBOOK_SDK, or to nothing when it is not
            // packaged.
            if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
                UniSdkUtils.e(TAG, "fb queryFriendList");
                loginSdkInstMap.get(FACEBOOK_SDK).queryFriendList();
            }
        }
    }
    
    /**
     * Same routing and credential step as queryFriendList, applied to in-game friends.
     */
    @Override
    public void queryFriendListInGame() {
        String channel = getPropStr("AUTH_CHANNEL", "facebook");
        if (LINEGAME.equals(channel)) {
            UniSdkUtils.e(TAG, "linegame queryFriendListInGame");
            if (sdkInstMap.containsKey(LINEGAME)) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("methodId", "getThirdPartyCredentials");
                } catch (JSONException e) {
                }
                getThirdPartyCredentials(jo, new UniThirdPartyCredentialsCallback() {
                    @Override
                    public void callback(String uid, String result) {
                        sdkInstMap.get(LINEGAME).queryFriendListInGame();
                    }
                });
            } else {
                UniSdkUtils.e(TAG, "no pack linegame");
            }
        } else {
            if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
                UniSdkUtils.e(TAG, "fb queryFriendListInGame");
                loginSdkInstMap.get(FACEBOOK_SDK).queryFriendListInGame();
            }
        }
    }
    
    /**
     * Only the FACEBOOK_SDK instance answers this; without it the call is a no-op.
     */
    @Override
    public void queryAvailablesInvitees() {
        if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
            loginSdkInstMap.get(FACEBOOK_SDK).queryAvailablesInvitees();
        }
    }
    
    /**
     * Same routing and credential step as queryFriendList, applied to the current account.
     */
    @Override
    public void queryMyAccount() {
        String channel = getPropStr("AUTH_CHANNEL", "facebook");
        if (LINEGAME.equals(channel)) {
            UniSdkUtils.e(TAG, "linegame queryMyAccount");
            if (sdkInstMap.containsKey(LINEGAME)) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("methodId", "getThirdPartyCredentials");
                } catch (JSONException e) {
                }
                getThirdPartyCredentials(jo, new UniThirdPartyCredentialsCallback() {
                    @Override
                    public void callback(String uid, String result) {
                        sdkInstMap.get(LINEGAME).queryMyAccount();
                    }
                });
            } else {
                UniSdkUtils.e(TAG, "no pack linegame");
            }
        } else {
            if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
                UniSdkUtils.e(TAG, "fb queryMyAccount");
                loginSdkInstMap.get(FACEBOOK_SDK).queryMyAccount();
            }
        }
    }

    /**
     * True when either the FACEBOOK_SDK or the TWITTER login instance reports the platform; false
     * when neither is packaged.
     */
    @Override
    public boolean hasPlatform(String channel) {
        boolean hasPlatform = loginSdkInstMap.containsKey(FACEBOOK_SDK) && loginSdkInstMap.get(FACEBOOK_SDK).hasPlatform(channel);
        hasPlatform = hasPlatform || (loginSdkInstMap.containsKey(TWITTER) && loginSdkInstMap.get(TWITTER).hasPlatform(channel));
        
        return hasPlatform;
    }
    
    /**
     * Takes alternating keys and values. An odd trailing key is dropped, so five arguments give
     * two pairs; putOpt also leaves out any pair whose value is null.
     */
    private void saveClientLog(String... keyValues) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (keyValues != null && 1 < keyValues.length) {
                for (int i=0; i<keyValues.length-1; i+=2) {
                    jsonObject.putOpt(keyValues[i], keyValues[i+1]);
                }
            }
            // Any Throwable is only logged, so building the log can never break the login or
            // payment callback that called it.
            super.saveClientLog(null, jsonObject.toString());
        } catch (Throwable e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }
    }
    
    /**
     * 替换google_play的商品详情回调：拿到商品价格、币种和名称后，补全并上传缓存中等待的支付记录
     */
    private void resetQuerySkuCallback() {
        // queryRewrite is set before the reflection attempt, so if that attempt fails, later
        // orders do not try to install the wrapper again.
        UniSdkUtils.i(TAG, "resetQuerySkuCallback: map="+sdkInstMap);
        if (sdkInstMap.containsKey(GOOGLE_PLAY)) {
            queryRewrite = true;
            UniSdkUtils.i(TAG, "to resetQuerySkuCallback");
            
            SdkBase googleInst = sdkInstMap.get(GOOGLE_PLAY);
            try {
                // Reads the private querySkuDetailsListener field of SdkBase by name on the
                // GOOGLE_PLAY instance. If that field does not exist, the exception is printed and
                // no wrapper is installed.
                Field field = SdkBase.class.getDeclaredField("querySkuDetailsListener");
                field.setAccessible(true);
                final OnQuerySkuDetailsListener originalListener = (OnQuerySkuDetailsListener) field.get(googleInst);
                field.set(googleInst, new OnQuerySkuDetailsListener() {
                    @Override
                    public void querySkuDetailsFinished(List<SkuDetailsInfo> result) {
                        UniSdkUtils.i(TAG, "querySkuDetailsFinished: "+result);
                        UniSdkUtils.i(TAG, "orderCheckDone-mCachedSkuDetails: "+mCachedSkuDetails);
                        UniSdkUtils.i(TAG, "orderCheckDone-mCachedSet: "+mCachedSet);
                        // Only products not yet cached are stored and have their waiting records
                        // uploaded; details for an already cached product are passed on without
                        // uploading again.
                        if (result != null && !result.isEmpty()) {
                            for (SkuDetailsInfo info : result) {
                                if (!mCachedSkuDetails.containsKey(info.getProductId())) {
                                    mCachedSkuDetails.put(info.getProductId(), info);
                                    uploadRecordById(info.getProductId());
                                }
                            }
                        }
                        
                        // The saved original listener is always called afterwards, so the game
                        // still receives every SKU result.
                        if (null != originalListener) {
                            originalListener.querySkuDetailsFinished(result);
                        }
                    }
                });
                UniSdkUtils.i(TAG, "resetQuerySkuCallback set field done");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Replaces the GOOGLE_PLAY orderListener through the same reflection pattern. Successful
     * orders then turn into receipt uploads, while the original listener still gets every event.
     */
    private void resetOrderCallback() {
        UniSdkUtils.i(TAG, "resetOrderCallback: map="+sdkInstMap);
        if (sdkInstMap.containsKey(GOOGLE_PLAY)) {
            UniSdkUtils.i(TAG, "to resetOrderCallback");
            
            final SdkBase googleInst = sdkInstMap.get(GOOGLE_PLAY);
            try {
                Field field = SdkBase.class.getDeclaredField("orderListener");
                field.setAccessible(true);
                final OnOrderCheckListener originalListener = (OnOrderCheckListener) field.get(googleInst);
                field.set(googleInst, new OnOrderCheckListener() {
                    @Override
                    public void orderCheckDone(OrderInfo info) {
                        UniSdkUtils.i(TAG, "orderCheckDone: "+OrderInfo.obj2Json(info));
                        UniSdkUtils.i(TAG, "orderCheckDone-mCachedSkuDetails: "+mCachedSkuDetails);
                        UniSdkUtils.i(TAG, "orderCheckDone-mCachedSet: "+mCachedSet);
                        // Only status 2 orders produce a PayRecord; every other status goes
                        // straight on to the original listener.
                        if (2 == info.getOrderStatus()) {
                            PayRecord record = PayRecord.newObj(info, googleInst, SdkNeteaseGlobal.this);
                            // When SKU details are already cached, the receipt is uploaded now.
                            // Otherwise the record waits in mCachedSet until the SKU wrapper
                            // uploads it.
                            if (mCachedSkuDetails.containsKey(record.productId)) {
                                SkuDetailsInfo details = mCachedSkuDetails.get(record.productId);
                                record.price = details.getPrice();
                                record.currencyCode = details.getPriceCurrencyCode();
                                record.productTitle = details.getTitle();
                                uploadRecord(record);
                            } else {
                                mCachedSet.add(record);
                                
                                List<String> productIds = new LinkedList<String>();
                                productIds.add(record.productId);
                                // Makes sure the SKU wrapper exists even if the game never called
                                // setQuerySkuDetailsListener, because the query below delivers its
                                // result only through that listener.
                                if (!queryRewrite) {
                                    resetQuerySkuCallback();
                                }
                                // Asks for the "inapp" details of just this product; the wrapper
                                // then caches them and uploads every waiting record for it.
                                googleInst.querySkuDetails("inapp", productIds);
                            }
                        }
                        if (null != originalListener) {
                            originalListener.orderCheckDone(info);
                        }
                    }

                    @Override
                    public void orderConsumeDone(OrderInfo info) {
                        if (null != originalListener) {
                            originalListener.orderConsumeDone(info);
                        }
                    }
                });
                UniSdkUtils.i(TAG, "resetOrderCallback set field done");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Uploads and removes every waiting record for the product, so two orders of the same product
     * waiting together are both sent. Removal goes through the iterator to avoid a
     * ConcurrentModificationException.
     */
    private void uploadRecordById(String id) {
        Iterator<PayRecord> iter = mCachedSet.iterator();
        while (iter.hasNext()) {
            PayRecord record = iter.next();
            if (record.productId.equals(id)) {
                SkuDetailsInfo details = mCachedSkuDetails.get(record.productId);
                record.price = details.getPrice();
                record.currencyCode = details.getPriceCurrencyCode();
                record.productTitle = details.getTitle();
                uploadRecord(record);
                iter.remove();
            }
        }
    }
    
    /**
     * Sends the receipt under the uid logged in at upload time, which may differ from the one at
     * purchase time if the account changed while the record waited.
     */
    private void uploadRecord(PayRecord record) {
        UniSdkUtils.i(TAG, "uploadRecord:" + record);
        mSdkInstance.setReceiptInfo(getLoginUid(), record.get());
    }
    
    /**
     * Only LINEGAME (type 10) and GOOGLE (type 3) need a packaged instance; every other type is
     * treated as available.
     */
    private boolean is3rdLibValid(int loginType) {
        switch (loginType) {
        case 10:
            return sdkInstMap.containsKey(LINEGAME);
        case 3:
            return loginSdkInstMap.containsKey(GOOGLE);
        }
        return true;
    }
    
    /**
     * Converts service login types to unified auth codes. The mapping is not in numeric order, so
     * 14 gives 8 and 13 gives 24; any unlisted type, such as 2 or 12, gives 0.
     */
    private int getUniAuthType(int mpayLoginType) {
        switch (mpayLoginType) {
        case 1:
            return 2;
        case 3:
            return 5;
        case 4:
            return 4;
        case 5:
            return 14;
        case 6:
            return 15;
        case 7:
            return 16;
        case 8:
            return 17;
        case 9:
            return 18;
        case 10:
            return 19;
        case 11:
            return 22;
        case 14:
            return 8;
        case 13:
            return 24;
        }
        return 0;
    }
    
    /**
     * Returns "unlogin" for any unlisted type, the same value mLoginTypeName starts with.
     */
    private String getUniAuthTypeName(int mpayLoginType) {// 与上面方法一一对应
        switch (mpayLoginType) {
        case 1:
            return "guest";
        case 3:
            return GOOGLE;
        case 4:
            return "facebook";
        case 5:
            return TWITTER;
        case 6:
            return "dmm";
        case 7:
            return "steam";
        case 8:
            return AMAZON;
        case 9:
            return LINE;
        case 10:
            return LINEGAME;
        case 11:
            return "psn";
        case 14:
            return "wechat";
        case 13:
            return "nintendo";
        }
        return "unlogin";
    }
    
    /**
     * One successful GOOGLE_PLAY order, turned into a receipt for setReceiptInfo. price and
     * currencyCode stay null until SKU details fill them, and the product title is replaced by the
     * SKU title at that point.
     */
    static final class PayRecord {
        String orderId;
        String productId;
        String productTitle;
        String purchaseTime;
        String roleId;
        String price;
        String currencyCode;
        
        /**
         * The record takes the order id, product and role at the moment the order check completes.
         */
        static PayRecord newObj(OrderInfo info, SdkBase googleInst, SdkBase inst) {
            PayRecord ret = new PayRecord();
            ret.orderId = info.getOrderId();
            
            // Prefers the product id the order lists for the GOOGLE_PLAY channel name; when that
            // is empty or missing, the order's generic product id is used, so SKU lookups use the
            // same id that store knows.
            String googlePid = info.getSdkPids().get(googleInst.getChannel());
            ret.productId = TextUtils.isEmpty(googlePid) ? info.getProductId() : googlePid;
            ret.productTitle = info.getProductName();
            // The time the record is built, in epoch milliseconds, not a time reported by the
            // store.
            ret.purchaseTime = String.valueOf(System.currentTimeMillis());
            // Read from the wrapping instance's props at order time, so a later role change does
            // not alter it.
            ret.roleId = inst.getPropStr("USERINFO_UID");
            return ret;
        }
        
        /**
         * Key names are the ones setReceiptInfo receives; fields not yet filled are put as null
         * values.
         */
        private HashMap<String, String> get() {
            HashMap<String, String> info = new HashMap<String, String>();
            info.put("role_id", roleId);
            info.put("product_id", productId);
            info.put("order_id", orderId);
            info.put("product_name", productTitle);
            info.put("price", price);
            info.put("currency", currencyCode);
            info.put("purchase_time", purchaseTime);
            
            return info;
        }
        
        /**
         * Used only for logging.
         */
        @Override
        public String toString() {
            return "PayRecord{" +
                    "orderId='" + orderId + '\'' +
                    ", productId='" + productId + '\'' +
                    ", productTitle='" + productTitle + '\'' +
                    ", purchaseTime='" + purchaseTime + '\'' +
                    ", roleId='" + roleId + '\'' +
                    ", price='" + price + '\'' +
                    ", currencyCode='" + currencyCode + '\'' +
                    '}';
        }
    }
    
    /**
     * Runs the blocking email upload on a background thread and sends the reply through
     * extendFuncCall on the thread that runs onPostExecute.
     */
    private static class UploadEmailTask extends AsyncTask<Object, Void, JSONObject> {
        /**
         * A weak reference, so a pending upload does not keep the SDK object alive.
         */
        private WeakReference<SdkNeteaseGlobal> mRef;
        
        UploadEmailTask(SdkNeteaseGlobal inst) {
            mRef = new WeakReference<SdkNeteaseGlobal>(inst);
        }
        
        /**
         * The JSON from extendFunc is args[0]; a call with no arguments returns null.
         */
        @Override
        protected JSONObject doInBackground(Object... args) {
            if (args == null || 1 > args.length) {
                return null;
            }
            
            SdkNeteaseGlobal inst = mRef.get();
            JSONObject jo = (JSONObject) args[0];
            String emailStr = jo.optString("email");
            // With no email, or with the SDK object already collected, the JSON is returned
            // unchanged, so the reply carries no "result".
            if (TextUtils.isEmpty(emailStr) || inst == null) {
                return jo;
            }
            
            // A blocking call, safe only here off the main thread; "result", "code" and "message"
            // all come from its return value.
            MpayFeedbackResult result = inst.mSdkInstance.uploadEmail(inst.getLoginUid(), emailStr);
            try {
                jo.putOpt("result", result.isOK());
                jo.putOpt("code", result.getCode());
                jo.putOpt("message", result.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return jo;
        }

        /**
         * When the SDK object has been collected by now, no reply is sent.
         */
        @Override
        protected void onPostExecute(JSONObject jo) {
            SdkNeteaseGlobal inst = mRef.get();
            if (inst != null) {
                inst.extendFuncCall(jo.toString());
            }
        }
    }
}
