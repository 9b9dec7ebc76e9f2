package com.netease.cc.ccscreenlivesdk.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.netease.cc.ccscreenlivesdk.LiveConfig;
import com.netease.cc.ccscreenlivesdk.capture.CaptureSource;
import com.netease.cc.ccscreenlivesdk.engine.CaptureParams;
import com.netease.cc.ccscreenlivesdk.utils.Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Captures the screen for the live: the MediaProjection mirrors the screen into a VirtualDisplay whose surface
 * feeds an H.264 encoder, and each encoded frame goes to the capture source on the engine's thread (the one
 * that starts the capture). Without mirroring (a paused live) the encoder shows the privacy picture instead.
 */
public class ScreenCaptureManager {
    private static final String TAG = "CCLive_Screen";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;

    private final Handler handler;
    private int width;
    private int height;
    private int dpi;
    /**
     * The last choice is remembered so a pause set before the capture starts still applies.
     */
    private boolean mirror = true;
    private Bitmap privacy;
    private CaptureSource source;
    private MediaCodec encoder;
    private Surface surface;
    private VirtualDisplay display;
    private MediaProjection projection;

    /**
     * Registered with the engine's handler, so this runs on its thread.
     */
    private final MediaProjection.Callback projectionStopped = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // The user or the system ended the screen capture: the live stops.
            handler.sendEmptyMessage(3005);
        }
    };

    private final MediaCodec.Callback encoded = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // The input is the surface.
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Output from an encoder that has already been replaced is ignored.
            if (codec != encoder) {
                return;
            }
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // The frame is copied out before releaseOutputBuffer, because the codec reuses the
            // buffer once it is released.
            byte[] frame = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(frame);
            codec.releaseOutputBuffer(index, false);
            // Empty buffers are not forwarded. Codec config buffers are, at 0 per ScreenSource.
            if (source != null && info.size > 0) {
                source.onVideoFrame(frame, info.size, info.presentationTimeUs);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Logger.info(TAG, "encoder error: " + e);
            // Codec errors and failed starts both report 3000.
            handler.sendEmptyMessage(3000);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        }
    };

    /** The handler is the engine's: encoder errors go to it as message 3000. */
    public ScreenCaptureManager(Handler handler) {
        this.handler = handler;
    }

    /** 0 when the device has an H.264 encoder, else -11. */
    public int checkSupport() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(MIME)) {
                return 0;
            }
        }
        return -11;
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCaptureSource(CaptureSource source) {
        this.source = source;
    }

    /** Starts the capture with the session's projection, frame rate and bit rate (kbit/s). */
    public void setCaptureParams(CaptureParams params) {
        LiveConfig config = params.config;
        // The density is read from the display only once. requestResize replaces it, and the new
        // value is kept for later starts.
        if (dpi == 0) {
            dpi = params.context.getResources().getDisplayMetrics().densityDpi;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            // Input comes from createInputSurface, not buffers, so onInputBufferAvailable has
            // nothing to do.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // getVbr is in kbit/s: 2000 gives 2,000,000 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.getVbr() * 1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFps());
            // A key frame every 2 s, so a new viewer waits at most about 2 s for a full picture.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            // A still screen, or the privacy picture, still gives the stream its frames.
            format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / config.getFps());
            encoder = MediaCodec.createEncoderByType(MIME);
            // MediaCodec needs setCallback before configure to run in asynchronous mode.
            encoder.setCallback(encoded);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface is only valid between configure and start.
            surface = encoder.createInputSurface();
            encoder.start();
            projection = config.getMediaProjection();
            // The callback is registered before createVirtualDisplay. Recent Android versions
            // refuse a projection without a registered callback.
            projection.registerCallback(projectionStopped, handler);
            // The display starts without a surface; setMirror attaches one or draws the privacy
            // picture.
            display = projection.createVirtualDisplay("CCLive", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null);
            // This applies a pause chosen before the start.
            setMirror(mirror);
        } catch (Exception e) {
            Logger.info(TAG, "capture failed: " + e);
            // stop checks each part for null, so it releases whatever was created before the
            // failure.
            stop();
            handler.sendEmptyMessage(3000);
        }
    }

    /** Mirrors the screen into the live, or (false) shows the privacy picture instead. */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        if (display != null) {
            // The surface takes one producer at a time, so the display must be detached before
            // drawPrivacy can lock it.
            display.setSurface(mirror ? surface : null);
            if (!mirror) {
                drawPrivacy();
            }
        }
    }

    /** The picture a paused live shows. */
    public void sendBitmap(Bitmap bitmap) {
        privacy = bitmap;
        if (display != null && !mirror) {
            drawPrivacy();
        }
    }

    private void drawPrivacy() {
        // The hardware canvas exists from API 23. Older devices use a software lock.
        Canvas canvas = Build.VERSION.SDK_INT >= 23 ? surface.lockHardwareCanvas() : surface.lockCanvas(null);
        // Black fills whatever the picture leaves, and it is all that shows when no picture is
        // set.
        canvas.drawColor(Color.BLACK);
        if (privacy != null) {
            // The picture is stretched to the whole output, whatever its aspect.
            canvas.drawBitmap(privacy, null, new Rect(0, 0, width, height), null);
        }
        surface.unlockCanvasAndPost(canvas);
    }

    public void requestResize(int width, int height, int dpi) {
        // Stored even without a display, so the next start uses it.
        this.dpi = dpi;
        if (display != null) {
            display.resize(width, height, dpi);
        }
    }

    public void stop() {
        if (projection != null) {
            // Unregistered so that a later end of the projection no longer sends 3005 to the
            // engine.
            projection.unregisterCallback(projectionStopped);
            projection = null;
        }
        if (display != null) {
            // The display is released before the encoder and the surface it draws into.
            display.release();
            display = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public void release() {
        // Unlike stop, this also drops the source and the privacy picture. The handler is kept.
        stop();
        source = null;
        privacy = null;
    }
}
