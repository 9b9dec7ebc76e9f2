/*
 * Robolectric tests for the SdkCcLive plugin, which mirrors the screen into a virtual display
 * named CCLive and records the microphone while pushing to an RTMP URL. ShadowEncoder gives the
 * encoder an input surface and keeps the codec so a test can queue a frame. The audio source
 * provider pushes each recording into mic, so polling mic shows whether capture runs. goLive sends
 * startLive and answers the screen-capture consent with a grant wrapping a proxy IMediaProjection
 * binder. Engine work runs on the CCLiveEngineThread looper, which idleEngine drains after each
 * call, and the after-hook stops the live so no test leaves capture running.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkCcLiveTest.ShadowEncoder.class)
public class SdkCcLiveTest {
    /**
     * The device's H.264 encoder. Robolectric's has no input surface, so this one gives it one; a test plays
     * the screen by queueing a frame into it.
     */
    @Implements(MediaCodec.class)
    public static class ShadowEncoder extends ShadowMediaCodec {
        /**
         * Set by createInputSurface to the last codec asked for a surface. screenFrame and the
         * format checks read it, so an encoder must have been started first.
         */
        static MediaCodec codec;
        @RealObject private MediaCodec real;

        @Implementation
        protected Surface createInputSurface() {
            codec = real;
            // A surface over texture 0 gives the virtual display something to render into.
            return new Surface(new SurfaceTexture(0));
        }

        static void screenFrame(long capturedUs) {
            codec.getInputBuffer(0).put(new byte[] {0, 0, 0, 1, 0x65});
            // Queues the five bytes just written as one input with the given capture time in
            // microseconds; the length 5 must match the array written.
            codec.queueInputBuffer(0, 0, 5, capturedUs, 0);
        }
    }

    /**
     * The shared start request: quality 3 with no explicit size, for which the first test expects
     * a 490 by 720 display.
     */
    private static final String START = "{\"methodId\":\"startLive\",\"pushUrl\":\"rtmp://push/live/1\",\"quality\":3}";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<String>();
    /** The microphone, at each of the live's reads (every 10 ms). */
    private final BlockingQueue<AudioRecord> mic = new LinkedBlockingQueue<AudioRecord>();
    private SdkBase uni;

    @Before
    public void startUniSdk() {
        // Registers a video/avc encoder that takes surface input at 1280 by 720, the capability
        // the live needs to encode a mirrored screen.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
        // Each read sleeps 10 ms, reports a full buffer and offers its record into mic. An
        // interrupted read returns 0 and offers nothing, so mic fills only while a read loop is
        // running.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                mic.offer(record);
                return size;
            }
        });
        // JF_GAMEID is hyxd, and the broadcast actions these tests expect begin with
        // com.netease.hyxd.
        SdkMgr.init(activity, "{\"plugins\":[\"SdkCatchScreenshot\",\"SdkCcLive\"],\"JF_GAMEID\":\"hyxd\"}");
        uni = SdkMgr.getInst();
        uni.setExtendFuncListener(calls::add, 1);
        uni.ntInit(null);
    }

    @After
    public void stopLive() {
        // Runs after every test, even one that never went live, releasing any display and
        // recording the test started before the next begins.
        uni.ntExtendFunc("{\"methodId\":\"stopLive\"}");
        idleEngine();
    }

    @Test
    public void startLiveAsksForTheMicAndTheScreenThenGoesLive() throws Exception {
        goLive();

        // RECORD_AUDIO is the last permission requested once the live has started.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("{\"methodId\":\"onLiveEvent\",\"ar1\":0,\"arg2\":0,\"code\":1011}", calls.get(0));
        Intent started = lastBroadcast();
        assertEquals("com.netease.hyxd.action.uni.START_LIVE", started.getAction());
        assertEquals("rtmp://push/live/1", started.getStringExtra("pushUrl"));
        // The default 0 means the check passes only if the property was really set to 1.
        assertEquals(1, uni.getPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 0));
        // The medium preset on this portrait screen: 720 high, as wide as the screen's ratio gives.
        assertEquals(Display.STATE_ON, screen().getState());
        Point size = new Point();
        screen().getRealSize(size);
        // On Robolectric's default 320 by 470 portrait screen, 720 × 320 / 470 ≈ 490, giving 490
        // by 720.
        assertEquals(new Point(490, 720), size);
        // A mic entry appears only from a running read, so its record must be recording.
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, mic.poll(1, TimeUnit.SECONDS).getRecordingState());

        // A start with the game's own size and rate runs at them (the projection allowed already): the long
        // side 1280, 30 fps, 2500 kbit/s.
        uni.ntExtendFunc("{\"methodId\":\"stopLive\"}");
        idleEngine();
        uni.ntExtendFunc("{\"methodId\":\"startLive\",\"pushUrl\":\"rtmp://push/live/1\",\"width\":1280,\"height\":720,"
                + "\"fps\":30,\"vbr\":2500}");
        idleEngine();
        screen().getRealSize(size);
        // The long side is now 1280: 1280 × 320 / 470 ≈ 871, and the display comes out 870 wide.
        assertEquals(new Point(870, 1280), size);
        MediaFormat format = ShadowEncoder.codec.getInputFormat();
        assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        // vbr is in kbit/s: 2500 becomes a KEY_BIT_RATE of 2500 × 1000 = 2,500,000 bit/s.
        assertEquals(2500000, format.getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void stopLiveEndsTheCaptureAndTellsTheGame() throws Exception {
        goLive();
        // Keeps the record from a running read so its state can be checked after the stop.
        AudioRecord recording = mic.poll(1, TimeUnit.SECONDS);
        uni.ntExtendFunc("{\"methodId\":\"stopLive\"}");
        idleEngine();

        // Index 1 follows the start event. The stop reports onLiveEvent code 3002.
        assertEquals("{\"methodId\":\"onLiveEvent\",\"ar1\":0,\"arg2\":0,\"code\":3002}", calls.get(1));
        Intent stopped = lastBroadcast();
        assertEquals("com.netease.hyxd.action.uni.STOP_LIVE", stopped.getAction());
        assertEquals("rtmp://push/live/1", stopped.getStringExtra("pushUrl"));
        // The default 1 means the check passes only if the property was really reset to 0.
        assertEquals(0, uni.getPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 1));
        assertNull(screen());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recording.getRecordingState());
    }

    @Test
    public void pauseResumeMuteAndUpdateLiveInfoControlTheRunningLive() throws Exception {
        goLive();
        uni.ntExtendFunc("{\"methodId\":\"pauseLive\"}");
        idleEngine();
        // Pausing switches the CCLive display off without removing it, and resuming switches it
        // back on.
        assertEquals(Display.STATE_OFF, screen().getState());
        uni.ntExtendFunc("{\"methodId\":\"resumeLive\"}");
        idleEngine();
        assertEquals(Display.STATE_ON, screen().getState());

        AudioRecord recording = mic.poll(1, TimeUnit.SECONDS);
        uni.ntExtendFunc("{\"methodId\":\"muteAudio\",\"muteAudio\":true}");
        idleEngine();
        // Muting stops the recording that was running before.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recording.getRecordingState());

        // With the microphone off, what the stream pushes is the screen's frame.
        uni.ntExtendFunc("{\"methodId\":\"updateLiveInfo\"}");
        // nanoTime / 1000 gives the capture time in microseconds, the unit queueInputBuffer takes.
        ShadowEncoder.screenFrame(System.nanoTime() / 1000);
        idleEngine();
        // The first updateLiveInfo precedes the frame. This second one, sent after the engine
        // handled the frame, is the last reply and must report positive speed and a latency field.
        uni.ntExtendFunc("{\"methodId\":\"updateLiveInfo\"}");
        JSONObject info = new JSONObject(calls.get(calls.size() - 1));
        assertTrue(info.toString(), info.getLong("speed") > 0 && info.has("latency"));

        // Unmuting needs the microphone: it waits for the permission.
        mic.clear();
        uni.ntExtendFunc("{\"methodId\":\"muteAudio\",\"muteAudio\":false}");
        idleEngine();
        // mic was cleared before the unmute, so staying empty shows that no read runs until the
        // permission arrives.
        assertTrue(mic.isEmpty());
        // Delivering the RECORD_AUDIO grant for the last request resumes the recording.
        uni.handleOnRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        idleEngine();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, mic.poll(1, TimeUnit.SECONDS).getRecordingState());
    }

    @Test
    public void aRefusedConsentStartsNothingAndTheNextStartAsksAgain() {
        uni.ntExtendFunc(START);
        // RESULT_CANCELED with no data: nothing is reported, broadcast, flagged or mirrored.
        uni.handleOnActivityResult(consent(), Activity.RESULT_CANCELED, null);
        idleEngine();

        assertEquals(0, calls.size());
        assertEquals(0, shadowOf(activity.getApplication()).getBroadcastIntents().size());
        assertEquals(0, uni.getPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 0));
        assertNull(screen());
        uni.ntExtendFunc(START);
        // consent asserts that the second start opened the capture consent again.
        consent();
    }

    /** The game starts the live and the user allows the screen capture. */
    private void goLive() {
        uni.ntExtendFunc(START);
        uni.handleOnActivityResult(consent(), Activity.RESULT_OK, grant());
        idleEngine();
    }

    /** The request code of the system's screen-capture consent that the live opened. */
    private int consent() {
        // Takes the next activity started for result, so each call consumes one pending request.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Comparing against the system's own capture intent component fails the test if any other
        // activity was started.
        assertEquals(activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
                asked.intent.getComponent());
        return asked.requestCode;
    }

    /** What the consent dialog hands back when the user allows the capture. */
    private static Intent grant() {
        Binder token = new Binder();
        // The proxy answers every IMediaProjection call: int methods return 0, boolean methods
        // true, all others null, so the binder passes as a usable projection token.
        token.attachInterface((IInterface) Proxy.newProxyInstance(SdkCcLiveTest.class.getClassLoader(),
                new Class<?>[] {android.media.projection.IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0
                        : method.getReturnType() == boolean.class ? true : null),
                "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The grant carries the token under the extra key the consent result uses for the
        // projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The display the live mirrors the screen into, null when there is none. */
    private Display screen() {
        for (Display display : activity.getSystemService(DisplayManager.class).getDisplays()) {
            // Matches by the name CCLive, so once the live releases its display this returns null.
            if (display.getName().equals("CCLive")) {
                return display;
            }
        }
        return null;
    }

    private Intent lastBroadcast() {
        // Returns the most recent broadcast the application sent.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** Lets the live engine's thread handle what was sent to it. */
    private static void idleEngine() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Drains only the live thread's looper and only while that thread is alive, so calling
            // this when no engine runs does nothing.
            if (looper.getThread().getName().equals("CCLiveEngineThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
