/*
 * Hooks AppsFlyer into the UniSDK plugin model as an advertising channel. Its login, payment and
 * order overrides do nothing or return null. The real work is in extendFunc, which parses a JSON
 * request, checks its channel and dispatches on methodId to AppsFlyerLib calls or to variants of
 * SdkAppsflyer._appsflyerInit. Replies go back through extendFuncCall as the request JSON plus
 * response fields. The disableAccessDataCalled flag is shared by gameLoginSuccess and the
 * disableAccessData request, so the access-disabling init call runs at most once per instance.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.netease.advertSdk.SdkAppsflyer;
import com.netease.advertSdk.Utils;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appsflyer的UniSDK的扩展实现
 */
public class SdkAppsflyerAd extends SdkBase {

    /**
     * A request's non-empty channel field must equal this value; getChannel also returns it.
     */
    private static final String CHANNEL = "appsflyer";

    private static final String VER = "6.13.0";

    private static final String TAG = "SdkAppsflyerAd";

    private static final String METHOD_GENERATE_ONELINK = "generateOneLink";

    private static final String METHOD_SET_SHARING_FILTER = "setSharingFilterForPartners";

    private static final String METHOD_VALIDATE_LOG_PURCHASE = "validateAndLogInAppPurchase";
    private static final String METHOD_DISABLE_ACCESS_DATA = "disableAccessData";
    private static final String METHOD_SET_CONSENT_DATA = "setConsentData";
    private static final String NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT = "cmpOnUpdateConsent";
    /**
     * Holds the methodIds accepted with an empty channel field; it contains only
     * cmpOnUpdateConsent.
     */
    private static final Set<String> sNoChnlMethodWLSet = new HashSet<>(); // no channel method whitelist
    static {
        sNoChnlMethodWLSet.add(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT);
    }

    /**
     * The three INNER_MODE features are switched on here, before init runs.
     */
    public SdkAppsflyerAd(Context context) {
        super(context);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_ADVERTISING_CHANNEL", true);
    }

    @Override
    public void init(OnFinishInitListener initListener) {
        // Reports success (code 0) at once; no AppsFlyer setup is done in this method.
        initListener.finishInit(0);
    }

    @Override
    protected void gameLoginSuccess() {
        // When Utils.disableAccessData() is true, the first game login runs the same
        // access-disabling init as the disableAccessData request. GP_MINOR_STATUS defaults to -1
        // when the property is unset.
        if (Utils.disableAccessData()) {
            if (!disableAccessDataCalled) {
                int gpMinor = SdkMgr.getInst().getPropInt("GP_MINOR_STATUS", -1);
                SdkAppsflyer._appsflyerInit(myCtx, true, gpMinor, false, null, false, null);
                disableAccessDataCalled = true;
            }
        }
    }

    @Override
    public void login() {
        // no need to implement
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void logout() {
        // no need to implement
    }

    @Override
    public void checkOrder(final OrderInfo kOrderInfo) {
        // no need to implement
    }

    @Override
    public void upLoadUserInfo() {
        // no need to implement
    }

    @Override
    public void openManager() {
        // no need to implement
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    protected String getUniSDKVersion() {
        return "6.13.0(3)";
    }

    /**
     * Set after the first access-disabling init, whether it came from gameLoginSuccess or from
     * extendFunc; the other path then skips the call.
     */
    private boolean disableAccessDataCalled = false;

    @Override
    public void extendFunc(final String kParam) {
        UniSdkUtils.i(TAG, "extendFunc: " + kParam);
        // Declared outside the try so the catch block can tell whether the request carried a
        // channel and so gets an error reply.
        String channel = "";
        try {
            final JSONObject jsonObject = new JSONObject(kParam);
            final String methodId = jsonObject.optString("methodId");
            channel = jsonObject.optString("channel");    // 对于no channel的，若代码未找到该methodId也不回传
            // A request passes only if its channel is empty and its methodId is whitelisted, or if
            // its channel equals "appsflyer". {"methodId":"cmpOnUpdateConsent"} passes.
            // {"methodId":"generateOneLink"} with no channel is rejected, and so is
            // {"channel":"other"}. Rejected requests are logged and get no reply.
            if( (    TextUtils.isEmpty(channel)
                  && !(sNoChnlMethodWLSet.contains(methodId))
                 )
                 ||
                 (   !TextUtils.isEmpty(channel)
                  && !(CHANNEL.equals(channel))
                 )
              ) {
                UniSdkUtils.e(TAG, "invalid channel");
                return;
            }
            if (METHOD_GENERATE_ONELINK.equals(methodId)) {
                generateOneLink(jsonObject);
            } else if (METHOD_SET_SHARING_FILTER.equals(methodId)) {
                // optString yields an empty string when partners is absent. A comma list is split
                // without trimming, so "a, b" gives "a" and " b". Any other value is passed as a
                // single partner.
                String hiddenPartners = jsonObject.optString("partners");
                if (hiddenPartners.contains(",")) {
                    String[] arr = hiddenPartners.split(",");
                    AppsFlyerLib.getInstance().setSharingFilterForPartners(arr);
                } else {
                    AppsFlyerLib.getInstance().setSharingFilterForPartners(hiddenPartners);
                }
            } else if (METHOD_VALIDATE_LOG_PURCHASE.equals(methodId)) {
                // The listener is registered before the validate call so it is in place to receive
                // the result. Both callbacks reply with the request JSON plus errCode and an empty
                // data object: errCode is 0 on success, or -1 with errMsg on failure. This branch
                // uses errCode, not the respCode used by the other branches.
                AppsFlyerLib.getInstance().registerValidatorListener(myCtx, new AppsFlyerInAppPurchaseValidatorListener() {
                    @Override
                    public void onValidateInApp() {
                        UniSdkUtils.d(TAG, "Purchase validated successfully");
                        try {
                            jsonObject.put("errCode", 0);
                            jsonObject.put("data", new JSONObject());
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onValidateInAppFailure(String error) {
                        UniSdkUtils.d(TAG, "onValidateInAppFailure called: " + error);
                        try {
                            jsonObject.put("errCode", -1);
                            jsonObject.put("errMsg", error);
                            jsonObject.put("data", new JSONObject());
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                String publicKey = jsonObject.optString("publicKey");
                String signature = jsonObject.optString("signature");
                String purchaseData = jsonObject.optString("originalJson");
                String price = jsonObject.optString("price");
                String currency = jsonObject.optString("currency");
                // optJSONObject gives null when additionalParameters is missing or is not an
                // object.
                JSONObject additionalParams = jsonObject.optJSONObject("additionalParameters");
                AppsFlyerLib.getInstance().validateAndLogInAppPurchase(myCtx, publicKey, signature, purchaseData, price, currency, JsonUtils.obj2str(JsonUtils.jsonToMap(additionalParams)));
            } else if (METHOD_DISABLE_ACCESS_DATA.equals(methodId)) {
                if (!disableAccessDataCalled) {  // disable only once
                    int gpMinor = SdkMgr.getInst().getPropInt("GP_MINOR_STATUS", -1);
                    SdkAppsflyer._appsflyerInit(myCtx, true, gpMinor, false, null, false, null);
                    disableAccessDataCalled = true;
                }
            } else if(METHOD_SET_CONSENT_DATA.equals(methodId)) {
                UniSdkUtils.d(TAG, "calling " + METHOD_SET_CONSENT_DATA + "...");
                // Consent data travels in the last two arguments here, while cmpOnUpdateConsent
                // below passes its JSON in the fourth and fifth. Both pass false and -1 as the
                // second and third arguments.
                SdkAppsflyer._appsflyerInit(myCtx, false, -1, false, null, true, jsonObject);
            } else if(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT.equals(methodId)) {
                UniSdkUtils.d(TAG, "calling " + NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT + "...");
                SdkAppsflyer._appsflyerInit(myCtx, false, -1, true, jsonObject, false, null);
            } else if(!TextUtils.isEmpty(channel)) {
                jsonObject.put("respCode", 1);
                jsonObject.put("respMsg", "methodId not exist");
                extendFuncCall(jsonObject.toString());
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            if(!TextUtils.isEmpty(channel)) {
                try {
                    final JSONObject jsonObjectEx = new JSONObject(kParam);
                    jsonObjectEx.put("respCode", 10000);
                    jsonObjectEx.put("respMsg", "unknow error:" + e.getMessage());
                    extendFuncCall(jsonObjectEx.toString());
                } catch (JSONException ignored) {
                    // ignoring dust
                }
            }
        }
    }

    /**
     * Needs onelinkTemplateId; if it is empty the request is dropped without a reply. The template
     * is set on the shared AppsFlyerLib instance before the generator is created, and the reply is
     * sent later from the listener.
     */
    private void generateOneLink(final JSONObject jsonObject) {
        final String onelinkTemplateId = jsonObject.optString("onelinkTemplateId");
        if (TextUtils.isEmpty(onelinkTemplateId)) {
            UniSdkUtils.e(TAG, "onelinkTemplateId is empty");
            return;
        }
        AppsFlyerLib.getInstance().setAppInviteOneLink(onelinkTemplateId);
        final LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(myCtx.getApplicationContext());
        JSONObject linkParams = jsonObject.optJSONObject("linkParams");
        if (linkParams != null) {
            Iterator<String> it = linkParams.keys();
            while (it.hasNext()) {
                String key = it.next();
                // optString turns non-string values into their string form, so the number 5
                // becomes "5".
                String value = linkParams.optString(key);
                linkGenerator.addParameter(key, value);
            }
        }
        String linkCampaign = jsonObject.optString("linkCampaign");
        if (!TextUtils.isEmpty(linkCampaign)) {
            linkGenerator.setCampaign(linkCampaign);
        }
        String linkChannel = jsonObject.optString("linkChannel");
        if (!TextUtils.isEmpty(linkChannel)) {
            linkGenerator.setChannel(linkChannel);
        }
        // Both outcomes reply with respCode 0 and "succ". The caller tells them apart by
        // onelinkCbCode: 200 with the link in onelink, or 199 with the message in onelinkErrMsg.
        LinkGenerator.ResponseListener listener = new LinkGenerator.ResponseListener() {
            @Override
            public void onResponse(String s) {
                UniSdkUtils.d(TAG, "Share invite link: " + s);
                try {
                    jsonObject.putOpt("respCode", 0);
                    jsonObject.putOpt("respMsg", "succ");
                    jsonObject.putOpt("onelinkCbCode", 200);
                    jsonObject.putOpt("onelink", s);
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseError(String s) {
                UniSdkUtils.d(TAG, "onResponseError called");
                try {
                    jsonObject.putOpt("respCode", 0);
                    jsonObject.putOpt("respMsg", "succ");
                    jsonObject.putOpt("onelinkCbCode", 199);
                    jsonObject.putOpt("onelinkErrMsg", s);
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        linkGenerator.generateLink(myCtx.getApplicationContext(), listener);
    }
}
