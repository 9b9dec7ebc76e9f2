package com.netease.advertSdk;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;

import org.json.JSONObject;

public class SdkAppsflyer {

    private final static String TAG = "AdvertAppsflyer";

    /**
     * Starts AppsFlyer under the privacy settings of the call. disableAccessData: no advertising ids
     * leave the device, and a Google Play minor (gpMinor 1) is not tracked at all. cmpUpdate: the
     * consent platform has stored new TCF consent, which AppsFlyer reads (cmp is the game's request).
     * setConsent: the consent the game gives (isUserSubjectToGDPR, hasConsentForDataUsage,
     * hasConsentForAdsPersonalization).
     */
    public static void _appsflyerInit(Context ctx, boolean disableAccessData, int gpMinor, boolean cmpUpdate, JSONObject cmp,
                                      boolean setConsent, JSONObject consent) {
        Log.d(TAG, "_appsflyerInit disableAccessData:" + disableAccessData + ", gpMinor:" + gpMinor + ", cmp:" + cmp + ", consent:" + consent);
        AppsFlyerLib lib = AppsFlyerLib.getInstance();
        if (disableAccessData) {
            // These settings are applied before start, so the first events already follow them.
            lib.setDisableAdvertisingIdentifiers(true);
            // Only gpMinor 1 anonymises. Any other value passes false.
            lib.anonymizeUser(gpMinor == 1);
        }
        if (cmpUpdate) {
            lib.enableTCFDataCollection(true);
        }
        if (setConsent) {
            // consent must be non-null when setConsent is true. Missing keys read as false, so a
            // consent without isUserSubjectToGDPR counts as non-GDPR.
            lib.setConsentData(consent.optBoolean("isUserSubjectToGDPR")
                    ? AppsFlyerConsent.forGDPRUser(consent.optBoolean("hasConsentForDataUsage"), consent.optBoolean("hasConsentForAdsPersonalization"))
                    : AppsFlyerConsent.forNonGDPRUser());
        }
        // Start comes last so every setting above is in place first.
        lib.start(ctx);
    }
}
