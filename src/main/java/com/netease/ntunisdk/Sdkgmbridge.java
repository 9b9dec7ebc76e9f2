/*
 * Wraps a GmBridge instance as a secondary channel flagged with no payment. init builds and wires
 * the bridge once, lifecycle and exit calls are forwarded to it, and extendFunc turns JSON
 * commands from the game into bridge calls. Traffic also runs the other way: when the bridge needs
 * a token or its web page closes, the listeners set in init send JSON with methodId genToken or
 * onWebClose to the game through extendFuncCall, and the token reply comes back as
 * ntSetGenTokenResponse. The bridge's debug flag is decided once, at creation, by isDebug.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.ITokenRequest;
import com.netease.unisdk.gmbridge5.IWebCloseListener;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GmBridge.
 */
public class Sdkgmbridge extends SdkBase {
    private static final String TAG = "UniSDK gm_bridge";
    private static final String CHANNEL = "gmbridge";
    private static final String SDK_VERSION = "4.9.3";

    /**
     * Null before init and after exit or ntDestroy; init builds a new bridge only while it is
     * null.
     */
    private GmBridge mGmBridge;

    public Sdkgmbridge(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public void init(OnFinishInitListener initListner) {
        // The null check keeps repeated init calls from creating a second bridge, while
        // finishInit(0) is still called every time.
        if (mGmBridge == null) {
            mGmBridge = new GmBridge(myCtx);
            // Debug is evaluated only here, so later changes to DEBUG_MODE, DEBUG_LOG or the
            // marker file do not reach an existing bridge.
            mGmBridge.setDebug(isDebug());
            mGmBridge.setTokenRequest(new ITokenRequest() {
                @Override
                public void doRequest() {
                    UniSdkUtils.d(TAG, "call TokenRequest");
                    // ask the game to generate a GM token
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // JSONObject.put throws only for a null key or a non-finite number,
                        // neither possible with these fixed strings, so the catch is empty.
                        jsonObject.put("methodId", "genToken");
                    } catch (JSONException e) {
                    }
                    extendFuncCall(jsonObject.toString());
                }
            });
            mGmBridge.setWebCloseListener(new IWebCloseListener() {
                @Override
                public void onWebClose() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("methodId", "onWebClose");
                    } catch (JSONException e) {
                    }
                    extendFuncCall(jsonObject.toString());
                }
            });
        }
        initListner.finishInit(0);
    }


    @Override
    public void login() {
    }

    @Override
    public String getLoginSession() {
        // Session and uid are null, not empty strings, so callers must handle null.
        return null;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public void checkOrder(OrderInfo order) {
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void ntSetFloatBtnVisible(boolean visible) {
        super.ntSetFloatBtnVisible(visible);
    }

    /**
     * 渠道名称。
     *
     * @return CHANNEL
     */
    @Override
    public String getChannel() {
        return CHANNEL;
    }

    /**
     * 获取Sdk版本号
     *
     * @return SDK_VERSION
     */
    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public void exit() {
        UniSdkUtils.d(TAG, "exit");
        // Destroying and nulling the bridge lets a later init build a fresh one.
        if (mGmBridge != null) {
            mGmBridge.destroy();
            mGmBridge = null;
        }
    }

    @Override
    public void sdkOnResume() {
        if (mGmBridge != null) {
            mGmBridge.sdkOnResume();
        }
    }

    @Override
    public void sdkOnPause() {
        if (mGmBridge != null) {
            mGmBridge.sdkOnPause();
        }
    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.d(TAG, "extendFunc : " + json);
        try {
            JSONObject jsonObject = new JSONObject(json);

            String methodId = jsonObject.optString("methodId");
            // methodId is matched case-sensitively, and unknown ids do nothing.
            if ("ntSetGMProp".equals(methodId)) {
                initGmBridgeProp(jsonObject);
            } else if ("ntSetRoleId".equals(methodId)) {
                String roleId = jsonObject.optString("roleId");
                mGmBridge.setRoleId(roleId);
            } else if ("ntOpenGMPage".equals(methodId)) {
                String refer = jsonObject.optString("refer");
                mGmBridge.openGMPage(refer);
            } else if ("ntSetGenTokenResponse".equals(methodId)) {
                String response = jsonObject.optString("response");
                mGmBridge.setGenTokenResponse(response);
            } else if ("ntSetFloatBtnVisible".equals(methodId)) {
                boolean visible = jsonObject.optBoolean("visible");
                mGmBridge.setFloatBtnVisible(visible);
            } else if ("ntReceiveMessage".equals(methodId)) {
                String msg = jsonObject.optString("message");
                mGmBridge.receiveMessage(msg);
            } else if ("ntDestroy".equals(methodId)) {
                // Destroys the bridge and clears the reference, so init would build a new one.
                mGmBridge.destroy();
                mGmBridge = null;
            } else if ("gmbridge_call_js".equals(methodId)) {
                String params = jsonObject.optString("params");
                // The JS call is delivered only while a GMWebviewActivity instance exists;
                // otherwise it is dropped without a log.
                GMWebviewActivity gmWebviewActivity = GMWebviewActivity.getInstance();
                if (null != gmWebviewActivity) {
                    gmWebviewActivity.jsCallback(params,"gmsdk.gmbridge_call_js");
                }
            }
        } catch (Exception e) {
            // Bad JSON and any exception thrown by the bridge are logged and swallowed, and the
            // game gets no reply.
            UniSdkUtils.e(TAG, "extendFunc Exception : " + e.getMessage());
        }
    }

    private void initGmBridgeProp(JSONObject jsonObject) {
        // GmSettings.ORIENTATION is a static field, so this setting is global, and a missing
        // orientation key writes 0.
        GmSettings.ORIENTATION = jsonObject.optInt("orientation");
        String language = jsonObject.optString("language");
        // An empty or missing language leaves the bridge's current language unchanged.
        if (!TextUtils.isEmpty(language)) {
            mGmBridge.setLanguage(language);
        }
    }

    private boolean isDebug() {
        // Three rules are tried in order and the first match wins: DEBUG_MODE or DEBUG_LOG equal
        // to 1, then a marker file on mounted external storage, then the app's BuildConfig.DEBUG;
        // e.g. DEBUG_MODE 0 with DEBUG_LOG 1 returns true without touching storage.
        int debugMode = getPropInt("DEBUG_MODE", 0);
        int debugLog = getPropInt("DEBUG_LOG", 0);
        if (1 == debugMode || 1 == debugLog) {
            return true;
        } else {
            //规则1：sd卡下存在此文件
            try {
                String status = Environment.getExternalStorageState();
                boolean sdCardExist = status.equals(Environment.MEDIA_MOUNTED);
                if (sdCardExist) {
                    String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // The path is <external storage>/.data/ntUniSDK/base/debug_log; only whether
                    // the file exists matters, not its contents.
                    String filePath = sdCardDir + File.separator + ".data" + File.separator + "ntUniSDK" + File.separator + "base" + File.separator + "debug_log";
                    File file = new File(filePath);
                    if (file.exists()) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }

            //规则2：游戏的BuildConfig.DEBUG设置为true
            String className = myCtx.getPackageName() + ".BuildConfig";
            try {
                // BuildConfig is looked up under the package name, and DEBUG is read as a static
                // field, hence getBoolean(null).
                Class localClass = Class.forName(className);
                Field localField = localClass.getDeclaredField("DEBUG");
                boolean isDebug = localField.getBoolean(null);
                if (isDebug) {
                    return isDebug;
                }
            } catch (Exception e) {
            }

            // Reached when no rule matched or a lookup threw, since exceptions in the file and
            // BuildConfig checks are swallowed.
            return false;
        }
    }
}
