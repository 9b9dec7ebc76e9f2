/*
 * Test share channel that records every shared item as JSON in a static list and then reports the
 * share as finished with success. The other SdkBase methods do nothing or give fixed values, so
 * the probe can be loaded as an ordinary channel.
 */
package com.netease.ntunisdk;

import android.content.Context;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;

import java.util.ArrayList;
import java.util.List;

/** A share plug-in for tests: keeps what the game shares and reports each share as done. */
public class SdkShareProbe extends SdkBase {
    /**
     * Static, so entries stay across instances and across tests in the same JVM; this class only
     * adds to it, and a test that counts entries must clear it first.
     */
    public static final List<String> shared = new ArrayList<String>();

    public SdkShareProbe(Context ctx) {
        super(ctx);
    }

    @Override
    public void share(ShareInfo info) {
        shared.add(ShareInfo.obj2JsonStr(info));
        // The callback message is set before shareFinished(true), so it is already in place when
        // the finish is reported.
        setPropStr("NT_CALLBACK_MESSAGE", "shared");
        shareFinished(true);
    }

    /**
     * Answers the init listener at once with 0, so initialisation never waits on anything.
     */
    @Override public void init(OnFinishInitListener listener) { listener.finishInit(0); }
    @Override public void login() {}
    @Override public void logout() {}
    @Override public void checkOrder(OrderInfo order) {}
    @Override public String getLoginUid() { return ""; }
    @Override public String getLoginSession() { return ""; }
    @Override public void openManager() {}
    @Override public void upLoadUserInfo() {}
    @Override public String getChannel() { return "share_probe"; }
    @Override public String getSDKVersion() { return "1"; }
    @Override protected String getUniSDKVersion() { return "1"; }
}
