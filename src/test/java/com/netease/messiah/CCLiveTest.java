/*
 * Exercises CCLive's stream playback and local-file playback inside a Robolectric game activity.
 * It steps the main looper so that posted work and timers run, then compares the ordered OnNotify
 * and OnVbrsUpdate callbacks recorded by Engine against one expected list. It also checks that
 * ControlLiveMsg queues a message that FetchMessage hands out once.
 */
package com.netease.messiah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.game.MessiahNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCLiveTest {

    @Test
    public void livePlaybackReportsThePlayersEventsToTheEngine() throws Exception {
        Engine.calls.clear();
        Activity game = Robolectric.buildActivity(MessiahNativeActivity.class).setup().get();
        CCLive live = CCLive.getInstance();

        // With two rates ("high;low") StartLive returns 1, and with one rate it returns 0. The
        // expected list holds the url and rate reports only for this first start.
        assertEquals(1, live.StartLive("rtmp://live.example/7", "high;low", "tok", "uid", "nloc", "game", 0L, 5, 0, false));
        assertEquals(0, live.StartLive("rtmp://live.example/8", "high", "tok", "uid", "nloc", "game", 0L, 5, 0, false));
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper idles, the first UpdateFrame returns true and the next one returns
        // false, so a frame counts as new only once.
        assertTrue(live.UpdateFrame());
        assertFalse(live.UpdateFrame());
        // After Pause(1) and one second of looper time, UpdateFrame still returns false.
        live.Pause(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(live.UpdateFrame());
        live.StopLive();

        File clip = new File(game.getCacheDir(), "clip.mp4");
        new FileOutputStream(clip).close();
        live.SetLoopCount(1);
        assertEquals(1, live.StartLiveWithLocalVideo(clip.getPath(), 5, false));
        // Thirty steps of 40 ms give 1.2 s of looper time for the empty clip, whose part of the
        // expected list ends with "finish:1".
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            live.UpdateFrame();
        }
        live.StopLive();
        // A path that does not exist is expected to yield "error:1:-1" once the looper idles.
        live.StartLiveWithLocalVideo(new File(game.getCacheDir(), "missing.mp4").getPath(), 5, false);
        shadowOf(Looper.getMainLooper()).idle();
        live.StopLive();

        // The "CCLive.On" prefix leaves out CCLive.NativeRegisterClass, so this list covers only
        // the playback callbacks, in order, across both streams and both files.
        assertEquals(Arrays.asList("CCLive.OnNotify(android:url:rtmp://live.example/7)", "CCLive.OnVbrsUpdate(high;low,high)",
                "CCLive.OnNotify(android:netfree:0)", "CCLive.OnNotify(android:buffer:100)",
                "CCLive.OnNotify(android:buffer:100)", "CCLive.OnNotify(android:finish:1)",
                "CCLive.OnNotify(android:error:1:-1)"), Engine.calls("CCLive.On"));

        assertEquals(0, live.ControlLiveMsg("join", 3));
        // The message comes back as "context:command", here "3:join". The second fetch returns an
        // empty array, so a fetch drains the queue.
        assertArrayEquals(new Object[] {"3:join"}, live.FetchMessage());
        assertArrayEquals(new Object[0], live.FetchMessage());
    }
}
