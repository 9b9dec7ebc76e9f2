/*
 * Forwards app events to a Facebook AppEventsLogger held in static state. init must run first,
 * because it initializes the Facebook SDK, activates the app and creates the logger that every
 * other method calls; until then the logger is null. logEvent takes either an explicit Bundle plus
 * a numeric value string, or, when no Bundle is given, a JSON value string that supplies both the
 * value to sum and the parameters. The handle methods log standard event names with fixed values.
 */
package com.netease.advertSdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.netease.advertSdk.base.JsonUtils;

public class SdkFacebook {

    private final static String TAG = "AdvertFacebook";

    private final static String FB_VALUE2SUM_KEY = "FB_VALUE2SUM";

    public static void init(Context ctx) {
        Log.d(TAG, "init");
        FacebookSdk.sdkInitialize(ctx.getApplicationContext());
        s_ctx = ctx;
        AppEventsLogger.activateApp(s_ctx);
        s_logger = AppEventsLogger.newLogger(s_ctx);
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void logEvent(String eventName, String value, Bundle eventParameters) {

        Log.d(TAG, "logEvent");
        Log.d(TAG, "eventName:" + eventName);
        Log.d(TAG, "eventValue:" + value);
        if (eventParameters != null)
            Log.d(TAG, "bundle:" + eventParameters.toString());

        double dvalue = 0;

        // JSON path only when no Bundle was passed: the FB_VALUE2SUM entry, read as a double,
        // becomes the value to sum, and the remaining entries become the parameters; without that
        // key the sum is 0.0.
        if (null == eventParameters && JsonUtils.isJson(value)) {
            Bundle bundle = JsonUtils.jsonStringToBundle(value);
            Double value2sum = 0.0;
            if (bundle.containsKey(FB_VALUE2SUM_KEY))
                value2sum = bundle.getDouble(FB_VALUE2SUM_KEY);
            s_logger.logEvent(eventName, value2sum, delValue2Sum(bundle));
        } else {
            // A null or non-numeric value leaves the sum at 0, so "abc" is logged with 0 instead
            // of throwing.
            try {
                if (value != null)
                    dvalue = Double.parseDouble(value);
            } catch (NumberFormatException e) {
            }
            s_logger.logEvent(eventName, dvalue, eventParameters);
        }
    }

    /**
     * Removes the key in place so the sum is not also sent as a parameter, and returns the same
     * Bundle it was given.
     */
    private static Bundle delValue2Sum(Bundle b) {
        if (b.containsKey(FB_VALUE2SUM_KEY))
            b.remove(FB_VALUE2SUM_KEY);
        return b;
    }

    public static void handleLevel(String levelValue) {
        Log.d(TAG, "handleLevel:" + levelValue);
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_LEVEL, levelValue);
        // The level goes out as a string parameter while the summed value stays 0.
        s_logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, 0f, parameters);
    }

    public static void handleActivate() {
        Log.d(TAG, "handleActivate");
        s_logger.logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP, 0f, null);
    }

    public static void handleRegistration(Bundle parameter) {
        Log.d(TAG, "handleRegistration");
        s_logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, 0f, parameter);
    }

    public static void handlePurchase(Double amount, Bundle parameter) {
        Log.d(TAG, "handlePurchase");
        s_logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, amount, parameter);
    }

    private static Context s_ctx;
    private static AppEventsLogger s_logger;
}
