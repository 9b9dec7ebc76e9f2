/*
 * Starts the DMM OLG ID SDK at application start, but only when SdkAvailability reports it is
 * available, using the ids and keys it reads from the context. Hosts with their own Application
 * can call the static onCreate(Context); the subclass calls it from onCreate.
 */
package com.netease.mpay.oversea;

import android.app.Application;
import android.content.Context;

import com.dmm.android.sdk.olgid.DmmOlgId;
import com.dmm.android.sdk.olgid.error.DmmOlgIdInitializeException;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.util.Logger;

public class MpayOverseaApplication extends Application {

    public static void onCreate(Context context) {
        if (!SdkAvailability.isDmmAvailable(context)) {
            return;
        }
        try {
            DmmOlgId.initializeSDK(context,
                    SdkAvailability.getDmmAppId(context),
                    SdkAvailability.getDmmConsumerKey(context),
                    SdkAvailability.getDmmConsumerSecret(context),
                    SdkAvailability.getDmmClientId(context),
                    SdkAvailability.getDmmClientSecret(context),
                    null, null, null);
        } catch (DmmOlgIdInitializeException e) {
            // An init failure is only logged, so the application still starts.
            Logger.logError(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        onCreate(this);
    }
}
