/*
 * Resolves the device's country code by trying three sources in turn: the SIM country, then the
 * locale of the resource configuration, then the default JVM locale. It takes the first non-empty
 * value of at most two characters and falls back to "ZZ" when none qualifies. The language code is
 * taken from the configuration locale through LanguageUtil.
 */
package com.linecorp.lgcorelite.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.linecorp.game.commons.android.Log;

import java.util.Locale;

public class LGLocaleUtil {
    private static final String TAG = "LGLocalUtil";

    public static String getCountryCodeBySim(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountryIso = tm.getSimCountryIso();

        Log.d(TAG, "simCountryIso:" + simCountryIso);
        return simCountryIso;
    }

    public static String getCountryCodeByLocale() {
        String defaultLocaleCountryIso = Locale.getDefault().getCountry();

        Log.d(TAG, "defaultLocaleCountryIso:" + defaultLocaleCountryIso);
        return defaultLocaleCountryIso;
    }

    public static String getCountryCodeByConfig(Context context) {
        Resources rs = context.getResources();
        Configuration cf = rs.getConfiguration();
        return cf.locale.getCountry();
    }

    /**
     * Example: if the SIM reports "" (no SIM) and the configuration locale reports "" too, a
     * default locale of "US" gives "US"; if all three sources fail the check, the result is "ZZ".
     */
    public static String getCountryCode(Context context) {

        String result = getCountryCodeBySim(context);
        if (!isValidCountryCode(result)) {
            result = getCountryCodeByConfig(context);
            if (!isValidCountryCode(result)) {
                String localeResult = getCountryCodeByLocale();
                result = isValidCountryCode(localeResult) ? localeResult : "ZZ";
            }
        }

        return result;
    }

    /**
     * Rejects null, empty and longer-than-two-character strings, so a value that fails here makes
     * getCountryCode move on to the next source.
     */
    private static boolean isValidCountryCode(String countryCode) {
        return !TextUtils.isEmpty(countryCode) && countryCode.length() <= 2;
    }

    public static String getLanguageCode(Context context) {
        return LanguageUtil.getLanguageCode(context.getResources().getConfiguration().locale);
    }
}
