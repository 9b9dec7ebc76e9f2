package com.netease.advertSdk;

import com.netease.ntunisdk.base.SdkMgr;

public class Utils {

    /** Whether the app's config (UniSDK property DISABLE_ACCESS_DATA=1) restricts AppsFlyer's data access at login. */
    public static boolean disableAccessData() {
        // Returns false while the SDK manager does not exist yet. Any value other than 1 means no
        // restriction.
        return SdkMgr.getInst() != null && SdkMgr.getInst().getPropInt("DISABLE_ACCESS_DATA", 0) == 1;
    }
}
