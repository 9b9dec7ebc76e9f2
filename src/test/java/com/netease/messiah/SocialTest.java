/*
 * Sends shares through Social to a probe plugin registered with SdkMgr. It checks the JSON that
 * each share produces, the results reported back to the engine, and the installed-app check
 * against the package manager. SdkShareProbe.shared keeps each payload the plugin receives, in
 * order. Of the five share and fetch calls, three reach the plugin: the SOCIAL_LINE friend share
 * and the SOCIAL_LINE_GAME share without a userId add no payload.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.netease.game.MessiahNativeActivity;
import com.netease.ntunisdk.SdkShareProbe;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    @Test
    public void sharesReachUniSdkAndItsAnswerReachesTheEngine() throws Exception {
        Engine.calls.clear();
        // Static like Engine.calls, so it is cleared before the activity is built.
        SdkShareProbe.shared.clear();
        Activity game = Robolectric.buildActivity(MessiahNativeActivity.class).setup().get();
        // The plugin list in this JSON config names the probe, so SdkMgr loads it and share
        // payloads reach SdkShareProbe.shared.
        SdkMgr.init(game, "{\"plugins\":[\"SdkShareProbe\"]}");
        Social social = new Social(game);
        social.initialize();

        // Expected to be refused with code 999 and its message, which reaches the engine only as a
        // callback.
        social.shareToFriend(Social.SOCIAL_LINE, "Title", "Text", null, null, null, false);
        // The image path and the link are copied unchanged into the payload's "image" and "link"
        // keys.
        social.shareToFriend(Social.SOCIAL_TWITTER, "Title", "Text", "/sdcard/shot.png", null, "https://game.example", false);
        JSONObject tweet = new JSONObject(SdkShareProbe.shared.get(0));
        assertEquals(111, tweet.getInt("shareChannel"));
        assertEquals("/sdcard/shot.png", tweet.getString("image"));
        assertEquals("https://game.example", tweet.getString("link"));

        // This share has no userId; per the counts, it adds neither a payload nor a callback.
        social.share(Social.SOCIAL_LINE_GAME, "{\"templateId\":\"t1\",\"textMsgKey\":\"k\",\"textMsgVal\":\"v\"}");
        // In the payload, textMsg maps textMsgKey to textMsgVal ("k" to "v"), and the userId
        // becomes a one-element toUserList.
        social.share(Social.SOCIAL_LINE_GAME, "{\"templateId\":\"t1\",\"userId\":\"u9\",\"textMsgKey\":\"k\",\"textMsgVal\":\"v\","
                + "\"subTextMsgKey\":\"s\",\"subTextMsgVal\":\"w\",\"linkTextMsgKey\":\"l\",\"linkTextMsgVal\":\"x\"}");
        JSONObject line = new JSONObject(SdkShareProbe.shared.get(1));
        assertEquals(300, line.getInt("shareChannel"));
        assertEquals("[\"u9\"]", line.getJSONArray("toUserList").toString());
        assertEquals("v", line.getJSONObject("textMsg").getString("k"));

        // A token fetch also goes to the plugin as a payload, whose type is TYPE_GET_RTMP.
        social.fetchToken(Social.SOCIAL_FACEBOOK);
        assertEquals("TYPE_GET_RTMP", new JSONObject(SdkShareProbe.shared.get(2)).getString("type"));
        assertEquals(3, SdkShareProbe.shared.size());
        // Four callbacks in this order: the refusal, then one "0,0,shared" for each payload that
        // reached the plugin.
        assertEquals(Arrays.asList("Social.NativeOnShareEnd(8,999,Do not support such share platform)",
                "Social.NativeOnShareEnd(0,0,shared)", "Social.NativeOnShareEnd(0,0,shared)", "Social.NativeOnShareEnd(0,0,shared)"),
                Engine.calls("Social.NativeOnShareEnd"));

        // This is false before the package below is installed and true after, so the check follows
        // package presence in the package manager.
        assertFalse(social.hasSharePlatformInstalled(Social.SOCIAL_LINE_GAME));
        PackageInfo lineApp = new PackageInfo();
        lineApp.packageName = "jp.naver.line.android";
        shadowOf(game.getPackageManager()).installPackage(lineApp);
        assertTrue(social.hasSharePlatformInstalled(Social.SOCIAL_LINE_GAME));
    }
}
