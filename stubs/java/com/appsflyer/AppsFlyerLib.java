// Stand-in for the AppsFlyer SDK: keeps the app's attribution settings and writes what it would send to this
// device's log (tag "AppsFlyerLib"); no AppsFlyer server is reached.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

/** A purchase validation needs AppsFlyer's server and Google Play, so every one ends in onValidateInAppFailure. */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String oneLinkId;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;
    private boolean disableAdvertisingIds;
    private boolean anonymized;
    private boolean tcfCollection;
    private AppsFlyerConsent consent;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setSharingFilterForPartners(String... partners) {
        // The partners are only logged here. AppsFlyer itself withholds data from the named
        // partners.
        Log.i(TAG, "sharing filter: " + Arrays.toString(partners));
    }

    public void setAppInviteOneLink(String oneLinkId) {
        this.oneLinkId = oneLinkId;
    }

    /** The OneLink template that invite links are built on, or null. */
    public String getAppInviteOneLink() {
        return oneLinkId;
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        Log.i(TAG, "purchase " + price + " " + currency + " " + additionalParameters + ": not validated");
        if (validatorListener != null) {
            validatorListener.onValidateInAppFailure("purchase validation is not available");
        }
    }

    public void setDisableAdvertisingIdentifiers(boolean disable) {
        disableAdvertisingIds = disable;
    }

    public void anonymizeUser(boolean anonymize) {
        anonymized = anonymize;
    }

    public void enableTCFDataCollection(boolean enable) {
        tcfCollection = enable;
    }

    public void setConsentData(AppsFlyerConsent consent) {
        this.consent = consent;
    }

    public void start(Context context) {
        Log.i(TAG, "start " + context.getPackageName() + ": advertisingIdsDisabled=" + disableAdvertisingIds
                + " anonymized=" + anonymized + " tcf=" + tcfCollection + " consent=" + consent);
    }
}
