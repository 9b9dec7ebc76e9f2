/*
 * Drives the gmbridge plug-in through SdkMgr with JSON extend-func commands and checks what
 * reaches the game's listener and the GM page. The steps must run in this order. The role id is
 * set first. Opening the page only asks the game for a token. The token answer starts
 * GMWebviewActivity, which shows the role. A JS call is then forwarded into the page's WebView,
 * and destroying the page reports onWebClose to the game.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkgmbridgeTest {

    @Test
    public void openingTheGmPageAsksForATokenAndClosingItTellsTheGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity, "{\"plugins\":[\"Sdkgmbridge\"]}");
        SdkBase uni = SdkMgr.getInst();
        List<String> calls = new ArrayList<String>();
        // Each JSON message the plug-in sends to the game lands in calls, in order: genToken first
        // and onWebClose second.
        uni.setExtendFuncListener(calls::add, 1);
        uni.ntInit(null);

        // The role must be set before the page opens, because the page text checked below must
        // contain "role: r7".
        uni.ntExtendFunc("{\"methodId\":\"ntSetRoleId\",\"roleId\":\"r7\"}");
        uni.ntExtendFunc("{\"methodId\":\"ntOpenGMPage\",\"refer\":\"menu\"}");
        assertEquals("[{\"methodId\":\"genToken\"}]", calls.toString());

        uni.ntExtendFunc("{\"methodId\":\"ntSetGenTokenResponse\",\"response\":\"t1\"}");
        // Robolectric only records the started intent, so the test builds the activity itself from
        // that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GMWebviewActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<GMWebviewActivity> page = Robolectric.buildActivity(GMWebviewActivity.class, started).setup();
        WebView web = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("role: r7"));

        uni.ntExtendFunc("{\"methodId\":\"gmbridge_call_js\",\"params\":\"{}\"}");
        // The params string is placed quoted inside a gmsdk.gmbridge_call_js call and loaded as a
        // javascript: URL.
        assertEquals("javascript:gmsdk.gmbridge_call_js(\"{}\")", shadowOf(web).getLastLoadedUrl());

        page.pause().stop().destroy();
        assertEquals("{\"methodId\":\"onWebClose\"}", calls.get(1));
    }
}
