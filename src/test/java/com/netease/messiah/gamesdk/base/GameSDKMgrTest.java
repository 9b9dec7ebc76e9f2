/*
 * Checks three things: GameSDKMgr.getInstance returns the GameSDK created in the test when the
 * channel name is unknown; before initialization this object answers callFunc with a JSON error;
 * and onGameSDKCallback reaches native code tagged "base". Native code is replaced by a local
 * shadow that joins its two arguments with "|".
 */
package com.netease.messiah.gamesdk.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.netease.messiah.GameSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameSDKMgrTest.ShadowGameSDK.class)
public class GameSDKMgrTest {

    /** Plays the engine: records what GameSDK hands to native code. */
    @Implements(GameSDK.class)
    public static class ShadowGameSDK {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void NativeOnGameSDKCallback(String a, String b) {
            calls.add(a + "|" + b);
        }
    }

    @Test
    public void unknownChannelFallsBackToTheManagerAndResultsReachTheEngine() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // For an unknown name, getInstance is expected to return this very object, compared with
        // assertEquals below.
        GameSDK sdk = new GameSDK(activity);

        GameSDKBase channel = GameSDKMgr.getInstance("nosuchchannel");
        assertEquals(sdk, channel);
        // A login before initialization returns JSON with channel "base" and error "Not
        // initialized".
        JSONObject answer = new JSONObject(channel.callFunc("login", "{}"));
        assertEquals("base", answer.getString("channel"));
        assertEquals("Not initialized", answer.getString("error"));

        // The first native argument is "base" and the second is the JSON unchanged, giving
        // "base|{...}".
        sdk.onGameSDKCallback("{\"code\":0}");
        assertEquals("base|{\"code\":0}", ShadowGameSDK.calls.get(0));
    }
}
