/*
 * Gives callers a facade over LiveEngine, a Handler bound to its own HandlerThread. Nearly every
 * call becomes a Message with an integer code and is handled later, in order, on that worker
 * thread, so calls return before the engine acts. A few getters call the handler directly and
 * return its values on the caller's thread. After release() clears engineHandler, the calls that
 * check for null do nothing or return a fallback value.
 */
package com.netease.cc.ccscreenlivesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.HandlerThread;
import android.util.Log;

import com.netease.cc.ccscreenlivesdk.engine.LiveEngine;

public class CCLiveEngine {
    private HandlerThread workerThread = null;
    private LiveEngine engineHandler = null;

    public CCLiveEngine(Context context, CCLiveConstants.LIVE_MODE type) {
        initEngine(context, null, type);

        Log.d("CCLiveEngine", "VERSION:1_1_2");
    }

    /**
     * The thread must be started before getLooper() is called, or the looper is not ready. The
     * LIVE_MODE message is posted first, so it is handled before any later call's message.
     */
    private void initEngine(Context context, GLSurfaceView surfaceView, CCLiveConstants.LIVE_MODE type) {
        workerThread = new HandlerThread("CCLiveEngineThread");
        workerThread.start();
        engineHandler = new LiveEngine(context, workerThread.getLooper(), surfaceView);
        engineHandler.obtainMessage(101, type).sendToTarget();
    }

    /**
     * 开启流
     *
     * @param liveConfig 推流配置
     */
    public void startLive(LiveConfig liveConfig) {
        if (engineHandler != null) {
            // The config travels as the message object, so the engine reads the caller's
            // LiveConfig instance when it handles the message.
            engineHandler.obtainMessage(3004, liveConfig).sendToTarget();
        }
    }

    public void stopLive() {
        if (engineHandler != null) {
            // Removes a start message that is still queued, so a startLive followed at once by
            // stopLive does not start streaming after the stop message is handled.
            engineHandler.removeMessages(3004);
            engineHandler.obtainMessage(3005).sendToTarget();
        }
    }

    /**
     * 设置直播的方向
     *
     * @param orientation 直播方向: 横屏or竖屏
     */
    public void setLiveOrientation(int orientation) {
        if (engineHandler != null) {
            // The orientation goes in arg1; arg2 and obj are unused.
            engineHandler.obtainMessage(104, orientation, 0, null).sendToTarget();
        }
    }

    public void getStreamResolution(Rect rect) {
        // Runs getVideoRect on the caller's thread, without posting a message, and fills the
        // caller's Rect in place.
        engineHandler.getVideoRect(rect);
    }

    /**
     * 设置开放的配置项
     */
    public void setSettingInt(String key, int value) {
        if (engineHandler != null) {
            // The int value goes in arg1 and the key goes in obj.
            engineHandler.obtainMessage(133, value, 0, key).sendToTarget();
        }
    }

    public int getStreamFps() {
        return engineHandler != null ? engineHandler.getFps() : 0;
    }

    public int getStreamVbr() {
        return engineHandler != null ? engineHandler.getVbr() : 0;
    }

    /**
     * 设置水印图片
     *
     * @param watermark   设置水印图片
     * @param offsetX     水印位置偏移量x
     * @param offsetY     水印位置偏移量y
     * @param alignType   对齐类型
     * @param type        水印的类型
     */
    public void setWaterMark(Bitmap watermark, int offsetX, int offsetY, short alignType, String type, boolean ifStopClear)
    {
        if (engineHandler != null) {

            // The offsets go in arg1 and arg2. The other four arguments are packed into an
            // Object[] in this order: bitmap, alignType, type, flag. alignType is boxed to a
            // Short, so the handler must unpack the array in the same order and with the same
            // types.
            engineHandler.obtainMessage(121, offsetX, offsetY, new Object[]{watermark, alignType, type, ifStopClear}).sendToTarget();
        }
    }

    public long getUploadSpeed() {
        // Returns -1 when there is no engine, while getUploadLatency returns 0 in that case.
        return engineHandler != null ? engineHandler.getUploadSpeed() : -1;
    }

    public long getUploadLatency() {
        return engineHandler != null ? engineHandler.getUploadLatency() : 0;
    }

    /**
     * 启用 live log 日志
     *
     * @param enabled true：启用 live log 日志，false：关闭 live log 日志。
     */
    public void enableLog(boolean enabled) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(106, enabled).sendToTarget();
        }
    }

    /**
     * 启用开发环境
     */
    public void setDevMode(boolean enable) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(107, enable).sendToTarget();
        }
    }

    public void setMLiveCCListener(LiveEventListener listener) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(108, listener).sendToTarget();
        }
    }

    public void setLiveTitle(final String title) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(110, title).sendToTarget();
        }
    }

    public void setVideoBitRate(int bitRate) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(112, bitRate, 0, null).sendToTarget();
        }
    }

    public void setVideoFrameRate(int frameRate) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(111, frameRate, 0, null).sendToTarget();
        }
    }

    public void release() {
        if (engineHandler != null) {
            // The engine reference is cleared before the thread is stopped, so later calls on this
            // object turn into no-ops. quitSafely() exists only from API 18 and lets messages
            // already due, including this one, be handled first. Older versions fall back to
            // quit().
            engineHandler.obtainMessage(150).sendToTarget();
            engineHandler = null;
            if (Build.VERSION.SDK_INT >= 18) {
                workerThread.quitSafely();
            } else {
                workerThread.quit();
            }
            workerThread = null;
        }

    }

    public boolean isLiveStreaming() {
        return engineHandler != null ? engineHandler.isStreaming() : false;
    }

    public void setDrawLogo(Bitmap logo, int offset_x, int offset_y, short align_pos, String type, boolean overwrite) {
        // Only forwards to setWaterMark; overwrite is passed as the ifStopClear flag.
        setWaterMark(logo, offset_x, offset_y, align_pos, type, overwrite);
    }

    public void muteAudio(boolean mute) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(113, mute).sendToTarget();
        }

    }

    public int restart() {
        if (engineHandler != null) {
            engineHandler.obtainMessage(119).sendToTarget();
        }
        // Returns 0 whether or not a message was sent.
        return 0;
    }

    public void enableCaptureScreen(boolean enable) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(132, enable).sendToTarget();
        }
    }

    public void enablePrivacyMode(boolean enable) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(124, enable).sendToTarget();
        }
    }

    public void setPrivacyBitmap(Bitmap privacyBitmap) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(125, privacyBitmap).sendToTarget();
        }
    }

    /**
     * set mediaProjection to record system
     *
     * @param mediaProjection Returned from the Activity#onActivityResult
     */
    public void setMediaProjection(MediaProjection mediaProjection) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(127, mediaProjection).sendToTarget();
        }
    }

    public void setVideoSize(int width, int height) {
        if (engineHandler != null) {
            engineHandler.obtainMessage(123, width, height, null).sendToTarget();
        }
    }

    public void prepareScreenRecorder(int width, int height, int rotation, MediaProjection mediaProjection) {
        if (engineHandler != null) {
            // All four values are packed into obj in the order width, height, rotation,
            // projection, with the ints boxed.
            engineHandler.obtainMessage(122, new Object[]{width, height, rotation, mediaProjection}).sendToTarget();
        }
    }
}
