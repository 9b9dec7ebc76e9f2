/*
 * Drives a screen-capture live broadcast as a Handler: callers post integer-coded messages that
 * handleMessage routes to initialize, startLive, stopLive, release and the setters, so all of them
 * run on the given looper. Message 101 must come first, since it builds the settings store, the
 * ScreenCaptureManager and the StreamMgr that later calls use. Encoded H.264 frames arrive through
 * appendH264Frame and go to the StreamMgr. Stream and capture events come back through
 * dispatchEvent, where some codes are turned into a posted stop message before the listener sees
 * them. A LiveState field gates starting and stopping, and release ends in RELEASE.
 */
package com.netease.cc.ccscreenlivesdk.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.netease.cc.ccscreenlivesdk.CCLiveConstants.LIVE_MODE;
import com.netease.cc.ccscreenlivesdk.LiveConfig;
import com.netease.cc.ccscreenlivesdk.LiveEventListener;
import com.netease.cc.ccscreenlivesdk.capture.CaptureSource;
import com.netease.cc.ccscreenlivesdk.capture.EncodeListener;
import com.netease.cc.ccscreenlivesdk.capture.ScreenSource;
import com.netease.cc.ccscreenlivesdk.screen.ScreenCaptureManager;
import com.netease.cc.ccscreenlivesdk.stream.StreamMgr;
import com.netease.cc.ccscreenlivesdk.utils.LiveConfigUtils;
import com.netease.cc.ccscreenlivesdk.utils.Logger;

@SuppressWarnings({"WeakerAccess"})
public class LiveEngine extends Handler implements EncodeListener, StatusListener {

    //--------------------- settings ---------------------//
    private int streamFlag = 0;
    //--------------------- settings end---------------------//
    private ScreenSource screenCapture = null;
    private ScreenCaptureManager screenSource = null;
    // Static, so each constructor overwrites it for every instance, and release clears it for all
    // of them.
    private static Context appContext;
    private LiveEventListener eventListener = null; //回调接口
    private LIVE_MODE liveMode = LIVE_MODE.SCREEN_LIVE;
    private boolean paused = false;
    // Moves from STOP_LIVE to START_LIVE only in startLive and back only in stopLive; once release
    // sets RELEASE, startLive no longer accepts a start because it requires STOP_LIVE.
    private LiveState state = LiveState.STOP_LIVE;
    // Created on the first startLive and reused by later ones; getVideoRect, getFps and getVbr
    // read its config and so need startLive to have run.
    private CaptureParams session = null;
    // Built once at construction and handed to the capture manager in startStream as the sink for
    // captured output.
    private CaptureSource streamCallback = new ScreenSource(this);
    private StreamMgr streamManager = null; //推流模块管理器
    private LiveSettings settings = null;

    // The surface view is ignored; this delegates to the two-argument constructor.
    public LiveEngine(Context context, Looper looper, GLSurfaceView surfaceView) {
        this(context,looper);
    }

    public LiveEngine(Context context, Looper looper) {
        super(looper);
        LiveEngine.appContext = context;
    }

    //直播的状态
    public enum LiveState {
        //正在直播中
        START_LIVE,

        //未直播
        STOP_LIVE,

        //已经释放
        RELEASE
    }

    // 一些初始化需要重复使用的操作
    private void initialize(LIVE_MODE mode) {
        // The holder keeps only the first context it receives, so repeated initializations do not
        // replace it.
        AppContextHolder.init(appContext);
        settings = new LiveSettings(appContext);
        setupVideo();
        setupAudio();
        // An existing capture manager is kept here, while the settings store above and the stream
        // manager below are rebuilt on every initialization.
        createEncoder();
        streamManager = new StreamMgr(appContext, this);
    }

    public void release() {
        // Stopping first lets the capture and stream managers stop before they are released below.
        if (state == LiveState.START_LIVE)
            stopLive();
        state = LiveState.RELEASE;
        if (screenSource != null) {
            screenSource.release();
            screenSource = null;
        }
        if (screenCapture != null) {
            screenCapture = null;
        }
        if (streamManager != null) {
            streamManager.release();
            streamManager = null;
        }
        if (settings != null) {
            settings.clear();
            settings = null;
        }
        eventListener = null;
        appContext = null;
        AppContextHolder.release();
        // The session's config and context references are cleared as well as the session itself.
        if (session != null) {
            session.config = null;
            session.context = null;
            session = null;
        }
    }

    public void setAudioMuted(boolean muted) {
        if (streamManager != null) {
            streamManager.muteAudio(muted);
        }
    }

    public void setTitle(String pTitle) {
        if (TextUtils.isEmpty(pTitle)) return;
    }

    //设置回调接口
    public void setEventListener(LiveEventListener listener) {
        this.eventListener = listener;
    }

    public void putSetting(String key, int value) {
        if (settings != null) {
            settings.putInt(key, value);
        }
    }

    public void startLive(LiveConfig liveConfig) {
        if (session == null) {
            session = new CaptureParams();
        }
        session.context = appContext;
        // The catalog is read into the session before the caller's config is copied in, and the
        // media model is set after both.
        LiveConfigUtils.getCatalog(session.context, session);
        session.config.copyFrom(liveConfig);
        LiveConfigUtils.setMediaModel(session);
        Logger.info("CCVideo_EMGINE", "start live :" + session.toString());
        // Validation runs before the state check, so a bad config reports event 1015 even while
        // live; for example, an fps of 0 with a projection present gives -13, dispatched as event
        // 1015 with arg1 -13.
        int checkRet = validateConfig();
        if (checkRet != 0) {
            dispatchEventFull(1015, checkRet, 0, null);
            return;
        }

        if (state == LiveState.STOP_LIVE) {
            // The state must be START_LIVE before startStream, which does nothing otherwise.
            state = LiveState.START_LIVE;
            Logger.debug("CCVideo_EMGINE", "startLive ...");
            this.startStream(session.config.getWidth(), session.config.getHeight());
        } else {
            Log.e("CCVideo_EMGINE", "[ERROR] start live for live state error(" + state + ")");
        }
    }

    public void stopLive() {
        if (state == LiveState.START_LIVE) {
            // The state changes before the modules are stopped, so a second stop request only logs
            // an error.
            state = LiveState.STOP_LIVE;
            Logger.debug("CCVideo_EMGINE", "stopLive ...");
            if (screenSource != null && liveMode == LIVE_MODE.SCREEN_LIVE) {
                screenSource.stop();
            }
            streamManager.stop();
        } else {
            Log.e("CCVideo_EMGINE", "[ERROR] stop live for live state error(" + state + ")");
            return;
        }
    }

    // Starts the stream manager with the session config and then points the capture manager at the
    // requested output size, the capture sink and the session. It acts only when live, in screen
    // mode, with a capture manager, a session and a config.
    public void startStream(int pWidth, int pHeight) {
        if (state == LiveState.START_LIVE) {
            if (streamCallback != null && session != null) {
                LiveConfig config = session.config;
                if (liveMode == LIVE_MODE.SCREEN_LIVE && screenSource != null && config != null) {
                    streamManager.start(config);
                    screenSource.setOutputSize(pWidth, pHeight);
                    screenSource.setCaptureSource(streamCallback);
                    screenSource.setCaptureParams(session);
                }
            }
        } else {
            Log.e("CCVideo_EMGINE", "[ERROR] doStartStream for live state error(" + state + ")");
        }
    }

    public boolean isStreaming() {
        // False before initialization or after release, when no stream manager exists.
        return streamManager != null && streamManager.isLiveStreaming();
    }

    public void setDevMode(boolean dev) {
        // The server switch is static and so applies process-wide, while streamManager must
        // already exist from message 101.
        SwitchApi.setTestServer(dev);
        streamManager.setDevMode(dev);
    }

    public void enableLog(boolean enabled) {
        // The global logger switch is set even before initialization; the stream manager follows
        // only if it exists.
        Logger.setEnabled(enabled);
        if (streamManager != null) {
            streamManager.enableLog(enabled);
        }
    }

    public void setStreamFlag(int pFlag) {
        streamFlag = pFlag;
    }

    // 码率变化
    public void onBitrateChanged(int targetBitrate) {

    }

    public void onFrameRateChanged(int outFrameRate) {

    }

    public long getUploadSpeed() {
        if (streamManager != null)
            return streamManager.getUploadSpeed();
        return 0;
    }

    public long getUploadLatency() {
        if (streamManager != null)
            return streamManager.getUploadLatency();
        return 0;
    }

    // Stops now and posts message 3004 after two seconds with no object attached, which reaches
    // startLive through handleMessage; always returns 0.
    public int restartLive() {
        stopLive();
        sendEmptyMessageDelayed(3004, 2000);
        return 0;
    }

    public void onFrameCaptured(Bitmap bmp, int w, int h, short degree, String statistics, boolean isFirst) {
    }

    //-------------------------屏幕录制------------------------//
    public void onProjectionStarted(int pWidth, int pHeight, int pDPI,
                                    MediaProjection pMediaProjection) {
        if (liveMode != LIVE_MODE.SCREEN_LIVE) {
            Logger.debug("CCVideo_EMGINE", "error not screen live mode");
            return;
        }
        // Only the size and density are forwarded; the projection argument is not used.
        if (screenSource != null) screenSource.requestResize(pWidth, pHeight, pDPI);
    }

    public void onBackgroundChanged(boolean pBackground) {
        // In screen mode, going to the background calls setScreenMuted(false) and mutes audio;
        // returning to the foreground calls setScreenMuted(true) and unmutes audio.
        if (liveMode == LIVE_MODE.SCREEN_LIVE) {
            setScreenMuted(!pBackground);
            setAudioMuted(pBackground);
        }
    }

    public void pushBitmap(Bitmap bitmap) {
        if (liveMode == LIVE_MODE.SCREEN_LIVE && screenSource != null)
            screenSource.sendBitmap(bitmap);
    }

    public void onProjectionReady(MediaProjection pMediaProjection) { }

    // Fills the rect from the origin to the configured width and height; it needs the session
    // created by startLive.
    public void getVideoRect(Rect pRect) {
        if (pRect != null) {
            pRect.left = 0;
            pRect.top = 0;
            pRect.right = session.config.getWidth();
            pRect.bottom = session.config.getHeight();
        }
    }

    public int getFps() {
        return session.config.getFps();
    }

    public int getVbr() {
        return session.config.getVbr();
    }

    public void onSizeChanged(int pNewWidth, int pNewHeight) {

    }
    //-------------------------屏幕录制 end------------------------//

    private void setupVideo() {
    }

    private void setupAudio() {
    }

    //-------------------------编码器接口------------------------//
    private void createEncoder() {
        // The capture manager is created only once; later initializations reuse it.
        if (screenSource == null) {
            screenSource = new ScreenCaptureManager(this);
        }
    }

    /**
     * 异常处理：编码器错误，重新开启直播
     */
    private void onMediaCodecError2() {
        // Waits one second and then restarts, and the restart waits two more seconds before
        // startLive, so a codec error leaves the engine out of the live state for about three
        // seconds.
        Logger.debug("CCVideo_EMGINE", "onMediaCodecError()");
        // 异步执行
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartLive();
            }
        }, 1000);
    }

    private void onBackgroundTimeout() {
        Logger.debug("CCVideo_EMGINE", "onBackgroundTimeout");
        // Runs when message 3001 arrives and ends the live through the normal stop path.
        stopLive();
    }

    public void setScreenMuted(boolean mute) {
        if (liveMode == LIVE_MODE.SCREEN_LIVE && screenSource != null) {
            screenSource.setMirror(mute);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Payload conventions: 101 carries the live mode in obj, and 104, 111 and 112 use arg1.
        // 122 needs an Object[] of width, height, density and MediaProjection. 121 uses arg1 and
        // arg2 with an Object[] of bitmap, Short degree, String and Boolean. 123 and 131 carry
        // width and height in arg1 and arg2. 133 carries the key in obj and the value in arg1.
        // 106, 107, 113, 124, 130 and 132 take a Boolean obj.
        switch (msg.what) {
            case 101: // 初始化
                initialize((LIVE_MODE) msg.obj);
                break;
            case 104: // 流标识
                setStreamFlag(msg.arg1);
                break;
            case 3004: // 开启直播
                startLive((LiveConfig) msg.obj);
                break;
            case 3003: // 停止直播
                stopLive();
                break;
            case 107: // 是否为开发者模式
                setDevMode((Boolean) msg.obj);
                break;
            case 111: // 修改码率
                onBitrateChanged(msg.arg1);
                break;
            case 112: // 修改帧率
                onFrameRateChanged(msg.arg1);
                break;
            case 113: // 设置音频混开关
                setAudioMuted((Boolean) msg.obj);
                break;
            case 106: // 设置日志的输出
                enableLog(((Boolean) msg.obj).booleanValue());
                break;
            case 127:
                onProjectionReady((MediaProjection) msg.obj);
                break;
            case 122:
                Object[] objs = (Object[]) msg.obj;
                // Arrays of any other length are ignored.
                if (objs != null && objs.length == 4) {
                    onProjectionStarted(((Integer) objs[0]).intValue(),
                            ((Integer) objs[1]).intValue(), ((Integer) objs[2]).intValue(),
                            (MediaProjection) objs[3]);
                }
                break;
            case 121:
                Object[] objsCaptureP = (Object[]) msg.obj;
                if (objsCaptureP != null) {
                    // Only null is checked here; the array must hold at least four elements of the
                    // listed types.
                    onFrameCaptured((Bitmap)objsCaptureP[0], msg.arg1, msg.arg2, (Short)objsCaptureP[1],
                            (String)objsCaptureP[2],(Boolean)objsCaptureP[3]);
                }
                break;
            case 123:
                onSizeChanged(msg.arg1, msg.arg2);
                break;
            case 125:
                pushBitmap((Bitmap) msg.obj);
                break;
            case 124:
                onBackgroundChanged((Boolean) msg.obj);
                break;
            case 110:
                setTitle((String) msg.obj);
                break;
            case 130:
                // Only this message and the fallback in handleLiveEvent change the paused flag.
                paused = ((Boolean) msg.obj).booleanValue();
                break;
            case 131:
                startStream(msg.arg1, msg.arg2);
                break;
            case 132:
                setScreenMuted((Boolean) msg.obj);
                break;
            case 108:
                setEventListener((LiveEventListener) msg.obj);
                break;
            case 150:
                release();
                break;
            case 133:
                putSetting((String) msg.obj, msg.arg1);
                break;
            case 3000: // 编码器出错
                this.onMediaCodecError2();
                break;
            case 3001: // 后台超时，停止直播
                this.onBackgroundTimeout();
                break;
            case 119: // 重启直播
                restartLive();
                break;
            case 3005: // 直播事件要求停止直播
                this.stopLive();
                break;
            default:
                break;
        }
    }

    @Override
    public void appendH264Frame(byte[] frameData, int size, long ts) {
        if (streamManager != null) {
            // A non-positive size means the whole array is the frame: a size of 0 with a 1500-byte
            // array sends 1500 bytes.
            streamManager.appendH264Frame(frameData, size > 0 ? size : frameData.length, ts);
        }
    }

    @Override
    public void onStreamClosed() {
        // Event 1009 also makes handleLiveEvent post message 3005, so a closed stream stops the
        // live.
        dispatchEventFull(1009, 0, 0, null);
    }

    @Override
    public long getAudioStartTime() {
        if (streamManager != null) {
            // Returns 0 when no stream manager exists.
            return streamManager.getAudioStartTime();
        } else {
            return 0;
        }
    }

    @Override
    public int getSetting(String key) {
        // Returns 0 before initialization, after release, or when the key has no stored value.
        if (settings != null) {
            return settings.getInt(key);
        }
        return 0;
    }

    @Override
    public void dispatchEventFull(int event, int arg1, int arg2, Object obj) {
        // Engine handling runs before the listener callback, so any stop message is already queued
        // when the listener reacts.
        handleLiveEvent(event, arg1, arg2, obj);
        if (eventListener != null) {
            eventListener.onLiveEvent(event, arg1, arg2, obj);
        }
    }

    @Override
    public void dispatchEvent(int arg1, Object obj) {
        // Same as dispatchEventFull, with the first argument used as the event code and both extra
        // arguments set to 0.
        handleLiveEvent(arg1, 0, 0, obj);
        if (eventListener != null) {
            eventListener.onLiveEvent(arg1, 0, 0, obj);
        }
    }

    // Returns 0 when the config is usable. Otherwise the first failure decides the code: the
    // capture manager's own nonzero code, -10 with no capture manager, -12 with no session, config
    // or projection, and -13 when fps or bitrate is not positive.
    private int validateConfig() {

        // check the capture module first
        int size = 0;
        if (screenSource == null) {
            size = -10;
        } else {
            size = screenSource.checkSupport();
        }
        if (size != 0) {
            return size;
        }

        if (session == null || session.config == null || session.config.getMediaProjection() == null) {
            size = -12;
        } else {
            if (session.config.getFps() <= 0 || session.config.getVbr() <= 0) {
                size = -13;
            }
        }

        return size;
    }

    private void handleLiveEvent(int event, int arg1, int arg2, Object obj) {
        switch (event) {
            case 3002: {
                // Posting 130 with FALSE clears paused on the looper; if posting throws, the flag
                // is cleared directly instead.
                try {
                    obtainMessage(130, Boolean.FALSE).sendToTarget();
                } catch (Exception e) {
                    paused = false;
                }
            }
            break;
            case 1004:
            case 1006:
            case 1007:
            case 1009:
            case 1018:
                // These events become message 3005, which runs stopLive later on the looper
                // instead of inside the event callback.
                obtainMessage(3005).sendToTarget();
                break;
            default:
                break;
        }
    }
}
