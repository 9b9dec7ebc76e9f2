/*
 * Plays a video through Platform.playVideo, which starts a VideoPlayer activity that the test
 * builds from the started intent. The test then acts as the media framework: it fires the surface
 * callbacks, sets the decoded size and lets time pass on the main looper. ShadowMediaPlayer is
 * told every source lasts 3000 ms, so three seconds of looper time reach the end. At the end, the
 * engine must get OnVideoPlayEnd with the path and the player must finish. A second run with a
 * missing file expects the same end report without any playback.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.netease.game.MessiahNativeActivity;
import com.netease.hyxd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class VideoPlayerTest {

    @Test
    public void aVideoPlaysInItsAspectToTheEndAndTheEngineIsTold() throws Exception {
        Engine.calls.clear();
        Activity game = Robolectric.buildActivity(MessiahNativeActivity.class).setup().get();
        File video = new File(game.getCacheDir(), "intro.mp4");
        new FileOutputStream(video).close();
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        Platform.playVideo(video.getPath(), 1, 0, false);
        Intent intent = shadowOf(game).getNextStartedActivity();
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();

        // The media framework's part: the surface appears, the file turns out to be 1280x960.
        SurfaceView surface = player.findViewById(R.id.surfaceView1);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder only collects callbacks and does not fire them, so the test calls
        // surfaceCreated on each; the player's MediaPlayer is read only after this.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        MediaPlayer media = ReflectionHelpers.getField(player, "mMediaPlayer");
        // The shadow's size fields are set by reflection, so the player's own size queries agree
        // with the 1280x960 passed to onVideoSizeChanged.
        ReflectionHelpers.setField(shadowOf(media), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(media), "videoHeight", 960);
        player.onVideoSizeChanged(media, 1280, 960);
        // 1280x960 is 4:3. The 360 px height is the limit, and 360 × 4 / 3 = 480, so the surface
        // is 480x360 inside the 640 px width.
        assertEquals(480, surface.getLayoutParams().width);
        assertEquals(360, surface.getLayoutParams().height);

        // Idling lets the prepared player start.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(media.isPlaying());
        // Three seconds reach the 3000 ms duration, which fires completion and the end report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("Platform.OnVideoPlayEnd(" + video.getPath() + ")"), Engine.calls("Platform.OnVideoPlayEnd"));
        assertTrue(player.isFinishing());

        // A file that can't be read ends the video at once, so the game goes on.
        String missing = new File(game.getCacheDir(), "missing.mp4").getPath();
        Platform.playVideo(missing, 1, 0, false);
        // The looper is never idled here: the end is reported as soon as the surface is created,
        // so it is the second OnVideoPlayEnd and the activity is already finishing.
        VideoPlayer broken = Robolectric.buildActivity(VideoPlayer.class, shadowOf(game).getNextStartedActivity()).setup().get();
        holder = shadowOf((SurfaceView) broken.findViewById(R.id.surfaceView1)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals("Platform.OnVideoPlayEnd(" + missing + ")", Engine.calls("Platform.OnVideoPlayEnd").get(1));
        assertTrue(broken.isFinishing());
    }
}
