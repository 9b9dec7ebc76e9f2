// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): the Application hooks through which UniSDK lets
// plug-ins set up before any activity: the account SDK's (its DMM set-up).
package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;

import com.netease.mpay.oversea.MpayOverseaApplication;

public class ApplicationHandler {
    public static void handleOnApplicationAttachBaseContext(Context base, Application app) {
        UniSdkUtils.d("UniSDK", "application attached: " + app.getClass().getName());
    }

    public static void handleOnApplicationOnCreate(Context ctx, Application app) {
        UniSdkUtils.d("UniSDK", "application created: " + app.getClass().getName());
        MpayOverseaApplication.onCreate(ctx);
    }
}
